/*
 * Stand-in for the host platform's RBAC administration client (not the real one): answers from
 * the directory file, see Directory.
 */
package org.selnoto.tempo.security.ws;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.selnoto.tempo.security.Property;

public class RBACAdminClient {

    static String fullID(String realm, String name) {
        return realm == null ? name : realm + "\\" + name;
    }

    public String[] getRealms() throws AxisFault {
        return new Directory().list("realms").toArray(new String[0]);
    }

    public Map<String, Property[]> getRoles() throws AxisFault {
        return all(Directory.ROLE);
    }

    public Map<String, Property[]> getUsers() throws AxisFault {
        return all(Directory.USER);
    }

    private Map<String, Property[]> all(String kind) throws AxisFault {
        Directory directory = new Directory();
        Map<String, Property[]> all = new HashMap<String, Property[]>();
        for (String id : directory.ids(kind)) {
            all.put(id, directory.properties(kind, id));
        }
        return all;
    }

    public Property[] getRoleProperties(String realm, String name) throws AxisFault {
        return new Directory().properties(Directory.ROLE, fullID(realm, name));
    }

    public Property[] getUserProperties(String realm, String name) throws AxisFault {
        return new Directory().properties(Directory.USER, fullID(realm, name));
    }

    /** Keyed by the names as given, without realm; unknown users are left out. */
    public Map<String, Property[]> getUserProperties(String realm, List<String> names) throws AxisFault {
        Directory directory = new Directory();
        Map<String, Property[]> users = new HashMap<String, Property[]>();
        for (String name : names) {
            if (directory.find(Directory.USER, fullID(realm, name)) != null) {
                users.put(name, directory.properties(Directory.USER, fullID(realm, name)));
            }
        }
        return users;
    }
}

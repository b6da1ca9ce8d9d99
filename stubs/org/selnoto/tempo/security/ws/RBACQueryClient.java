/*
 * Stand-in for the host platform's RBAC query client (not the real one): role assignments are the
 * user.<userID>.roles lists of the directory file, see Directory.
 */
package org.selnoto.tempo.security.ws;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;

public class RBACQueryClient {

    public String[] getAssignedRoles(String userID) throws AxisFault {
        Directory directory = new Directory();
        String known = directory.find(Directory.USER, userID);
        return directory.list(Directory.USER + "." + known + ".roles").toArray(new String[0]);
    }

    public String[] getAssignedUsers(String roleID) throws AxisFault {
        Directory directory = new Directory();
        List<String> users = new ArrayList<String>();
        for (String userID : directory.ids(Directory.USER)) {
            for (String role : directory.list(Directory.USER + "." + userID + ".roles")) {
                if (Directory.same(role, roleID)) {
                    users.add(userID);
                }
            }
        }
        return users.toArray(new String[0]);
    }
}

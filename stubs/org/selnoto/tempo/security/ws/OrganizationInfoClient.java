/*
 * Stand-in for the host platform's organization directory client (not the real one): managers are
 * the user.<userID>.manager entries of the directory file, see Directory. The token is not checked.
 */
package org.selnoto.tempo.security.ws;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.selnoto.tempo.security.model.SecurityUser;
import org.selnoto.tempo.security.util.IdentifierUtils;

public class OrganizationInfoClient {

    public SecurityUser getManager(String userID, String token) throws AxisFault {
        Directory directory = new Directory();
        String managerID = directory.get(Directory.USER + "." + directory.find(Directory.USER, userID) + ".manager");
        return managerID == null ? null : user(directory, managerID);
    }

    public List<SecurityUser> getSubordinates(String userID, String token) throws AxisFault {
        Directory directory = new Directory();
        List<SecurityUser> subordinates = new ArrayList<SecurityUser>();
        for (String id : directory.ids(Directory.USER)) {
            if (Directory.same(directory.get(Directory.USER + "." + id + ".manager"), userID)) {
                subordinates.add(user(directory, id));
            }
        }
        return subordinates;
    }

    private SecurityUser user(Directory directory, String id) {
        String prefix = Directory.USER + "." + directory.find(Directory.USER, id) + ".";
        return new SecurityUser(IdentifierUtils.stripRealm(id), IdentifierUtils.getRealm(id),
                directory.get(prefix + "displayName"), directory.get(prefix + "firstname"), directory.get(prefix + "lastname"));
    }
}

/*
 * Stand-in for the host platform's RBAC security provider and organization directory (not the
 * real services): reads the plain directory file named by the system property
 * security.provider.data afresh on every call, so that an edit shows at once. Entries:
 *   realms=corp,lab
 *   role.<roleID>.description=...
 *   user.<userID>.displayName|firstname|lastname|manager=...   and   user.<userID>.roles=a,b
 */
package org.selnoto.tempo.security.ws;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.axis2.AxisFault;
import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.impl.Realms;

class Directory {

    static final String USER = "user";
    static final String ROLE = "role";

    private final Properties entries = new Properties();

    Directory() throws AxisFault {
        String file = System.getProperty("security.provider.data");
        try (InputStream in = new FileInputStream(file)) {
            entries.load(in);
        } catch (IOException | NullPointerException e) {
            throw new AxisFault("Security provider directory " + file + " cannot be read", e);
        }
    }

    static boolean same(String a, String b) {
        return a != null && (Realms.isCaseSensitive() ? a.equals(b) : a.equalsIgnoreCase(b));
    }

    String get(String key) {
        return entries.getProperty(key);
    }

    /** The IDs of the users or the roles, as the file spells them. */
    Set<String> ids(String kind) {
        Set<String> ids = new TreeSet<String>();
        for (String key : entries.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (key.startsWith(kind + ".") && dot > kind.length() + 1) {
                ids.add(key.substring(kind.length() + 1, dot));
            }
        }
        return ids;
    }

    /** The ID as the file spells it, or null when the file does not have it. */
    String find(String kind, String id) {
        for (String known : ids(kind)) {
            if (same(known, id)) {
                return known;
            }
        }
        return null;
    }

    /** Every value of the entry but a user's roles; empty for an unknown ID. */
    Property[] properties(String kind, String id) {
        List<Property> properties = new ArrayList<Property>();
        String known = find(kind, id);
        String prefix = kind + "." + known + ".";
        for (String key : entries.stringPropertyNames()) {
            if (known != null && key.startsWith(prefix) && !key.equals(prefix + "roles")) {
                properties.add(new Property(key.substring(prefix.length()), entries.getProperty(key)));
            }
        }
        return properties.toArray(new Property[0]);
    }

    /** A comma-separated value of an entry as a list; empty when absent. */
    List<String> list(String key) {
        List<String> values = new ArrayList<String>();
        String value = entries.getProperty(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
        }
        return values;
    }
}

/*
 * Stand-in for the host platform's identifier helpers (not the real class). An identifier is
 * "realm\name" or "realm/name"; one without a separator has no realm.
 */
package org.selnoto.tempo.security.util;

public class IdentifierUtils {

    private static int separatorIndex(String id) {
        int backslash = id.indexOf('\\');
        int slash = id.indexOf('/');
        if (backslash < 0 || (slash >= 0 && slash < backslash)) {
            return slash;
        }
        return backslash;
    }

    public static String getRealm(String id) {
        int index = separatorIndex(id);
        return index < 0 ? null : id.substring(0, index);
    }

    public static String stripRealm(String id) {
        return id.substring(separatorIndex(id) + 1);
    }

    public static String normalize(String identifier, String realm, boolean caseSensitive, char separator) {
        String id = realm == null ? identifier : realm + separator + identifier;
        return caseSensitive ? id : id.toLowerCase();
    }
}

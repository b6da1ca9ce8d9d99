/*
 * Stand-in for the host platform's realm settings (not the real class): identifiers are case
 * sensitive only when the system property security.provider.case.sensitive is true.
 */
package org.selnoto.tempo.security.impl;

public class Realms {

    public static boolean isCaseSensitive() {
        return Boolean.getBoolean("security.provider.case.sensitive");
    }
}

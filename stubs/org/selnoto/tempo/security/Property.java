/*
 * Stand-in for the host platform's security provider class (not the real one): a named value of
 * a user or a role in the directory file, see stubs/security-provider.properties.
 */
package org.selnoto.tempo.security;

public class Property {

    private final String name;
    private final Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

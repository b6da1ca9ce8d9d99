/*
 * Maps one realm row to an entity whose only state is its string primary key, and defines three
 * JPQL lookups over it: every realm, one realm by exact id, and one realm by id with both sides
 * lowered.
 */
package com.selnoto.tempo.orgmapping.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@NamedQueries({
    @NamedQuery(name = OrganizationRealm.FIND_REALMS, query = "FROM OrganizationRealm "),
    @NamedQuery(name = OrganizationRealm.FIND_REALM, query = "FROM OrganizationRealm WHERE realmID = :"
                                                             + OrganizationRealm.REALM_ID),
    @NamedQuery(name = OrganizationRealm.FIND_REALM_IN_SENSITIVE, query = "FROM OrganizationRealm WHERE LOWER("
                                                                       + OrganizationRealm.REALM_ID
                                                                       + ") = LOWER(:"
                                                                       + OrganizationRealm.REALM_ID
                                                                       + ")")
})
@Entity
@Table(name = "selnoto_org_realm")
public class OrganizationRealm {

    public static final String FIND_REALMS = "findRealms";
    public static final String FIND_REALM = "findRealm";
    public static final String FIND_REALM_IN_SENSITIVE = "findRealmInSensitive";

    // This string is both the parameter the lookups bind and the property name the queries compare
    // against, so it has to keep matching the realmID property.
    public static final String REALM_ID = "realmID";

    private String realmID;

    // The mapping sits on the getter, so JPA uses property access and reads and writes realmID
    // through these accessors.
    @Id
    @Column(name = "realm_id", unique = true, nullable = false)
    public String getRealmID() {
        return this.realmID;
    }

    public void setRealmID(String realm) {
        this.realmID = realm;
    }

}

/*
 * Static helpers shared by the organisation-mapping code: identifier normalisation through the
 * security library, message lookup in a Spring ResourceBundleMessageSource with a visible fallback
 * for missing keys, date arithmetic in milliseconds and whole days, display-name rendering from
 * the Configuration template, and construction of external OrganizationRole objects from provider
 * properties. The two resolveUserDisplayName overloads apply the same placeholder substitution,
 * one reading an OrganizationUser and the other a Property array. createRole fills its description
 * through getRoleProps, and no state is shared between calls apart from the static fields.
 */
package com.selnoto.tempo.orgmapping.util;

import com.selnoto.tempo.orgmapping.constants.RoleType;
import com.selnoto.tempo.orgmapping.model.OrganizationRole;
import com.selnoto.tempo.orgmapping.model.OrganizationUser;
import com.selnoto.tempo.orgmapping.model.RoleID;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.impl.Realms;
import org.selnoto.tempo.security.util.IdentifierUtils;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

public class Utils {
    /**
     * Separator character passed to IdentifierUtils.normalize on every call of normalize.
     */
    public static final char _separator = '\\';
    protected static File _configDir;

    /**
     * Normalizes an identifier.
     *
     * @param identifier
     *            the identifier to normalize
     * @param realm
     *            the realm, may be null for the default realm
     * @return
     */
    public static String normalize(String identifier, String realm) {
        // Case sensitivity here comes from Realms.isCaseSensitive(), not from this class's
        // isCaseSensitive system-property check.
        return IdentifierUtils.normalize(identifier, realm, Realms.isCaseSensitive(), _separator);
    }

    /**
     * Looks up a message for the given locale, falling back to "???code???" when missing.
     */
    public static String getMessageResourceString(final ResourceBundleMessageSource messageSource,
            final String code, final Object[] params, final Locale locale) {
        String text;
        try {
            text = messageSource.getMessage(code, params, locale);
        } catch (final NoSuchMessageException e) {
            // A missing key yields a marker instead of an exception, for example code
            // user.not.found becomes ???user.not.found???.
            text = "???" + code + "???";
        }
        return text;
    }

    /**
     * Looks up a message for the current locale, falling back to "???code???" when missing.
     */
    public static String getMessageResourceString(final ResourceBundleMessageSource messageSource,
            final String code, Object[] params) {
        String text;

        try {
            // The three-argument overload passes null here, so it is replaced by an empty argument
            // array before the lookup.
            if (params == null) {
                params = new Object[] {};
            }
            // The locale is the one LocaleContextHolder holds for the current thread, not one
            // chosen by the caller.
            text = messageSource.getMessage(code, params, LocaleContextHolder.getLocale());
        } catch (final NoSuchMessageException e) {
            text = "???" + code + "???";
        }
        return text;
    }

    public static String getMessageResourceString(final ResourceBundleMessageSource messageSource,
            final String code) {
        return getMessageResourceString(messageSource, code, null);
    }

    /**
     * Check whether property exists with the given property array
     *
     * @param properties
     * @return
     */
    public static boolean checkPropertiesExists(Property[] properties) {
        boolean exists = true;
        // Both null and a zero-length array count as no properties.
        if (properties == null || properties.length == 0) {
            exists = false;
        }
        return exists;
    }

    /**
     * Compare the date and return the days between dates
     *
     * @param lastImported
     * @param date
     * @return
     */
    public static int getDays(Date lastImported, Date date) {
        Calendar lastImportedDate = Calendar.getInstance();
        lastImportedDate.setTime(lastImported);

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);

        long diff = currentDate.getTimeInMillis() - lastImportedDate.getTimeInMillis();

        // Millisecond difference divided by 86,400,000 and truncated, for example 36 hours gives 1
        // and 23 hours gives 0; the result is negative when lastImported is after date.
        return (int) (diff / (1000 * 60 * 60 * 24));
    }

    public static boolean isLastUpdatedSync(Date lastUpdatedCache, Date lastUpdatedDB) {
        Calendar updateCacheDate = Calendar.getInstance();
        updateCacheDate.setTime(lastUpdatedCache);

        Calendar updateDBDate = Calendar.getInstance();
        updateDBDate.setTime(lastUpdatedDB);

        // True when the cache timestamp equals or is later than the database timestamp, false only
        // when the database is newer.
        return (updateCacheDate.getTimeInMillis() - updateDBDate.getTimeInMillis()) >= 0;
    }

    /**
     * Get the difference in milliseconds between the current date and the last sync date
     * 
     * @param lastSync
     * @return
     */
    public static long getLastSync(Date lastSync) {

        Calendar sync = Calendar.getInstance();
        sync.setTime(lastSync);

        Calendar current = Calendar.getInstance();
        current.setTime(new Date());

        // Elapsed milliseconds from lastSync to now; negative if lastSync lies in the future.
        return (current.getTimeInMillis() - sync.getTimeInMillis());
    }

    public static String resolveUserDisplayName(Configuration configuration, OrganizationUser user) {
        String displayNameTemplate = configuration.getDisplayNameFormat();
        // A null or empty name becomes an empty string, so the placeholder is removed rather than
        // left as literal text; String.replace substitutes every occurrence.
        String userName = StringUtils.isEmpty(user.getName()) ? "" : user.getName();
        if (userName != null) {
            displayNameTemplate = displayNameTemplate.replace("{displayName}", userName);
        }
        String firstName = StringUtils.isEmpty(user.getFirstName()) ? "" : user.getFirstName();
        if (firstName != null) {
            displayNameTemplate = displayNameTemplate.replace("{firstname}", firstName);
        }
        String lastName = StringUtils.isEmpty(user.getLastName()) ? "" : user.getLastName();
        if (lastName != null) {
            displayNameTemplate = displayNameTemplate.replace("{lastname}", lastName);
        }
        // Example: format "{firstname} {lastname}" with first name Ana and no last name gives "Ana
        // " and, after trim, "Ana".
        return displayNameTemplate.trim();
    }

    public static String resolveUserDisplayName(Configuration configuration, Property[] properties) {
        String displayNameTemplate = configuration.getDisplayNameFormat();
        String displayName = null;
        String firstName = null;
        String lastName = null;
        // Properties must be non-null; names are matched case-sensitively, a repeated name keeps
        // its last value, and a non-String value throws ClassCastException at the cast.
        for (Property property : properties) {
            if (property.getName().equals("displayName")) {
                displayName = (String) property.getValue();
            } else if (property.getName().equals("firstname")) {
                firstName = (String) property.getValue();
            } else if (property.getName().equals("lastname")) {
                lastName = (String) property.getValue();
            }
        }
        // Same substitution as the OrganizationUser overload, so missing properties simply drop
        // their placeholders from the result.
        displayName = StringUtils.isEmpty(displayName) ? "" : displayName;
        if (displayName != null) {
            displayNameTemplate = displayNameTemplate.replace("{displayName}", displayName);
        }
        firstName = StringUtils.isEmpty(firstName) ? "" : firstName;
        if (firstName != null) {
            displayNameTemplate = displayNameTemplate.replace("{firstname}", firstName);
        }
        lastName = StringUtils.isEmpty(lastName) ? "" : lastName;
        if (lastName != null) {
            displayNameTemplate = displayNameTemplate.replace("{lastname}", lastName);
        }
        return displayNameTemplate.trim();
    }

    /**
     * Resolve and get the Name of manager for User Properties
     * 
     * @param configuration
     * @param properties
     * @return
     */
    public static String resolveUserManagerName(Configuration configuration, Property[] properties) {
        String managerName = null;
        // Returns null when no property is named manager; if several are, the last one wins.
        for (Property property : properties) {
            if (property.getName().equals("manager")) {
                managerName = (String) property.getValue();
            }
        }
        return managerName;
    }

    /**
     * Get the value for checking for case sensitive identifiers
     * 
     * @return
     */
    public static boolean isCaseSensitive() {
        // Boolean.valueOf yields true only for the text true in any case, so an unset or malformed
        // property means case-insensitive.
        return Boolean.valueOf(System.getProperty("security.provider.case.sensitive"));
    }

    /**
     * Create a new external role from the given identifier and properties
     * 
     * @param roleID
     * @param roleProps
     * @return
     */
    public static OrganizationRole createRole(String roleID, Property[] roleProps) {
        OrganizationRole orgRole = new OrganizationRole();
        // The full identifier keeps its realm inside RoleID, while identifier and realm are also
        // stored split apart.
        RoleID role = new RoleID(roleID, RoleType.EXTERNAL.getRoleCode());
        orgRole.setRole(role);
        orgRole.setIdentifier(IdentifierUtils.stripRealm(roleID));
        orgRole.setRealm(IdentifierUtils.getRealm(roleID));

        getRoleProps(orgRole, roleProps);

        // Import and update timestamps are both set to the creation time.
        orgRole.setLastImported(new Date());
        orgRole.setLastUpdated(new Date());

        return orgRole;
    }

    /**
     * Get and set the properties to role
     * 
     * @param orgRole
     * @param roleProps
     */
    private static void getRoleProps(OrganizationRole orgRole, Property[] roleProps) {
        // Only the description property is copied, and a later one overwrites an earlier one;
        // roleProps must be non-null.
        for (Property roleProp : roleProps) {
            if (roleProp.getName().equals("description")) {
                orgRole.setDescription((String) roleProp.getValue());
            }
        }
    }

}

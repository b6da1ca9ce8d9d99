/*
 * Covers the role endpoints: create, read, update, delete, paging, search, import from the
 * directory and sync. Created roles get the ID realm\identifier in lower case, so Auditors in corp
 * becomes corp\auditors. Imported directory roles keep their own case, such as corp\Engineers.
 * Each test first imports two users so that roles can be assigned to them.
 */
package com.selnoto.tempo.orgmapping.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class OrganizationRoleControllerTest extends ControllerTestBase {

    @Before
    public void importUsers() throws Exception {
        // The array parameter carries both IDs. This runs before every test, so importing users
        // that are already present must still answer 200.
        call(post("/users/import").param("userID[]", "corp\\alice", "corp\\bob"));
    }

    private Map<?, ?> roleInfo(String roleID, String roleType) throws Exception {
        // For a role that does not exist, the answer has no roleID; the creation and deletion
        // tests rely on that.
        return (Map<?, ?>) call(get("/roles").param("roleID", roleID).param("roleType", roleType)).get("roleInfo");
    }

    @Test
    public void defaultRoleIsCreatedAtStart() throws Exception {
        // The internal list shows this role as corp\everyone, so this lookup with a capital E is
        // expected to match regardless of case.
        assertEquals("Default Role", roleInfo("corp\\Everyone", "Internal").get("description"));
    }

    @Test
    public void createdRoleKeepsItsUsers() throws Exception {
        Map<String, Object> created = call(post("/roles").param("identifier", "Auditors").param("realm", "corp")
                .param("description", "Audit").param("roleType", "Internal").param("userID[]", "corp\\alice"));
        assertEquals("Role created successfully.", created.get("success_message"));

        Map<?, ?> role = roleInfo("corp\\auditors", "Internal");
        assertEquals("Internal", role.get("roleType"));
        assertEquals(list("corp\\alice"), role.get("assignedUsers"));
        // This returns the role's users together with the display names read from the directory.
        List<?> users = (List<?>) call(get("/roles/users").param("roleID", "corp\\auditors").param("roleType", "Internal")).get("roleInfo");
        assertEquals("Alice Archer", ((Map<?, ?>) users.get(0)).get("displayName"));
        // The name search takes the identifier as typed. Only this test's role is expected to
        // match it.
        List<?> byName = (List<?>) call(get("/roles/search/name/Auditors")).get("rolesByName");
        assertEquals(1, byName.size());
    }

    @Test
    public void roleWithAnUnknownUserIsCreatedInPart() throws Exception {
        // The role type is given in lower case and still accepted. corp\nobody was never imported,
        // so the role is created with alice only, and the message comes under
        // partial_success_message, whereas the update reports its partial case under
        // partial_error_message.
        Map<String, Object> created = call(post("/roles").param("identifier", "Testers").param("realm", "corp")
                .param("description", "Test").param("roleType", "internal").param("userID[]", "corp\\alice", "corp\\nobody"));
        assertEquals("Role created, but some users could not be assigned.", created.get("partial_success_message"));
        assertEquals(list("corp\\alice"), roleInfo("corp\\testers", "Internal").get("assignedUsers"));
    }

    @Test
    public void roleCreationRefusals() throws Exception {
        // An empty description is allowed, and this first creation makes the next attempt for
        // Twice a duplicate.
        call(post("/roles").param("identifier", "Twice").param("realm", "corp").param("description", "").param("roleType", "Internal"));
        assertEquals("Role corp\\twice already exists.", createError("Twice", "Internal"));
        // External types are refused for creation, and an unknown type gets a message naming it.
        // The lookup below confirms that Odd was not created as an Internal role.
        assertEquals("Roles of type External cannot be created; import them instead.", createError("Outside", "External"));
        assertEquals("Role creation is not supported for role type Weird.", createError("Odd", "Weird"));
        assertEquals(null, roleInfo("corp\\odd", "Internal").get("roleID"));
    }

    private Object createError(String identifier, String roleType) throws Exception {
        return call(post("/roles").param("identifier", identifier).param("realm", "corp").param("description", "")
                .param("roleType", roleType)).get("error_message");
    }

    @Test
    public void rolesArePaged() throws Exception {
        // This role makes sure at least one role has bob, whose display name must then appear in
        // the users part of the listing.
        call(post("/roles").param("identifier", "Paged").param("realm", "corp").param("description", "")
                .param("roleType", "Internal").param("userID[]", "corp\\bob"));
        // A page size of 1000 is meant to hold every role on page 1, so totalRecords should equal
        // the length of the list.
        Map<String, Object> all = call(get("/roles").param("requiredPage", "1").param("pageSize", "1000"));
        List<?> roles = (List<?>) all.get("roles");
        assertEquals(((Number) all.get("totalRecords")).intValue(), roles.size());
        assertTrue(all.get("users").toString().contains("displayName=Bob Brown"));

        // Pages count from 1: page 2 with size 1 holds the role at index 1 of the full list, and
        // totalRecords does not depend on paging.
        Map<String, Object> page = call(get("/roles").param("requiredPage", "2").param("pageSize", "1"));
        List<?> second = (List<?>) page.get("roles");
        assertEquals(1, second.size());
        assertEquals(((Map<?, ?>) roles.get(1)).get("roleID"), ((Map<?, ?>) second.get(0)).get("roleID"));
        assertEquals(all.get("totalRecords"), page.get("totalRecords"));
    }

    @Test
    public void updateReplacesUsersAndDescription() throws Exception {
        call(post("/roles").param("identifier", "Updated").param("realm", "corp").param("description", "Old")
                .param("roleType", "Internal").param("userID[]", "corp\\alice"));
        // An update sends no role type. It replaces the assigned users rather than adding to them,
        // so alice is gone and only bob remains.
        Map<String, Object> updated = call(post("/roles/update").param("roleID", "corp\\updated").param("description", "New")
                .param("userID[]", "corp\\bob"));
        assertEquals("Role corp\\updated updated successfully.", updated.get("success_message"));
        Map<?, ?> role = roleInfo("corp\\updated", "Internal");
        assertEquals("New", role.get("description"));
        assertEquals(list("corp\\bob"), role.get("assignedUsers"));

        // The only user given is unknown, and the answer reports the partial case rather than an
        // error.
        Map<String, Object> partial = call(post("/roles/update").param("roleID", "corp\\updated").param("description", "New")
                .param("userID[]", "corp\\nobody"));
        assertEquals("Role updated, but some users could not be assigned.", partial.get("partial_error_message"));
    }

    @Test
    public void deletedRoleIsGone() throws Exception {
        call(post("/roles").param("identifier", "Deleted").param("realm", "corp").param("description", "").param("roleType", "Internal"));
        // Deleting needs both the ID and the type. A second delete of the same role gets the
        // generic error.
        Map<String, Object> deleted = call(post("/roles/delete").param("roleID", "corp\\deleted").param("roleType", "Internal"));
        assertEquals("Role corp\\deleted deleted successfully.", deleted.get("success_message"));
        assertEquals(null, roleInfo("corp\\deleted", "Internal").get("roleID"));

        Map<String, Object> unknown = call(post("/roles/delete").param("roleID", "corp\\deleted").param("roleType", "Internal"));
        assertEquals("Error occurred while deleting role.", unknown.get("error_message"));
    }

    @Test
    public void directoryRolesAreImported() throws Exception {
        // The offer lists directory roles with their realm and their original case, across realms.
        List<?> offered = (List<?>) call(get("/roles/import")).get("roles");
        assertTrue(offered.containsAll(list("corp\\Engineers", "corp\\Staff", "corp\\Managers", "lab\\Researchers")));

        // The imported role becomes an External role that carries the description from the
        // directory.
        Map<String, Object> imported = call(post("/roles/import").param("roleID[]", "lab\\Researchers"));
        assertEquals("Roles imported successfully.", imported.get("success_message"));
        List<?> external = (List<?>) call(get("/roles/search/type/External")).get("rolesByType");
        assertTrue(external.toString().contains("roleID=lab\\Researchers, description=Lab researchers, roleType=External"));

        // A role missing from the directory makes the whole import answer with an error.
        Map<String, Object> unknown = call(post("/roles/import").param("roleID[]", "corp\\Nothing"));
        assertEquals("Error occurred while importing roles.", unknown.get("error_message"));
    }

    @Test
    public void directoryUsersOfRolesHaveDisplayNames() throws Exception {
        // Here roleInfo maps user ID to display name across the members of both roles. Because it
        // is a map, a user in both roles counts once, so three entries are expected.
        Map<?, ?> users = (Map<?, ?>) call(get("/roles/users/import").param("roleID[]", "corp\\Engineers", "lab\\Researchers")).get("roleInfo");
        assertEquals("Alice Archer", users.get("corp\\alice"));
        assertEquals("Erin Evans", users.get("lab\\erin"));
        assertEquals(3, users.size());
    }

    @Test
    public void externalAndInternalRolesApart() throws Exception {
        // External and internal roles come in separate lists, and corp\Engineers appears only in
        // the external one.
        Map<String, Object> roles = call(get("/roles/external_internal"));
        assertTrue(((List<?>) roles.get("external_roles")).contains("corp\\Engineers"));
        assertTrue(((List<?>) roles.get("internal_roles")).contains("corp\\everyone"));
        assertFalse(((List<?>) roles.get("internal_roles")).contains("corp\\Engineers"));
    }

    @Test
    public void syncRemovesRolesTheDirectoryDropped() throws Exception {
        // Two roles are imported so that the sync has one to drop and one to keep.
        call(post("/roles/import").param("roleID[]", "corp\\Managers", "lab\\Researchers"));
        // The doubled backslash in the text matches the escaped backslash in the properties file.
        // With that description entry gone, the sync is expected to drop corp\Managers.
        editDirectory("role.corp\\\\Managers.description", "#");
        // A period of -1 makes the sync run now instead of reporting that it is already in sync.
        configuration.setSyncPeriod(-1);
        assertEquals("Roles synchronized successfully.", call(post("/roles/sync")).get("sync-success"));
        List<?> external = (List<?>) call(get("/roles/search/type/External")).get("rolesByType");
        assertFalse(external.toString().contains("corp\\Managers"));
        assertTrue(external.toString().contains("lab\\Researchers"));

        // With a period of one hour, a sync right after the last one is skipped, and next_sync is
        // last_sync plus 3600000 ms; for example a last_sync of 1000 gives 3601000.
        configuration.setSyncPeriod(3600000);
        assertEquals("Roles are already synchronized.", call(post("/roles/sync")).get("sync-success"));
        Map<String, Object> lastSync = call(get("/roles/last_sync"));
        assertEquals(((Number) lastSync.get("last_sync")).longValue() + 3600000, ((Number) lastSync.get("next_sync")).longValue());
    }
}

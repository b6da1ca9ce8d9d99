/*
 * Covers the user endpoints with a hand-kept hierarchy: import, manager and subordinate
 * assignment, deletion with or without the subtree, display names, search, change time and sync.
 * Tests read the cache through /users/hierarchy/-1. Many tests then use assertTableMatchesCache,
 * which reloads the hierarchy from the table and expects the same tree back, so both the in-memory
 * tree and the stored rows are checked.
 */
package com.selnoto.tempo.orgmapping.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selnoto.tempo.orgmapping.service.OrganizationUserService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The hierarchy kept by hand (importHierarchy=false). Each test first builds the chain
 * dave > carol > (alice, bob), with erin alone at the top.
 */
public class OrganizationUserControllerTest extends ControllerTestBase {

    @Before
    public void buildChain() throws Exception {
        // A user must be imported before it can get a manager; lab\erin comes from a second realm.
        call(post("/users/import").param("userID[]", "corp\\dave", "corp\\carol", "corp\\alice", "corp\\bob", "lab\\erin"));
        // The literal text "null" as managerID places the users at the top level.
        call(post("/users/manager").param("managerID", "null").param("userID[]", "corp\\dave", "lab\\erin"));
        // Managers are placed before their subordinates, so the chain is built from the top down.
        call(post("/users/manager").param("managerID", "corp\\dave").param("userID[]", "corp\\carol"));
        call(post("/users/manager").param("managerID", "corp\\carol").param("userID[]", "corp\\alice", "corp\\bob"));
    }

    /** The hierarchy cache as /users/hierarchy/-1 shows it, each manager with the set of its subordinates. */
    private Map<String, Set<Object>> tree() throws Exception {
        // A TreeMap keeps the keys in a stable order, and sets make the comparison ignore the
        // order of each subordinate list.
        Map<String, Set<Object>> tree = new TreeMap<String, Set<Object>>();
        // Depth -1 returns the whole hierarchy, with top-level users under "ROOT".
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) call(get("/users/hierarchy/-1")).get("hierarchy")).entrySet()) {
            tree.put((String) entry.getKey(), new HashSet<Object>((List<?>) entry.getValue()));
        }
        return tree;
    }

    /** Checks that the nested set in the table holds the same tree as the cache, as a restart would read it. */
    private void assertTableMatchesCache() throws Exception {
        // The tree is captured before the reload, which replaces the cache with what the table
        // holds.
        Map<String, Set<Object>> cached = tree();
        ((OrganizationUserService) sharedBean("orgMapping.userService")).prepareOrganizationHierarchy();
        assertEquals(cached, tree());
    }

    @Test
    public void importListsTheIDsTheDirectoryLacks() throws Exception {
        // An ID missing from the directory does not fail the import; it comes back in
        // unImportedUsers and is never listed.
        Map<String, Object> imported = call(post("/users/import").param("userID[]", "corp\\alice", "corp\\ghost"));
        assertEquals("Users imported successfully.", imported.get("success_message"));
        assertEquals(list("corp\\ghost"), imported.get("unImportedUsers"));

        Map<?, ?> user = (Map<?, ?>) call(get("/users").param("userID", "corp\\alice")).get("userInfo");
        assertEquals("Alice Archer", user.get("displayName"));
        // Importing alice again does not reset her manager.
        assertEquals("corp\\carol", user.get("managerID"));
        List<?> roles = (List<?>) call(get("/users/roles").param("userID", "corp\\alice")).get("user_roles");
        // Roles read from the directory are listed with lower-case IDs here.
        assertTrue(roles.containsAll(set("corp\\engineers", "corp\\staff")));
        assertFalse(call(get("/users")).get("users").toString().contains("corp\\ghost"));
    }

    @Test
    public void chainIsShownAndReadBackFromTheTable() throws Exception {
        Map<String, Object> all = call(get("/users"));
        assertEquals(false, all.get("predefinedHierarchy"));
        Map<?, ?> carol = (Map<?, ?>) ((Map<?, ?>) all.get("users")).get("corp\\carol");
        assertEquals("corp\\dave", carol.get("managerID"));
        assertEquals(set("corp\\alice", "corp\\bob"), new HashSet<Object>((List<?>) carol.get("subordinates")));

        assertEquals("corp\\carol", call(get("/users/manager").param("userID", "corp\\alice")).get("manager"));
        // /users/managers walks the whole chain upward and returns carol and dave, without "ROOT".
        assertEquals(set("corp\\carol", "corp\\dave"),
                new HashSet<Object>((List<?>) call(get("/users/managers").param("userID", "corp\\alice")).get("manager")));
        Map<String, Set<Object>> tree = tree();
        assertEquals(set("corp\\carol"), tree.get("corp\\dave"));
        assertTrue(tree.get("ROOT").containsAll(set("corp\\dave", "lab\\erin")));
        // Depth 0 for dave is expected to give dave with carol and carol with an empty list,
        // leaving out the users below carol.
        Map<?, ?> below = (Map<?, ?>) call(get("/users/hierarchy/0").param("userID", "corp\\dave")).get("hierarchy");
        assertEquals(list("corp\\carol"), below.get("corp\\dave"));
        assertEquals(list(), below.get("corp\\carol"));
        // An unknown user gives an empty map rather than an error.
        assertEquals(new HashMap<Object, Object>(), call(get("/users/hierarchy/0").param("userID", "corp\\ghost")).get("hierarchy"));
        assertTableMatchesCache();
    }

    @Test
    public void managerForUnknownUsersIsRefused() throws Exception {
        // The manager is set for alice and ghost is skipped, which gives the partial message. If
        // every user is unknown, the answer is an error.
        Map<String, Object> mixed = call(post("/users/manager").param("managerID", "lab\\erin").param("userID[]", "corp\\alice", "corp\\ghost"));
        assertEquals("Manager assigned, but not to all the users.", mixed.get("partial_error_message"));
        assertEquals("lab\\erin", call(get("/users/manager").param("userID", "corp\\alice")).get("manager"));

        Map<String, Object> unknown = call(post("/users/manager").param("managerID", "lab\\erin").param("userID[]", "corp\\ghost"));
        assertEquals("Error occurred while assigning the manager.", unknown.get("error_message"));
    }

    @Test
    public void subordinateMovesAloneAndLeavesItsSubordinatesToItsManager() throws Exception {
        // With hierarchy=false carol moves alone under erin, and alice and bob pass to carol's
        // former manager dave.
        Map<String, Object> moved = call(post("/users/subordinate").param("managerID", "lab\\erin").param("userID[]", "corp\\carol")
                .param("hierarchy", "false"));
        assertEquals("Subordinates assigned successfully.", moved.get("success_message"));
        Map<String, Set<Object>> tree = tree();
        assertEquals(set("corp\\carol"), tree.get("lab\\erin"));
        assertEquals(set("corp\\alice", "corp\\bob"), tree.get("corp\\dave"));
        assertTableMatchesCache();
    }

    @Test
    public void subordinateMovesWithItsSubtree() throws Exception {
        // With hierarchy=true carol keeps alice and bob, and dave stays as a key with an empty
        // set.
        call(post("/users/subordinate").param("managerID", "lab\\erin").param("userID[]", "corp\\carol").param("hierarchy", "true"));
        Map<String, Set<Object>> tree = tree();
        assertEquals(set("corp\\carol"), tree.get("lab\\erin"));
        assertEquals(set("corp\\alice", "corp\\bob"), tree.get("corp\\carol"));
        assertEquals(set(), tree.get("corp\\dave"));
        assertTableMatchesCache();
    }

    @Test
    public void managerBelowTheUserTakesTheUsersPlace() throws Exception {
        // alice lies below dave, so alice rises to dave's place at the top, dave goes under alice
        // with carol, and carol keeps only bob.
        call(post("/users/subordinate").param("managerID", "corp\\alice").param("userID[]", "corp\\dave").param("hierarchy", "true"));
        Map<String, Set<Object>> tree = tree();
        assertTrue(tree.get("ROOT").contains("corp\\alice"));
        assertEquals(set("corp\\dave"), tree.get("corp\\alice"));
        assertEquals(set("corp\\carol"), tree.get("corp\\dave"));
        assertEquals(set("corp\\bob"), tree.get("corp\\carol"));
        assertTableMatchesCache();
    }

    @Test
    public void deletedUserLeavesItsSubordinatesToItsManager() throws Exception {
        // Here success_message is a map holding the deleted user's manager and its former
        // subordinates, not a text.
        Map<?, ?> deleted = (Map<?, ?>) call(post("/users/delete").param("userID", "corp\\carol").param("deleteHierarchy", "false"))
                .get("success_message");
        assertEquals("corp\\dave", deleted.get("manager"));
        assertEquals(set("corp\\alice", "corp\\bob"), new HashSet<Object>((List<?>) deleted.get("subordinates")));
        assertEquals(set("corp\\alice", "corp\\bob"), tree().get("corp\\dave"));
        assertTableMatchesCache();
    }

    @Test
    public void deletedHierarchyTakesTheSubtree() throws Exception {
        // The whole subtree of carol goes, and dave remains with an empty set. Deleting carol
        // again then fails.
        Map<String, Object> deleted = call(post("/users/delete").param("userID", "corp\\carol").param("deleteHierarchy", "true"));
        assertEquals("User and subordinates deleted successfully.", deleted.get("success_message"));
        String users = call(get("/users")).get("users").toString();
        assertFalse(users.contains("corp\\carol") || users.contains("corp\\alice") || users.contains("corp\\bob"));
        assertEquals(set(), tree().get("corp\\dave"));
        assertTableMatchesCache();

        Map<String, Object> unknown = call(post("/users/delete").param("userID", "corp\\carol").param("deleteHierarchy", "true"));
        assertEquals("Error occurred while deleting user.", unknown.get("error_message"));
    }

    @Test
    public void displayNamesAndSearch() throws Exception {
        // IDs that are not known are dropped, so only bob's entry comes back.
        List<?> names = (List<?>) call(post("/users/display_name").param("userID[]", "corp\\bob", "corp\\ghost")).get("users");
        assertEquals(1, names.size());
        assertEquals("Bob Brown", ((Map<?, ?>) names.get(0)).get("displayName"));

        // The search is expected to ignore case. Note that each result uses the key userId, not
        // userID.
        List<?> found = (List<?>) call(get("/users/search").param("user", "ALI")).get("search");
        assertEquals(1, found.size());
        assertEquals("corp\\alice", ((Map<?, ?>) found.get(0)).get("userId"));
    }

    @Test
    public void lastUpdatedFollowsHierarchyChanges() throws Exception {
        long before = ((Number) call(get("/users/last_updated")).get("last_sync")).longValue();
        // The sleep makes the next change time differ from the previous one at millisecond
        // resolution.
        Thread.sleep(5);
        call(post("/users/manager").param("managerID", "lab\\erin").param("userID[]", "corp\\bob"));
        assertTrue(((Number) call(get("/users/last_updated")).get("last_sync")).longValue() > before);
    }

    @Test
    public void syncDeletesUsersTheDirectoryDropped() throws Exception {
        // The doubled backslash matches the escaped backslash in the properties file. Replacing
        // bob's key prefix with # removes bob's entries, so the sync must delete bob, and carol
        // keeps only alice.
        editDirectory("user.corp\\\\bob.", "#");
        // A period of -1 makes the sync run now.
        configuration.setSyncPeriod(-1);
        assertEquals("Users synchronized successfully.", call(post("/users/sync")).get("sync-success"));
        String users = call(get("/users")).get("users").toString();
        assertFalse(users.contains("corp\\bob"));
        assertTrue(users.contains("corp\\alice"));
        assertEquals(set("corp\\alice"), tree().get("corp\\carol"));

        configuration.setSyncPeriod(3600000);
        // Only the start of the text is compared, because the rest holds the last sync time.
        assertTrue(call(post("/users/sync")).get("sync-success").toString().startsWith("Users are already synchronized. Last synchronization: "));
        Map<String, Object> lastSync = call(get("/users/last_sync"));
        // next_sync is last_sync plus the period; for example a last_sync of 1000 gives 3601000.
        assertEquals(((Number) lastSync.get("last_sync")).longValue() + 3600000, ((Number) lastSync.get("next_sync")).longValue());
    }
}

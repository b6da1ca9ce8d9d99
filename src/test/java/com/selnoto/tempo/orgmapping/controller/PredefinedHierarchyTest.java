/*
 * Tests the org-mapping controller endpoints and the host-facing user service. The endpoints are
 * driven through the base class's call helper, which returns each response as a map; the user
 * service bean from the shared context is called directly. The assertions depend on the directory
 * file's contents, such as dave managing carol and carol managing alice and bob. The configuration
 * is switched before each test and switched back after it, and most tests read their results back
 * through the hierarchy endpoint.
 */
package com.selnoto.tempo.orgmapping.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selnoto.tempo.orgmapping.service.OrganizationUserService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hierarchy taken from the directory (importHierarchy=true, retentionPeriod=0), the signed-in
 * user, and the calls the host makes on the shared context's user service.
 */
public class PredefinedHierarchyTest extends ControllerTestBase {

    /**
     * The host tests call this bean directly instead of going through HTTP, so they check the same
     * hierarchy the endpoints show.
     */
    private final OrganizationUserService userService = sharedBean("orgMapping.userService");

    /**
     * Holds the configured value from before the test so keepHierarchyByHand can put it back.
     */
    private int retentionPeriod;

    @Before
    public void importHierarchy() {
        retentionPeriod = configuration.getRetentionPeriod();
        configuration.setRetentionPeriod(0);
        configuration.setImportHierarchy(true);
    }

    @After
    public void keepHierarchyByHand() {
        // The import flag is reset to a fixed false, not to a saved value, so every test ends with
        // the hierarchy kept by hand.
        configuration.setRetentionPeriod(retentionPeriod);
        configuration.setImportHierarchy(false);
    }

    private Map<?, ?> tree() throws Exception {
        // As the assertions read it, the "hierarchy" entry maps a manager ID to the list of its
        // subordinate IDs, and top-level users sit under "ROOT".
        return (Map<?, ?>) call(get("/users/hierarchy/-1")).get("hierarchy");
    }

    private HashSet<Object> subordinates(String userID) throws Exception {
        // Copies the list into a set so comparisons ignore order; a user with no entry gives a
        // null list and makes the HashSet constructor throw, so absence is checked with
        // containsKey instead.
        return new HashSet<Object>((List<?>) tree().get(userID));
    }

    /**
     * Keeps only the "userID" of each user map, for example the subordinates returned by
     * peers_subordinates.
     */
    private static HashSet<Object> userIDs(Object users) {
        HashSet<Object> userIDs = new HashSet<Object>();
        for (Object user : (List<?>) users) {
            userIDs.add(((Map<?, ?>) user).get("userID"));
        }
        return userIDs;
    }

    @Test
    public void importBringsManagersAndLinksImportedSubordinates() throws Exception {
        // Alice and bob are imported with the hierarchy off and moved to the top, so they exist
        // with no directory links. Importing carol with it on must then link them under her and
        // bring her manager dave above her.
        configuration.setImportHierarchy(false);
        call(post("/users/import").param("userID[]", "corp\\alice", "corp\\bob"));
        call(post("/users/manager").param("managerID", "null").param("userID[]", "corp\\alice", "corp\\bob"));
        configuration.setImportHierarchy(true);

        Map<String, Object> imported = call(post("/users/import").param("userID[]", "corp\\carol"));
        assertEquals(list(), imported.get("unImportedUsers"));
        assertEquals(set("corp\\alice", "corp\\bob"), subordinates("corp\\carol"));
        assertEquals(set("corp\\carol"), subordinates("corp\\dave"));
        assertEquals(true, call(get("/users")).get("predefinedHierarchy"));
    }

    @Test
    public void syncRelinksFromTheDirectoryAndGivesBackInternalRoles() throws Exception {
        call(post("/users/import").param("userID[]", "corp\\dave", "corp\\carol", "corp\\alice", "corp\\bob"));
        call(post("/roles").param("identifier", "Reviewers").param("realm", "corp").param("description", "")
                .param("roleType", "Internal").param("userID[]", "corp\\alice"));
        // The edits point alice's manager at dave and turn bob's lines into comments ('#'), so
        // after the sync alice should move under dave and bob should be gone.
        editDirectory("alice.manager=corp\\\\carol", "alice.manager=corp\\\\dave", "user.corp\\\\bob.", "#");
        configuration.setSyncPeriod(-1);
        assertEquals("Users synchronized successfully.", call(post("/users/sync")).get("sync-success"));
        assertEquals(set("corp\\carol", "corp\\alice"), subordinates("corp\\dave"));
        assertFalse(tree().containsKey("corp\\bob"));
        // The role was created as "Reviewers" but is expected back prefixed with its realm and in
        // lower case.
        assertTrue(((List<?>) call(get("/users/roles").param("userID", "corp\\alice")).get("user_roles")).contains("corp\\reviewers"));
        assertNotNull(call(get("/users/last_sync")).get("last_sync"));
    }

    @Test
    public void signedInUserSeesPeersSubordinatesAndRoles() throws Exception {
        call(post("/users/import").param("userID[]", "corp\\carol", "corp\\alice", "corp\\bob", "lab\\erin", "lab\\frank"));
        call(post("/roles").param("identifier", "Pairs").param("realm", "corp").param("description", "")
                .param("roleType", "Internal").param("userID[]", "corp\\alice"));

        // The cookie value is the URL-encoded form of corp\carol, which the sign-in decodes.
        Map<?, ?> carol = (Map<?, ?>) call(get("/users/peers_subordinates").cookie(new Cookie("singleLogin", "corp%5Ccarol"))).get("users");
        assertEquals(set("corp\\alice", "corp\\bob"), userIDs(carol.get("subordinates")));
        // A user's peers include the user, and entries are compared as the text of each user map.
        assertTrue(carol.get("peers").toString().contains("{userID=corp\\carol, displayName=Carol Chen}"));
        String erinPeers = ((Map<?, ?>) call(get("/users/peers_subordinates").cookie(new Cookie("singleLogin", "lab%5Cerin")))
                .get("users")).get("peers").toString();
        assertTrue(erinPeers.contains("{userID=lab\\frank, displayName=Frank Fox}"));
        assertTrue(erinPeers.contains("{userID=lab\\erin, displayName=Erin Evans}"));

        Map<?, ?> roles = (Map<?, ?>) call(get("/users/loggedin_user_roles").cookie(new Cookie("singleLogin", "corp%5Calice"))).get("roles");
        assertTrue(((List<?>) roles.get("internal_roles")).contains("corp\\pairs"));
        // External roles come from the directory with their case kept, unlike the lower-cased
        // internal role above.
        assertEquals(set("corp\\Engineers", "corp\\Staff"), new HashSet<Object>((List<?>) roles.get("external_roles")));

        // Without the singleLogin cookie there is no signed-in user: "users" is null, and "roles"
        // is present but null.
        assertEquals(null, call(get("/users/peers_subordinates")).get("users"));
        assertTrue(call(get("/users/loggedin_user_roles")).containsKey("roles"));
        assertNull(call(get("/users/loggedin_user_roles")).get("roles"));
    }

    @Test
    public void hostImportsAUserWithItsManagerAndSubordinates() throws Exception {
        call(post("/users/import").param("userID[]", "corp\\carol", "corp\\alice", "corp\\bob"));
        // With deleteHierarchy false, carol's subordinates stay and move up to dave, as the next
        // assertion shows.
        call(post("/users/delete").param("userID", "corp\\carol").param("deleteHierarchy", "false"));
        assertEquals(set("corp\\alice", "corp\\bob"), subordinates("corp\\dave"));

        // Re-importing carol with the hierarchy on puts her back between dave and alice and bob.
        userService.importUser("corp\\carol", null);
        assertEquals(set("corp\\carol"), subordinates("corp\\dave"));
        assertEquals(set("corp\\alice", "corp\\bob"), subordinates("corp\\carol"));
    }

    @Test
    public void hostImportsUsersAtTheTopWhenTheHierarchyIsKeptByHand() throws Exception {
        // With the import off, users the host imports are placed under ROOT. They are imported
        // over HTTP and then deleted so that the host call has to import them again.
        configuration.setImportHierarchy(false);
        call(post("/users/import").param("userID[]", "lab\\erin", "lab\\frank"));
        call(post("/users/delete").param("userID", "lab\\erin").param("deleteHierarchy", "false"));
        call(post("/users/delete").param("userID", "lab\\frank").param("deleteHierarchy", "false"));

        userService.importUsers(Arrays.asList("lab\\erin"), null);
        userService.importUser("lab\\frank", null);
        assertTrue(((List<?>) tree().get("ROOT")).containsAll(list("lab\\erin", "lab\\frank")));
        // Frank's only internal role is expected to be corp\everyone, even though he belongs to
        // the lab realm.
        assertEquals(list("corp\\everyone"), userService.getAssignedInternalRoles("lab\\frank"));
    }

    @Test
    public void hostImportOfTheSignedInUserNeverThrows() throws Exception {
        // Corp\ghost is not in the directory, so the call must neither throw nor store a user;
        // lab\frank is stored with the display name from the directory.
        userService.importLoggedInUser("corp\\ghost", null);
        assertNull(userService.getUser("corp\\ghost"));
        userService.importLoggedInUser("lab\\frank", null);
        assertEquals("Frank Fox", userService.getUser("lab\\frank").getDisplayName());
    }
}

/*
 * Exercises CacheManager on the tree built from table rows of user ID and level, then moves, adds
 * and deletes users and checks managers and subordinate lists after each call. One test drives
 * OrganizationHierarchy directly to follow node levels. Every test starts from a freshly loaded
 * cache, so changes made in one test never reach another.
 */
package com.selnoto.tempo.orgmapping.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The cache's update cases, starting from the tree a table read gives: a > b > (c, d), and e.
 */
public class CacheManagerTest {

    private CacheManager cache;

    @Before
    public void loadTree() {
        cache = new CacheManager();
        // The rows come in level order, and the assertions expect each row to land under the
        // nearest earlier row one level up: c and d go under b, while a and e, at level 0, go to
        // the top.
        cache.loadOrganizationHierarchy(Arrays.asList(row("a", 0), row("b", 1), row("c", 2), row("d", 2), row("e", 0)));
    }

    /**
     * The level is boxed as a Long, because that is the row shape the loader is given.
     */
    private static Object[] row(String userID, long level) {
        return new Object[] { userID, Long.valueOf(level) };
    }

    private static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    @Test
    public void rowsInLevelOrderBuildTheTree() {
        // Top-level users are listed under the key "ROOT", in load order.
        assertEquals(list("a", "e"), cache.getSubordinates("ROOT"));
        assertEquals(list("c", "d"), cache.getSubordinates("b"));
        // "D" in upper case still resolves to b, so lookups are expected to ignore case.
        assertEquals("b", cache.getManager("D"));
        // A top-level user reports a null manager, not "ROOT".
        assertNull(cache.getManager("a"));
    }

    @Test
    public void newUserUnderAnUnknownManagerBringsThatManagerToTheTop() {
        // The manager x does not exist yet, so it is created at the top, after a and e, with f
        // below it.
        cache.updateUser("f", "x");
        assertEquals("x", cache.getManager("f"));
        assertEquals(list("a", "e", "x"), cache.getSubordinates("ROOT"));
    }

    @Test
    public void userWithoutManagerIsPromotedToTheTopWithItsSubtree() {
        // With no manager, b goes to the top and keeps c and d. The list for a is then empty, not
        // null.
        cache.updateUser("b", null);
        assertNull(cache.getManager("b"));
        assertEquals(list(), cache.getSubordinates("a"));
        assertEquals(list("c", "d"), cache.getSubordinates("b"));
    }

    @Test
    public void userMovesToAnotherManagerWithItsSubtree() {
        cache.updateUser("b", "e");
        assertEquals("e", cache.getManager("b"));
        assertEquals(list(), cache.getSubordinates("a"));
        assertEquals("b", cache.getManager("c"));
    }

    @Test
    public void managerAndSubordinateSwapPlaces() {
        // This puts a under its own subordinate b. b takes a's place at the top, and a joins c and
        // d below b. The comparison uses sets because the order of that list is not fixed.
        cache.updateUser("a", "b");
        assertNull(cache.getManager("b"));
        assertEquals("b", cache.getManager("a"));
        assertEquals(new HashSet<String>(list("c", "d", "a")), new HashSet<String>(cache.getSubordinates("b")));

        // "B" in upper case reverses the swap, and the order of b's list goes back to c, d.
        cache.updateUser("B", "a");
        assertNull(cache.getManager("a"));
        assertEquals("a", cache.getManager("b"));
        assertEquals(list("c", "d"), cache.getSubordinates("b"));
    }

    @Test
    public void managerFromDeeperInTheSubtreeTakesTheUsersPlace() {
        // c sits two levels below a. It rises to a's place and is appended after e at the top, a
        // goes under c, and only d stays under b.
        cache.updateUser("a", "C");
        assertEquals(list("e", "c"), cache.getSubordinates("ROOT"));
        assertEquals("c", cache.getManager("a"));
        assertEquals(list("d"), cache.getSubordinates("b"));
    }

    @Test
    public void placeholderManagerIsAddedWithItsSubordinates() {
        // Adding f under the unknown x makes x a top-level placeholder. Adding x under a then
        // moves x off the top list with f still below it.
        cache.addUser("f", "x");
        cache.addUser("x", "a");
        assertEquals(list("a", "e"), cache.getSubordinates("ROOT"));
        assertEquals(list("f"), cache.getSubordinates("x"));
    }

    @Test
    public void levelsFollowTheMovedSubtree() {
        // For the chain a > b > c > d, the expected numbers put a top-level node at level 1. Once
        // b is moved to the top, c is at 2 and d at 3. Deleting b then lifts c to the top and d to
        // 2.
        OrganizationHierarchy tree = new OrganizationHierarchy();
        tree.addUserNode("a", null);
        tree.addUserNode("b", "a");
        tree.addUserNode("c", "b");
        tree.addUserNode("d", "c");
        tree.updateUserNode("b", null);
        assertEquals(2, tree.getUserNode("c").getLevel());
        assertEquals(3, tree.getUserNode("d").getLevel());
        tree.deleteUserNode("b");
        assertEquals(2, tree.getUserNode("d").getLevel());
    }

    @Test
    public void deletedUserLeavesItsSubordinatesToItsManager() {
        // The subordinates of the deleted user b pass to its manager a, in their old order.
        cache.deleteUser("b");
        assertNull(cache.getUser("b"));
        assertEquals(list("c", "d"), cache.getSubordinates("a"));
    }

    @Test
    public void deletedSubtreeIsGone() {
        // The caller passes every ID to remove, including b itself. The full map from
        // getOrganizationHierarchy(-1) then has no key for d.
        cache.deleteUserAndSubordinates("b", new HashSet<String>(list("b", "c", "d")));
        assertNull(cache.getUser("c"));
        assertEquals(list(), cache.getSubordinates("a"));
        assertFalse(cache.getOrganizationHierarchy(-1).containsKey("d"));
    }
}

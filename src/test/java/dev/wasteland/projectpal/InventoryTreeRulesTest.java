/*
 * Checks the limits InventoryTreeBuilder puts on a walk of nested containers, using a small
 * in-memory Node tree that reaches the builder through an Accessor. snapshot builds a new builder
 * for each call with the given depth and node caps. shape flattens the resulting InventoryNode
 * tree into a string such as "a[b c]", so a whole tree can be compared in one assertion. The tests
 * cover the node cap, the depth cap and cycles, and what each one reports in visitedNodes,
 * truncated and truncationReasons.
 */
package dev.wasteland.projectpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.wasteland.projectpal.ProjectPalModels.InventoryNode;
import dev.wasteland.projectpal.ProjectPalModels.InventorySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InventoryTreeRulesTest {
    /**
     * The children list stays mutable so that a test can close a cycle after the nodes are built.
     */
    private static final class Node {
        final String name;
        final List<Node> children = new ArrayList<>();

        Node(String name, Node... children) {
            this.name = name;
            this.children.addAll(List.of(children));
        }
    }

    /**
     * identity returns the Node object itself and id returns its name, so two references to one
     * Node share both. A node counts as a container only when it has children, and every other
     * field is a fixed dummy value.
     */
    private static final InventoryTreeBuilder.Accessor<Node> ACCESSOR = new InventoryTreeBuilder.Accessor<>() {
        public Object identity(Node node) { return node; }
        public String id(Node node) { return node.name; }
        public String fullType(Node node) { return "Base." + node.name; }
        public String name(Node node) { return node.name; }
        public int quantity(Node node) { return 1; }
        public int uses(Node node) { return 0; }
        public double weight(Node node) { return 0; }
        public Integer condition(Node node) { return null; }
        public Integer conditionMax(Node node) { return null; }
        public boolean equipped(Node node) { return false; }
        public boolean worn(Node node) { return false; }
        public boolean favorite(Node node) { return false; }
        public boolean isContainer(Node node) { return !node.children.isEmpty(); }
        public List<String> actions(Node node) { return List.of(); }
        public List<Node> children(Node node) { return node.children; }
    };

    private static InventorySnapshot snapshot(int maxDepth, int maxNodes, Node... roots) {
        return new InventoryTreeBuilder<>(ACCESSOR, maxDepth, maxNodes).snapshot(List.of(roots));
    }

    /** Each node as its name followed by its children in brackets. */
    private static String shape(List<InventoryNode> nodes) {
        StringBuilder out = new StringBuilder();
        for (InventoryNode node : nodes) {
            // Ids are separated by single spaces with no leading space, and a node's children
            // follow it in brackets.
            out.append(out.isEmpty() ? "" : " ").append(node.id());
            if (!node.children().isEmpty())
                out.append('[').append(shape(node.children())).append(']');
        }
        return out.toString();
    }

    @Test
    void nodeLimitStopsTheWalkAndIsReportedOnce() {
        // With a cap of 3 the walk takes a, b and c in depth-first order and stops before x and
        // the second root d. Although two nodes are dropped, the reason is listed only once.
        InventorySnapshot snapshot = snapshot(8, 3, new Node("a", new Node("b"), new Node("c"), new Node("x")), new Node("d"));
        assertEquals("a[b c]", shape(snapshot.items()));
        assertEquals(3, snapshot.visitedNodes());
        assertTrue(snapshot.truncated());
        assertEquals(List.of("node-limit"), snapshot.truncationReasons());

        // Exactly three nodes fit the cap of 3, so reaching the cap with nothing left over is not
        // counted as truncation.
        InventorySnapshot exact = snapshot(8, 3, new Node("a", new Node("b")), new Node("c"));
        assertEquals("a[b] c", shape(exact.items()));
        assertFalse(exact.truncated());
        assertEquals(List.of(), exact.truncationReasons());
    }

    @Test
    void depthLimitKeepsTheNodeWithoutChildren() {
        // Depth 2 keeps the roots and their children. c and f would sit at depth 3, so they are
        // cut while b and e stay as childless nodes, which gives visitedNodes 4: a, b, d and e.
        InventorySnapshot snapshot = snapshot(2, 100,
                new Node("a", new Node("b", new Node("c"))), new Node("d", new Node("e", new Node("f"))));
        assertEquals("a[b] d[e]", shape(snapshot.items()));
        assertEquals(4, snapshot.visitedNodes());
        assertEquals(List.of("depth-limit"), snapshot.truncationReasons());

        // b has no children to cut, so reaching the depth cap alone does not count as truncation.
        InventorySnapshot leaves = snapshot(2, 100, new Node("a", new Node("b")));
        assertEquals("a[b]", shape(leaves.items()));
        assertFalse(leaves.truncated());
    }

    @Test
    void cycleOnOnePathIsCutButSiblingRepeatsAreNot() {
        Node a = new Node("a");
        Node b = new Node("b", a);
        a.children.add(b);
        Node shared = new Node("s");
        Node deep = new Node("d1", new Node("d2", new Node("d3", new Node("d4"))));
        // Trace: inside a, the path a to b leads back to a, which is cut as a cycle. p's two
        // sibling references to s are both kept. d1's chain loses d4 at depth 4. The second root a
        // is walked again in full because the cycle check only looks along one path. visitedNodes
        // counts a, b, p, s, s, d1, d2, d3, a, b = 10, and the reasons appear in the order they
        // were first met.
        InventorySnapshot snapshot = snapshot(3, 100, a, new Node("p", shared, shared), deep, a);
        assertEquals("a[b] p[s s] d1[d2[d3]] a[b]", shape(snapshot.items()));
        assertTrue(snapshot.truncated());
        assertEquals(List.of("cycle", "depth-limit"), snapshot.truncationReasons());
        assertEquals(10, snapshot.visitedNodes());
    }
}

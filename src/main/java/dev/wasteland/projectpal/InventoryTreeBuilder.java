/*
 * Turns a caller-supplied item graph into an immutable tree of inventory nodes by recursing depth
 * first. An Accessor reads every field and the children, so the builder works with any item type.
 * One Budget per snapshot call is shared by the whole recursion. It counts visited nodes against
 * maxNodes and gathers de-duplicated reasons for truncation. An identity map holds the items on
 * the current root-to-node path, so an item nested inside itself is reported as a cycle instead of
 * recursing forever.
 */
package dev.wasteland.projectpal;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class InventoryTreeBuilder<T> {

    /**
     * Reads every field from a source item; identity may return null, which turns off cycle
     * detection for that item.
     */
    interface Accessor<T> {
        Object identity(T value);

        String id(T value);

        String fullType(T value);

        String name(T value);

        int quantity(T value);

        int uses(T value);

        double weight(T value);

        Integer condition(T value);

        Integer conditionMax(T value);

        boolean equipped(T value);

        boolean worn(T value);

        boolean favorite(T value);

        boolean isContainer(T value);

        default String stackKey(T value) {
            return null;
        }

        List<String> actions(T value);

        List<T> children(T value);
    }

    private final Accessor<T> accessor;
    private final int maxDepth;
    private final int maxNodes;

    InventoryTreeBuilder(Accessor<T> accessor, int maxDepth, int maxNodes) {
        if (maxDepth < 1) {
            throw new IllegalArgumentException("maxDepth must be positive");
        }
        if (maxNodes < 1) {
            throw new IllegalArgumentException("maxNodes must be positive");
        }
        this.accessor = accessor;
        this.maxDepth = maxDepth;
        this.maxNodes = maxNodes;
    }

    /**
     * Builds a fresh Budget and path map on each call, so one builder can be reused. For example,
     * with maxNodes 2 and three childless roots, two nodes are built, the third loop pass records
     * "node-limit", and the result has truncated true and visitedNodes 2.
     */
    ProjectPalModels.InventorySnapshot snapshot(List<T> roots) {
        Budget budget = new Budget();
        IdentityHashMap<Object, Boolean> active = new IdentityHashMap<>();
        List<ProjectPalModels.InventoryNode> items = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            if (budget.visited >= maxNodes) {
                budget.reasons.add("node-limit");
                break;
            }
            ProjectPalModels.InventoryNode node = visit(roots.get(i), 1, budget, active);
            if (node != null) {
                items.add(node);
            }
        }
        return new ProjectPalModels.InventorySnapshot(items, !budget.reasons.isEmpty(), List.copyOf(budget.reasons),
                budget.visited, maxDepth, maxNodes);
    }

    private ProjectPalModels.InventoryNode visit(T value, int depth, Budget budget, IdentityHashMap<Object, Boolean> active) {
        if (budget.visited >= maxNodes) {
            budget.reasons.add("node-limit");
            return null;
        }

        // Items currently on the path from the root; meeting one again means a container cycle.
        Object identity = accessor.identity(value);
        // IdentityHashMap.put returns the previous value, so a non-null result means this item is
        // already an ancestor. Only the repeated item is dropped; its ancestors are still built.
        if (identity != null && active.put(identity, Boolean.TRUE) != null) {
            budget.reasons.add("cycle");
            return null;
        }

        // The count goes up before the children are visited, so this node counts against maxNodes
        // even when all of its children are cut off.
        budget.visited++;
        List<ProjectPalModels.InventoryNode> children = new ArrayList<>();
        List<T> sourceChildren = accessor.children(value);
        if (!sourceChildren.isEmpty()) {
            // With maxDepth 1, roots are kept but their children are dropped and "depth-limit" is
            // recorded. A childless node at the maximum depth records nothing.
            if (depth >= maxDepth) {
                budget.reasons.add("depth-limit");
            } else {
                for (int i = 0; i < sourceChildren.size(); i++) {
                    // Stops the loop over the remaining siblings once the budget is spent; because
                    // the reasons are a set, repeated "node-limit" entries collapse into one.
                    if (budget.visited >= maxNodes) {
                        budget.reasons.add("node-limit");
                        break;
                    }
                    ProjectPalModels.InventoryNode child = visit(sourceChildren.get(i), depth + 1, budget, active);
                    if (child != null) {
                        children.add(child);
                    }
                }
            }
        }

        // Removing the item on exit means the same item reached through two separate branches is
        // built twice; only true nesting counts as a cycle.
        if (identity != null) {
            active.remove(identity);
        }

        return new ProjectPalModels.InventoryNode(accessor.id(value), accessor.fullType(value), accessor.name(value),
                accessor.quantity(value), accessor.uses(value), accessor.weight(value), accessor.condition(value),
                accessor.conditionMax(value), accessor.equipped(value), accessor.worn(value), accessor.favorite(value),
                accessor.isContainer(value), accessor.stackKey(value), accessor.actions(value), children);
    }

    /**
     * Mutable state shared across one snapshot call; the LinkedHashSet keeps each reason once, in
     * the order it first occurred.
     */
    private final class Budget {
        int visited;
        final Set<String> reasons = new LinkedHashSet<>();
    }
}

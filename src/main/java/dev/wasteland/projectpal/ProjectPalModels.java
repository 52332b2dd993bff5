/*
 * Holds the immutable records passed between the game session and the dashboard. Records holding
 * lists copy them with List.copyOf in compact constructors, so a caller changing its own list
 * later does not change the record. List.copyOf also throws on a null list or a null element.
 * Inventory nodes nest recursively as a tree.
 */
package dev.wasteland.projectpal;

import java.util.List;

final class ProjectPalModels {
    private ProjectPalModels() {
    }

    record SessionStatus(String state, boolean mapAvailable) {
    }

    record PlayerPosition(double x, double y, double z) {
    }

    record MoodleStatus(String id, String name, String description, int level, String polarity) {
    }

    record CharacterStatus(String name, String occupation, List<String> traits, double bodyWeight,
            double carriedWeight, int carryingCapacity, double hoursSurvived, int kills, double overallHealth,
            List<MoodleStatus> moodles) {
        /**
         * Copying here means a null traits or moodles list, or a null entry in either, fails at
         * construction.
         */
        CharacterStatus {
            traits = List.copyOf(traits);
            moodles = List.copyOf(moodles);
        }
    }

    /**
     * condition and conditionMax are boxed so they can be absent, and children holds nested nodes
     * for containers.
     */
    record InventoryNode(String id, String fullType, String name, int quantity, int uses, double weight,
            Integer condition, Integer conditionMax, boolean equipped, boolean worn, boolean favorite,
            boolean isContainer, String stackKey, List<String> actions, List<InventoryNode> children) {
        InventoryNode {
            actions = List.copyOf(actions);
            children = List.copyOf(children);
        }
    }

    /**
     * visitedNodes, maxDepth and maxNodes report the limits used, so a client can see how much was
     * walked when truncated is true.
     */
    record InventorySnapshot(List<InventoryNode> items, boolean truncated, List<String> truncationReasons,
            int visitedNodes, int maxDepth, int maxNodes) {
        InventorySnapshot {
            items = List.copyOf(items);
            truncationReasons = List.copyOf(truncationReasons);
        }
    }

    record DashboardSnapshot(CharacterStatus character, InventorySnapshot inventory) {
    }

    record InventoryActionRequest(String action, String itemId, String sourceContainerId, String destinationContainerId) {
    }

    /**
     * generation matches the generation field of vector and reveal pages, which shows whether a
     * page belongs to this map build.
     */
    record MapManifest(String state, int generation, int cellSize, int revealUnitSize, int minCellX, int minCellY,
            int maxCellX, int maxCellY, int sourceCount, int failedSourceCount) {
    }

    record Point(double x, double y) {
    }

    record VectorPrimitive(String shape, String category, List<Point> points) {
        VectorPrimitive {
            points = List.copyOf(points);
        }
    }

    record VectorCellPage(int generation, int cellX, int cellY, int cursor, Integer nextCursor, boolean sourceTruncated,
            List<VectorPrimitive> primitives) {
        VectorCellPage {
            primitives = List.copyOf(primitives);
        }
    }

    record CellCoordinate(int cellX, int cellY) {
    }

    /**
     * known is a list of Boolean, so a null entry fails the copy.
     */
    record RevealMask(int cellX, int cellY, List<Boolean> known) {
        RevealMask {
            known = List.copyOf(known);
        }
    }

    record RevealPage(int generation, List<RevealMask> cells) {
        RevealPage {
            cells = List.copyOf(cells);
        }
    }

    /**
     * active is boxed so it can be null.
     */
    record StaffControl(String id, String panel, String kind, Boolean active) {
    }

    record StaffSnapshot(List<StaffControl> controls) {
        StaffSnapshot {
            controls = List.copyOf(controls);
        }
    }

    record StaffActionResult(String id, boolean success, String reason, Boolean active) {
    }

    record LoadedArea(int minX, int minY, int maxX, int maxY, int minFloor, int maxFloor) {
    }

    record MapState(boolean hideUnvisited, LoadedArea loadedArea, boolean entityOverlayAuthorized) {
    }

    record PlayerEntity(String username, double x, double y, int z, boolean local) {
    }

    record ZombieEntity(double x, double y, int z) {
    }

    record EntityOverlay(int currentFloor, List<PlayerEntity> players, List<ZombieEntity> zombies) {
        EntityOverlay {
            players = List.copyOf(players);
            zombies = List.copyOf(zombies);
        }
    }

    /**
     * Zombie removal reads all four corners; the point actions read only x1 and y1, and count is
     * checked only for placing a horde.
     */
    record MapActionRequest(String action, int x1, int y1, int x2, int y2, int floor, int count) {
    }

    /**
     * effectiveFloor can differ from the floor requested; for example, a teleport to an unloaded
     * square reports floor 0.
     */
    record MapActionValidation(boolean valid, String reason, boolean loaded, boolean floorLocked,
            int effectiveFloor, int x1, int y1, int x2, int y2) {
    }

    record MapActionResult(String action, boolean success, String reason, int effectiveFloor, int requested) {
    }
}

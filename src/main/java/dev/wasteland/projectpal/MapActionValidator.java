/*
 * Checks a map action against the world before it runs and returns a validation record. The record
 * gives the outcome, a reason code, whether the target is loaded, whether the floor was forced,
 * and the corners checked. The action name selects one of three checks. Teleport and horde
 * placement look at one point, and zombie removal looks at a rectangle with normalized corners.
 * Every world query goes through WorldView, so the rules can be tested without a live game.
 */
package dev.wasteland.projectpal;

final class MapActionValidator {
    /**
     * Inclusive tiles per side: x from 0 to 24 spans 25 and passes, while 0 to 25 spans 26 and is
     * rejected.
     */
    static final int MAX_REMOVE_SPAN = 25;

    interface WorldView {
        boolean validMapSquare(int x, int y);

        boolean loaded(int x, int y);

        boolean squareExists(int x, int y, int floor);

        int minFloor();

        int maxFloor();
    }

    private MapActionValidator() {
    }

    /**
     * Corners are normalized so that zombie removal accepts its corners in either order; the point
     * actions use only x1 and y1 as given.
     */
    static ProjectPalModels.MapActionValidation validate(ProjectPalModels.MapActionRequest request, WorldView world) {
        int x1 = Math.min(request.x1(), request.x2());
        int y1 = Math.min(request.y1(), request.y2());
        int x2 = Math.max(request.x1(), request.x2());
        int y2 = Math.max(request.y1(), request.y2());
        return switch (request.action()) {
            case "teleport" -> teleport(request, world);
            case "place-horde" -> point(request, world, true);
            case "remove-zombies" -> rectangle(request, world, x1, y1, x2, y2);
            default -> invalid("unknown-action", false, false, request.floor(), x1, y1, x2, y2);
        };
    }

    private static ProjectPalModels.MapActionValidation teleport(ProjectPalModels.MapActionRequest request, WorldView world) {
        int x = request.x1();
        int y = request.y1();
        if (!world.validMapSquare(x, y)) {
            // A rejected chunk is still reported with floor 0 and floorLocked true, as for
            // unloaded targets.
            return invalid("invalid-map-chunk", false, true, 0, x, y, x, y);
        }
        boolean loaded = world.loaded(x, y);
        // Unloaded targets are accepted with the floor locked to ground level.
        if (!loaded) {
            // Unloaded targets skip the floor and tile checks entirely.
            return valid(false, true, 0, x, y, x, y);
        }
        if (!floorInRange(request.floor(), world)) {
            return invalid("invalid-floor", true, false, request.floor(), x, y, x, y);
        }
        if (!world.squareExists(x, y, request.floor())) {
            return invalid("tile-unavailable", true, false, request.floor(), x, y, x, y);
        }
        return valid(true, false, request.floor(), x, y, x, y);
    }

    private static ProjectPalModels.MapActionValidation point(ProjectPalModels.MapActionRequest request, WorldView world, boolean requireCount) {
        int x = request.x1();
        int y = request.y1();
        // Count must be 1 to 50 and is checked before the load state, though the reported loaded
        // flag still reflects the real world state.
        if (requireCount && (request.count() < 1 || request.count() > 50)) {
            return invalid("invalid-count", world.loaded(x, y), false, request.floor(), x, y, x, y);
        }
        if (!world.loaded(x, y)) {
            return invalid("outside-loaded-area", false, false, request.floor(), x, y, x, y);
        }
        if (!floorInRange(request.floor(), world)) {
            return invalid("invalid-floor", true, false, request.floor(), x, y, x, y);
        }
        if (!world.squareExists(x, y, request.floor())) {
            return invalid("tile-unavailable", true, false, request.floor(), x, y, x, y);
        }
        return valid(true, false, request.floor(), x, y, x, y);
    }

    private static ProjectPalModels.MapActionValidation rectangle(ProjectPalModels.MapActionRequest request, WorldView world,
            int x1, int y1, int x2, int y2) {
        // Widening to long avoids overflow: with x1 at Integer.MIN_VALUE and x2 at
        // Integer.MAX_VALUE, int arithmetic would wrap to a small value and pass.
        if ((long) x2 - x1 + 1L > MAX_REMOVE_SPAN || (long) y2 - y1 + 1L > MAX_REMOVE_SPAN) {
            return invalid("area-too-large", false, false, request.floor(), x1, y1, x2, y2);
        }
        // Only the two corners are tested for being loaded, not every tile between them.
        if (!world.loaded(x1, y1) || !world.loaded(x2, y2)) {
            return invalid("outside-loaded-area", false, false, request.floor(), x1, y1, x2, y2);
        }
        if (!floorInRange(request.floor(), world)) {
            return invalid("invalid-floor", true, false, request.floor(), x1, y1, x2, y2);
        }
        // Unlike the point checks, rectangles are not tested with squareExists.
        return valid(true, false, request.floor(), x1, y1, x2, y2);
    }

    /**
     * Both floor bounds are inclusive.
     */
    private static boolean floorInRange(int floor, WorldView world) {
        return floor >= world.minFloor() && floor <= world.maxFloor();
    }

    private static ProjectPalModels.MapActionValidation valid(boolean loaded, boolean floorLocked,
            int floor, int x1, int y1, int x2, int y2) {
        return new ProjectPalModels.MapActionValidation(true, "ok", loaded, floorLocked, floor, x1, y1, x2, y2);
    }

    private static ProjectPalModels.MapActionValidation invalid(String reason, boolean loaded,
            boolean floorLocked, int floor, int x1, int y1, int x2, int y2) {
        return new ProjectPalModels.MapActionValidation(false, reason, loaded, floorLocked, floor, x1, y1, x2, y2);
    }
}

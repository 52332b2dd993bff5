/*
 * Pins down MapActionValidator.validate, which takes a MapActionRequest and a WorldView and
 * returns a MapActionValidation. The result holds validity, a reason, the loaded and floor-locked
 * flags, the floor in effect and the four corners. WORLD is a fixed stub, so each expected result
 * can be traced by hand. Expected values are built with valid and invalid, which take the flags
 * and floor first and then x1, y1, x2, y2, while a request lists the corners first and then floor
 * and count. The tests cover unknown actions, teleport, horde placement and zombie removal over a
 * rectangle.
 */
package dev.wasteland.projectpal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.wasteland.projectpal.ProjectPalModels.MapActionRequest;
import dev.wasteland.projectpal.ProjectPalModels.MapActionValidation;

import org.junit.jupiter.api.Test;

class MapActionRulesTest {
    /**
     * Valid map squares have x, y >= 0; 0..99 on both axes are loaded; floors run from 0 to 7; every
     * square exists on floor 0, and 10,10 also on floor 2.
     */
    private static final MapActionValidator.WorldView WORLD = new MapActionValidator.WorldView() {
        @Override
        public boolean validMapSquare(int x, int y) {
            return x >= 0 && y >= 0;
        }

        @Override
        public boolean loaded(int x, int y) {
            return x >= 0 && y >= 0 && x < 100 && y < 100;
        }

        @Override
        public boolean squareExists(int x, int y, int floor) {
            return floor == 0 || floor == 2 && x == 10 && y == 10;
        }

        @Override
        public int minFloor() {
            return 0;
        }

        @Override
        public int maxFloor() {
            return 7;
        }
    };

    private static MapActionValidation validate(String action, int x1, int y1, int x2, int y2, int floor, int count) {
        return MapActionValidator.validate(new MapActionRequest(action, x1, y1, x2, y2, floor, count), WORLD);
    }

    private static MapActionValidation valid(boolean loaded, boolean floorLocked, int floor, int x1, int y1, int x2, int y2) {
        return new MapActionValidation(true, "ok", loaded, floorLocked, floor, x1, y1, x2, y2);
    }

    private static MapActionValidation invalid(String reason, boolean loaded, boolean floorLocked, int floor,
            int x1, int y1, int x2, int y2) {
        return new MapActionValidation(false, reason, loaded, floorLocked, floor, x1, y1, x2, y2);
    }

    @Test
    void unknownActionReportsNormalisedCorners() {
        // Corners come back sorted even when the action is rejected, so 5,9 and 2,4 are reported
        // as 2,4 to 5,9.
        assertEquals(invalid("unknown-action", false, false, 3, 2, 4, 5, 9), validate("fly", 5, 9, 2, 4, 3, 0));
    }

    @Test
    void teleportChecksSquareLoadingFloorAndTile() {
        // Teleport uses only the first corner. x = -1 fails the square check before anything else,
        // and the result reports floor 0 with floorLocked set rather than the requested 3, with
        // the first corner copied into the second.
        assertEquals(invalid("invalid-map-chunk", false, true, 0, -1, 5, -1, 5), validate("teleport", -1, 5, 40, 40, 3, 0));
        // Unloaded targets are accepted on floor 0 whatever floor was asked for.
        assertEquals(valid(false, true, 0, 500, 600, 500, 600), validate("teleport", 500, 600, 0, 0, 9, 0));
        // Once a square is loaded, floors outside 0..7 are rejected. Floor 2 exists only at 10,10,
        // so 20,20 on floor 2 gives tile-unavailable.
        assertEquals(invalid("invalid-floor", true, false, 8, 20, 20, 20, 20), validate("teleport", 20, 20, 20, 20, 8, 0));
        assertEquals(invalid("invalid-floor", true, false, -1, 20, 20, 20, 20), validate("teleport", 20, 20, 20, 20, -1, 0));
        assertEquals(invalid("tile-unavailable", true, false, 2, 20, 20, 20, 20), validate("teleport", 20, 20, 20, 20, 2, 0));
        assertEquals(valid(true, false, 2, 10, 10, 10, 10), validate("teleport", 10, 10, 0, 0, 2, 0));
    }

    @Test
    void placeHordeChecksCountBeforeLoading() {
        // Counts of 0 and 51 are rejected and 50 is accepted. The count is checked before loading:
        // 200,20 lies outside the loaded area yet reports invalid-count, and reports
        // outside-loaded-area only once the count is 1. The loaded flag is still filled in on a
        // count failure.
        assertEquals(invalid("invalid-count", true, false, 0, 20, 20, 20, 20), validate("place-horde", 20, 20, 20, 20, 0, 0));
        assertEquals(invalid("invalid-count", false, false, 0, 200, 20, 200, 20), validate("place-horde", 200, 20, 0, 0, 0, 51));
        assertEquals(invalid("outside-loaded-area", false, false, 0, 200, 20, 200, 20), validate("place-horde", 200, 20, 0, 0, 0, 1));
        // Horde placement also ignores the second corner: in the last case 90,90 is replaced by
        // 20,20.
        assertEquals(invalid("invalid-floor", true, false, 8, 20, 20, 20, 20), validate("place-horde", 20, 20, 0, 0, 8, 50));
        assertEquals(invalid("tile-unavailable", true, false, 2, 20, 20, 20, 20), validate("place-horde", 20, 20, 0, 0, 2, 1));
        assertEquals(valid(true, false, 0, 20, 20, 20, 20), validate("place-horde", 20, 20, 90, 90, 0, 50));
    }

    @Test
    void removeZombiesLimitsTheSpanAndChecksBothCorners() {
        // A span of 39 - 15 = 24 on each axis passes. A span of 25 on either axis fails, and it
        // fails with loaded false even though 15..40 lies inside the loaded 0..99, so the span is
        // checked before loading.
        assertEquals(valid(true, false, 0, 15, 15, 39, 39), validate("remove-zombies", 39, 39, 15, 15, 0, 0));
        assertEquals(invalid("area-too-large", false, false, 0, 15, 15, 40, 39), validate("remove-zombies", 40, 15, 15, 39, 0, 0));
        assertEquals(invalid("area-too-large", false, false, 0, 15, 15, 39, 40), validate("remove-zombies", 15, 40, 39, 15, 0, 0));
        // MAX_VALUE - MIN_VALUE does not fit in an int, yet the span is still judged too large
        // rather than wrapping to a small value.
        assertEquals(invalid("area-too-large", false, false, 0, Integer.MIN_VALUE, 0, Integer.MAX_VALUE, 0),
                validate("remove-zombies", Integer.MAX_VALUE, 0, Integer.MIN_VALUE, 0, 0, 0));
        // Every corner must be loaded: x = 110 lies past 99 and x = -5 lies below 0.
        assertEquals(invalid("outside-loaded-area", false, false, 0, 90, 90, 110, 95), validate("remove-zombies", 110, 95, 90, 90, 0, 0));
        assertEquals(invalid("outside-loaded-area", false, false, 0, -5, 10, 10, 20), validate("remove-zombies", -5, 10, 10, 20, 0, 0));
        assertEquals(invalid("invalid-floor", true, false, 8, 15, 15, 20, 20), validate("remove-zombies", 15, 15, 20, 20, 8, 0));
        // Rectangles skip the per-square check, so floor 2 passes although 15,15 has no square there.
        assertEquals(valid(true, false, 2, 15, 15, 20, 20), validate("remove-zombies", 20, 20, 15, 15, 2, 0));
    }
}

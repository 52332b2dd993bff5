/*
 * Declares the fixed list of staff actions, pairing each id with its UI panel, kind, required role
 * capability and, for cheat toggles, the Toggle it flips. find scans the list in order and returns
 * the first definition whose id matches.
 */
package dev.wasteland.projectpal;

import java.util.List;

import zombie.characters.Capability;

final class StaffActionCatalog {
    /**
     * Each constant needs a case in both PzStaffActions.value and PzStaffActions.set to have any
     * effect.
     */
    enum Toggle {
        GOD_MODE, INVISIBILITY, FAST_MOVE, SEE_PLAYERS, NOCLIP, INSTANT_ACTIONS,
        UNLIMITED_CARRY, UNLIMITED_ENDURANCE, UNLIMITED_AMMO,
        BUILD_CHEAT, FARMING_CHEAT, HEALTH_CHEAT, MECHANICS_CHEAT,
        ALWAYS_DAY, ZOMBIES_DONT_ATTACK
    }

    /**
     * toggle is null for the four non-toggle actions, which PzStaffActions treats as not
     * toggleable.
     */
    record Definition(String id, String panel, String kind, Capability capability, Toggle toggle) {}

    /**
     * List order is the order snapshot reports controls in; ManipulateZombie gates both
     * zombies-dont-attack and remove-zombies.
     */
    private static final List<Definition> DEFINITIONS = List.of(
        toggle("god-mode", Capability.ToggleGodModHimself, Toggle.GOD_MODE),
        toggle("invisibility", Capability.ToggleInvisibleHimself, Toggle.INVISIBILITY),
        toggle("fast-move", Capability.UseFastMoveCheat, Toggle.FAST_MOVE),
        toggle("see-players", Capability.CanSeeAll, Toggle.SEE_PLAYERS),
        toggle("noclip", Capability.ToggleNoclipHimself, Toggle.NOCLIP),
        toggle("instant-actions", Capability.UseTimedActionInstantCheat, Toggle.INSTANT_ACTIONS),
        toggle("unlimited-carry", Capability.ToggleUnlimitedCarry, Toggle.UNLIMITED_CARRY),
        toggle("unlimited-endurance", Capability.ToggleUnlimitedEndurance, Toggle.UNLIMITED_ENDURANCE),
        toggle("unlimited-ammo", Capability.ToggleUnlimitedAmmo, Toggle.UNLIMITED_AMMO),
        toggle("build-cheat", Capability.UseBuildCheat, Toggle.BUILD_CHEAT),
        toggle("farming-cheat", Capability.UseFarmingCheat, Toggle.FARMING_CHEAT),
        toggle("health-cheat", Capability.UseHealthCheat, Toggle.HEALTH_CHEAT),
        toggle("mechanics-cheat", Capability.UseMechanicsCheat, Toggle.MECHANICS_CHEAT),
        toggle("always-day", Capability.ClimateManager, Toggle.ALWAYS_DAY),
        toggle("zombies-dont-attack", Capability.ManipulateZombie, Toggle.ZOMBIES_DONT_ATTACK),
        new Definition("place-horde", "zombies", "map-point", Capability.CreateHorde, null),
        new Definition("remove-zombies", "zombies", "map-rectangle", Capability.ManipulateZombie, null),
        new Definition("open-item-picker", "items", "action", Capability.AddItem, null),
        new Definition("teleport", "map", "map-point", Capability.TeleportToCoordinates, null)
    );

    private StaffActionCatalog() {
    }

    static List<Definition> definitions() {
        return DEFINITIONS;
    }

    /**
     * A null or unmatched id returns null, since equals never matches null.
     */
    static Definition find(String id) {
        for (Definition definition : DEFINITIONS) {
            if (definition.id().equals(id)) return definition;
        }
        return null;
    }

    /**
     * Every toggle sits on the cheats panel with kind toggle.
     */
    private static Definition toggle(String id, Capability capability, Toggle toggle) {
        return new Definition(id, "cheats", "toggle", capability, toggle);
    }
}

/*
 * Applies staff cheat toggles and the item-picker action to an IsoPlayer, each allowed only when
 * the player's role holds the capability its StaffActionCatalog definition names. snapshot reports
 * the allowed controls. setToggle updates any mirrored Lua UI flag, then the player field, then
 * sends the player's extra info through PzLuaAccess, and restores the earlier state if any step
 * throws. Every outcome comes back as a StaffActionResult with a reason code and, where known, the
 * active state.
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.ModuleLogger;

import java.util.ArrayList;

import zombie.characters.IsoPlayer;

final class PzStaffActions {
    private final ModuleLogger logger;
    private final PzLuaAccess lua;

    PzStaffActions(ModuleLogger logger, PzLuaAccess lua) {
        this.logger = logger;
        this.lua = lua;
    }

    /**
     * A definition whose capability the role lacks produces no control; active is the live flag
     * for toggles and null for other kinds.
     */
    ProjectPalModels.StaffSnapshot snapshot(IsoPlayer player) {
        ArrayList<ProjectPalModels.StaffControl> controls = new ArrayList<>();
        for (StaffActionCatalog.Definition definition : StaffActionCatalog.definitions()) {
            if (!authorized(player, definition)) continue;
            Boolean active = definition.toggle() == null ? null : value(player, definition.toggle());
            controls.add(new ProjectPalModels.StaffControl(definition.id(), definition.panel(),
                definition.kind(), active));
        }
        return new ProjectPalModels.StaffSnapshot(controls);
    }

    /**
     * An unknown id or a non-toggle id gives unknown-action, and a missing capability gives
     * unauthorized, both with a null active state.
     */
    ProjectPalModels.StaffActionResult setToggle(IsoPlayer player, String id, boolean enabled) {
        StaffActionCatalog.Definition definition = StaffActionCatalog.find(id);
        if (definition == null || definition.toggle() == null) return failure(id, "unknown-action", null);
        if (!authorized(player, definition)) return failure(id, "unauthorized", null);
        // Captured before any change so the catch block can restore it.
        boolean previous = value(player, definition.toggle());
        try {
            // The Lua flag is written before the player field, so a throw here leaves the field
            // untouched; any later throw, including from the extra-info send, still triggers the
            // rollback.
            synchronizeLuaFlag(definition.toggle(), enabled);
            set(player, definition.toggle(), enabled);
            lua.sendPlayerExtraInfo(player);
            // The reported state is read back from the player, not taken from enabled.
            boolean active = value(player, definition.toggle());
            logger.info("project-pal.staff-toggle", "action=%s value=%s player=%s", id, active, player.getUsername());
            return new ProjectPalModels.StaffActionResult(id, true, "ok", active);
        } catch (Throwable error) {
            // Roll back to the state before the attempt.
            set(player, definition.toggle(), previous);
            // The Lua rollback has its own catch so its failure cannot replace the original error
            // in the log or the failure result.
            try {
                synchronizeLuaFlag(definition.toggle(), previous);
            } catch (Throwable ignored) {}
            logger.error("project-pal.staff-toggle-failed", error, "action=%s player=%s", id, player.getUsername());
            // The failure result reports the restored previous state.
            return failure(id, "action-failed", previous);
        }
    }

    ProjectPalModels.StaffActionResult invoke(IsoPlayer player, String id) {
        StaffActionCatalog.Definition definition = StaffActionCatalog.find(id);
        // Only open-item-picker can be invoked here; other known ids, such as the map actions,
        // return unknown-action.
        if (definition == null || !"open-item-picker".equals(id)) return failure(id, "unknown-action", null);
        if (!authorized(player, definition)) return failure(id, "unauthorized", null);
        try {
            lua.openItemPicker();
            logger.info("project-pal.staff-action", "action=%s player=%s", id, player.getUsername());
            return new ProjectPalModels.StaffActionResult(id, true, "ok", null);
        } catch (Throwable error) {
            logger.error("project-pal.staff-action-failed", error, "action=%s player=%s", id, player.getUsername());
            return failure(id, "action-failed", null);
        }
    }

    /**
     * An unknown id is never authorized.
     */
    static boolean authorized(IsoPlayer player, String id) {
        StaffActionCatalog.Definition definition = StaffActionCatalog.find(id);
        return definition != null && authorized(player, definition);
    }

    private static boolean authorized(IsoPlayer player, StaffActionCatalog.Definition definition) {
        // A player without a role has no capabilities.
        return player.getRole() != null && player.getRole().hasCapability(definition.capability());
    }

    /**
     * This switch expression must cover every Toggle constant, so a new constant will not compile
     * until added here; set uses a switch statement without that check, so it needs the case added
     * by hand.
     */
    private static boolean value(IsoPlayer player, StaffActionCatalog.Toggle toggle) {
        return switch (toggle) {
            case GOD_MODE -> player.isGodMod();
            case INVISIBILITY -> player.isInvisible();
            case FAST_MOVE -> player.isFastMoveCheat();
            case SEE_PLAYERS -> player.canSeeAll();
            case NOCLIP -> player.isNoClip();
            case INSTANT_ACTIONS -> player.isTimedActionInstantCheat();
            case UNLIMITED_CARRY -> player.isUnlimitedCarry();
            case UNLIMITED_ENDURANCE -> player.isUnlimitedEndurance();
            case UNLIMITED_AMMO -> player.isUnlimitedAmmo();
            case BUILD_CHEAT -> player.isBuildCheat();
            case FARMING_CHEAT -> player.isFarmingCheat();
            case HEALTH_CHEAT -> player.isHealthCheat();
            case MECHANICS_CHEAT -> player.isMechanicsCheat();
            case ALWAYS_DAY -> player.isAlwaysDayCheat();
            case ZOMBIES_DONT_ATTACK -> player.isZombiesDontAttack();
        };
    }

    private static void set(IsoPlayer player, StaffActionCatalog.Toggle toggle, boolean enabled) {
        switch (toggle) {
            case GOD_MODE -> player.setGodMod(enabled);
            case INVISIBILITY -> player.setInvisible(enabled);
            case FAST_MOVE -> player.setFastMoveCheat(enabled);
            case SEE_PLAYERS -> player.setCanSeeAll(enabled);
            case NOCLIP -> player.setNoClip(enabled);
            case INSTANT_ACTIONS -> player.setTimedActionInstantCheat(enabled);
            case UNLIMITED_CARRY -> player.setUnlimitedCarry(enabled);
            case UNLIMITED_ENDURANCE -> player.setUnlimitedEndurance(enabled);
            case UNLIMITED_AMMO -> player.setUnlimitedAmmo(enabled);
            case BUILD_CHEAT -> player.setBuildCheat(enabled);
            case FARMING_CHEAT -> player.setFarmingCheat(enabled);
            case HEALTH_CHEAT -> player.setHealthCheat(enabled);
            case MECHANICS_CHEAT -> player.setMechanicsCheat(enabled);
            case ALWAYS_DAY -> player.setAlwaysDayCheat(enabled);
            case ZOMBIES_DONT_ATTACK -> player.setZombiesDontAttack(enabled);
        }
    }

    // Some cheats are also mirrored by a flag on a Lua UI class.
    private void synchronizeLuaFlag(StaffActionCatalog.Toggle toggle, boolean enabled) throws Throwable {
        // Each case names a Lua file path and class; toggles without a case have no mirrored flag.
        switch (toggle) {
            case FAST_MOVE -> lua.setCheatFlag("DebugUIs/ISFastTeleportMove", "ISFastTeleportMove", enabled);
            case BUILD_CHEAT -> lua.setCheatFlag("BuildingObjects/ISUI/ISBuildMenu", "ISBuildMenu", enabled);
            case FARMING_CHEAT -> lua.setCheatFlag("Farming/ISUI/ISFarmingMenu", "ISFarmingMenu", enabled);
            case HEALTH_CHEAT -> lua.setCheatFlag("XpSystem/ISUI/ISHealthPanel", "ISHealthPanel", enabled);
            case MECHANICS_CHEAT -> lua.setCheatFlag("Vehicles/ISUI/ISVehicleMechanics", "ISVehicleMechanics", enabled);
            default -> {}
        }
    }

    /**
     * active is null unless the previous toggle state is known.
     */
    private static ProjectPalModels.StaffActionResult failure(String id, String reason, Boolean active) {
        return new ProjectPalModels.StaffActionResult(id, false, reason, active);
    }
}

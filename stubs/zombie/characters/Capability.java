// Stand-in for the game's staff capabilities that a role may hold.
package zombie.characters;

public enum Capability {
    ToggleGodModHimself, ToggleInvisibleHimself, UseFastMoveCheat, CanSeeAll, ToggleNoclipHimself,
    UseTimedActionInstantCheat, ToggleUnlimitedCarry, ToggleUnlimitedEndurance, ToggleUnlimitedAmmo,
    UseBuildCheat, UseFarmingCheat, UseHealthCheat, UseMechanicsCheat, ClimateManager, ManipulateZombie,
    CreateHorde, AddItem, TeleportToCoordinates
}

// Stand-in for the game's player: plain state that the host sets, read back by the least rule
// each member's name implies.
package zombie.characters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zombie.characters.BodyDamage.Body;
import zombie.characters.Moodles.PlayerMoodles;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

public class IsoPlayer {
    public static IsoPlayer[] players = new IsoPlayer[4];

    public float x;
    public float y;
    public float z;
    public String username = "";
    public int playerNum;
    public final PlayerDescriptor descriptor = new PlayerDescriptor();
    public final CharacterTraits traits = new CharacterTraits();
    public final PlayerMoodles moodles = new PlayerMoodles();
    public final Nutrition nutrition = new Nutrition();
    public final Stats stats = new Stats();
    public final Body body = new Body();
    public final ItemContainer inventory = new ItemContainer("inventory", 50, null);
    public final ArrayList<InventoryItem> wornItems = new ArrayList<>();
    public final ArrayList<InventoryItem> attachedItems = new ArrayList<>();
    public InventoryItem primaryHand;
    public InventoryItem secondaryHand;
    public int maxWeight = 15;
    public double hoursSurvived;
    public int zombieKills;
    public boolean dead;
    public boolean asleep;
    public boolean draggingCorpse;
    public BaseVehicle vehicle;
    public Role role;
    public final Set<String> knownRecipes = new HashSet<>();
    public boolean canSeeAll;
    public boolean godMod;
    public boolean invisible;
    public boolean fastMoveCheat;
    public boolean noClip;
    public boolean timedActionInstantCheat;
    public boolean unlimitedCarry;
    public boolean unlimitedEndurance;
    public boolean unlimitedAmmo;
    public boolean buildCheat;
    public boolean farmingCheat;
    public boolean healthCheat;
    public boolean mechanicsCheat;
    public boolean alwaysDayCheat;
    public boolean zombiesDontAttack;

    public static IsoPlayer getPlayer(int index) {
        return players[index];
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public PlayerDescriptor getDescriptor() {
        return descriptor;
    }

    public CharacterTraits getCharacterTraits() {
        return traits;
    }

    public PlayerMoodles getMoodles() {
        return moodles;
    }

    public Nutrition getNutrition() {
        return nutrition;
    }

    public Stats getStats() {
        return stats;
    }

    public Body getBodyDamage() {
        return body;
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    public double getInventoryWeight() {
        return inventory.getContentsWeight();
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public double getHoursSurvived() {
        return hoursSurvived;
    }

    public int getZombieKills() {
        return zombieKills;
    }

    /** Held in a hand or worn. */
    public boolean isEquipped(InventoryItem item) {
        return item == primaryHand || item == secondaryHand || wornItems.contains(item);
    }

    public boolean isEquippedClothing(InventoryItem item) {
        return wornItems.contains(item);
    }

    public boolean isPrimaryHandItem(InventoryItem item) {
        return item == primaryHand;
    }

    public boolean isItemInBothHands(InventoryItem item) {
        return item == primaryHand && item == secondaryHand;
    }

    public ArrayList<InventoryItem> getAttachedItems() {
        return attachedItems;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isAsleep() {
        return asleep;
    }

    public boolean isDraggingCorpse() {
        return draggingCorpse;
    }

    /** The square under the player in the world's cell, or null where none is loaded. */
    public IsoGridSquare getCurrentSquare() {
        IsoCell cell = getCell();
        return cell == null ? null : cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public IsoCell getCell() {
        return IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
    }

    public BaseVehicle getVehicle() {
        return vehicle;
    }

    public int getPlayerNum() {
        return playerNum;
    }

    public int getIndex() {
        return playerNum;
    }

    public String getUsername() {
        return username;
    }

    /** Moves to the centre of the target square. */
    public void teleportTo(int x, int y, int z) {
        this.x = x + 0.5f;
        this.y = y + 0.5f;
        this.z = z;
    }

    public Role getRole() {
        return role;
    }

    public boolean isGodMod() {
        return godMod;
    }

    public void setGodMod(boolean value) {
        godMod = value;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean value) {
        invisible = value;
    }

    public boolean isFastMoveCheat() {
        return fastMoveCheat;
    }

    public void setFastMoveCheat(boolean value) {
        fastMoveCheat = value;
    }

    public boolean isNoClip() {
        return noClip;
    }

    public void setNoClip(boolean value) {
        noClip = value;
    }

    public boolean isTimedActionInstantCheat() {
        return timedActionInstantCheat;
    }

    public void setTimedActionInstantCheat(boolean value) {
        timedActionInstantCheat = value;
    }

    public boolean isUnlimitedCarry() {
        return unlimitedCarry;
    }

    public void setUnlimitedCarry(boolean value) {
        unlimitedCarry = value;
    }

    public boolean isUnlimitedEndurance() {
        return unlimitedEndurance;
    }

    public void setUnlimitedEndurance(boolean value) {
        unlimitedEndurance = value;
    }

    public boolean isUnlimitedAmmo() {
        return unlimitedAmmo;
    }

    public void setUnlimitedAmmo(boolean value) {
        unlimitedAmmo = value;
    }

    public boolean isBuildCheat() {
        return buildCheat;
    }

    public void setBuildCheat(boolean value) {
        buildCheat = value;
    }

    public boolean isFarmingCheat() {
        return farmingCheat;
    }

    public void setFarmingCheat(boolean value) {
        farmingCheat = value;
    }

    public boolean isHealthCheat() {
        return healthCheat;
    }

    public void setHealthCheat(boolean value) {
        healthCheat = value;
    }

    public boolean isMechanicsCheat() {
        return mechanicsCheat;
    }

    public void setMechanicsCheat(boolean value) {
        mechanicsCheat = value;
    }

    public boolean isAlwaysDayCheat() {
        return alwaysDayCheat;
    }

    public void setAlwaysDayCheat(boolean value) {
        alwaysDayCheat = value;
    }

    public boolean isZombiesDontAttack() {
        return zombiesDontAttack;
    }

    public void setZombiesDontAttack(boolean value) {
        zombiesDontAttack = value;
    }

    public boolean canSeeAll() {
        return canSeeAll;
    }

    public void setCanSeeAll(boolean value) {
        canSeeAll = value;
    }
}

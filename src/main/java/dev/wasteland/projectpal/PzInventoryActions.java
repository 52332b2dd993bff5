/*
 * Lists which quick actions apply to an item in the player's inventory and carries them out. The
 * work is handed to the game's Lua context actions or, for native menu options, to
 * `PzInventoryMenu`. Items and bags are named by the strings `id` builds. A `Lookup` walks the
 * main inventory and nested bags, within depth and item limits, to turn a request's item, source
 * and destination ids back into live objects. `invoke` resolves the item again and recomputes its
 * options before acting, so a request made against an older inventory state fails with a reason
 * string. Failures inside the Lua calls are logged and reported as "action-failed".
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.ModuleLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zombie.characters.BodyDamage.BodyPart;
import zombie.characters.BodyDamage.BodyPartType;
import zombie.characters.CharacterStat;
import zombie.characters.IsoPlayer;
import zombie.entity.components.fluids.Fluid;
import zombie.entity.components.fluids.FluidCategory;
import zombie.entity.components.fluids.FluidContainer;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.DrainableComboItem;
import zombie.inventory.types.Food;
import zombie.inventory.types.HandWeapon;
import zombie.inventory.types.InventoryContainer;
import zombie.scripting.objects.ItemTag;
import zombie.scripting.objects.MoodleType;

final class PzInventoryActions {
    private final ModuleLogger logger;
    private final PzLuaAccess lua;
    /**
     * Handles the game's own context-menu options, separate from the fixed action set that options
     * builds.
     */
    private final PzInventoryMenu menu = new PzInventoryMenu();

    PzInventoryActions(ModuleLogger logger, PzLuaAccess lua) { this.logger = logger; this.lua = lua; }

    /**
     * Full type plus per-item ID, e.g. type Base.Axe with ID 42 gives "Base.Axe:42". Bag ids of
     * this same form name containers in requests.
     */
    static String id(InventoryItem item) {
        return item.getFullType() + ":" + item.getID();
    }


    /**
     * The list follows the order of the checks below. "unequip" and "wear" exclude each other, as
     * do "smoke" and "take". Every item except a human corpse can be moved.
     */
    static List<String> options(IsoPlayer player, InventoryItem item) {
        var actions = new ArrayList<String>();
        if (player.isEquipped(item)) actions.add("unequip");
        else if (canWear(item)) actions.add("wear");
        if (canEquip(player, item)) actions.add("equip");
        if (plainFood(item)) actions.add("eat");
        if (drinkFraction(player, item) > 0) actions.add("drink");
        if (smokable(item)) actions.add("smoke");
        else if (consumable(item)) actions.add("take");
        if (!item.isHumanCorpse()) actions.add("move");
        return actions;
    }

    private static boolean canWear(InventoryItem item) {
        // Wearable when unbroken, when it has a body location or equip slot, and when it is
        // clothing, a container item or tagged wearable.
        return !item.isBroken() && (item.getBodyLocation() != null || item.canBeEquipped() != null)
                && (item.IsClothing() || item instanceof InventoryContainer || item.hasTag(ItemTag.WEARABLE));
    }

    private static boolean consumable(InventoryItem item) {
        // A consumable drainable needs uses left, so an emptied one offers no take action.
        return item instanceof DrainableComboItem && item.hasTag(ItemTag.CONSUMABLE) && item.getCurrentUsesFloat() > 0;
    }

    private static boolean smokable(InventoryItem item) {
        // A smokable item either qualifies as a consumable, or is edible food that needs no
        // opening recipe.
        return item.hasTag(ItemTag.SMOKABLE) && (consumable(item)
                || item instanceof Food && item.getOpeningRecipe() == null
                && !item.getScriptItem().isCantEat());
    }

    private static double drinkFraction(IsoPlayer player, InventoryItem item) {
        var fluid = item.getFluidContainer();
        // Gives 0, hiding the drink action, for a container that is missing, empty, larger than
        // capacity 3, multi-tile moveable, not emptiable or sealed. Also gives 0 when the
        // food-eaten moodle is at level 3 or more.
        if (fluid == null || fluid.isEmpty() || fluid.isMultiTileMoveable() || fluid.getCapacity() > 3
                || !fluid.canPlayerEmpty() || item.isSealed()
                || player.getMoodles().getMoodleLevel(MoodleType.FOOD_EATEN) >= 3) return 0;
        if (fluid.isWaterSource()) {
            // For water, the fraction is twice the thirst stat divided by the amount held, capped
            // at the whole container. Thirst 0.2 with 0.8 held gives 0.5; with 0.3 held it gives
            // 1.
            return Math.min(1, player.getStats().get(CharacterStat.THIRST) * 2 / fluid.getAmount());
        }
        var primary = fluid.getPrimaryFluid();
        // Any other container gives a fixed quarter when its primary fluid is a beverage, and 0
        // for any other fluid.
        return primary != null && primary.isCategory(FluidCategory.Beverage) ? .25 : 0;
    }

    private static boolean plainFood(InventoryItem item) {
        // Only food that lowers hunger counts as plain food to eat, and only if it needs no
        // opening recipe, custom menu entry or extra held item.
        return item instanceof Food food && food.getHungerChange() < 0 && food.getOpeningRecipe() == null
                && food.getCustomMenuOption() == null && food.getRequireInHandOrInventory() == null
                && food.getScriptItem() != null && !food.getScriptItem().isCantEat();
    }

    private static boolean canEquip(IsoPlayer player, InventoryItem item) {
        // A usable hand weapon qualifies unless it is already held the way it would be equipped:
        // in both hands if two-handed, in the primary hand otherwise.
        return item instanceof HandWeapon && item.getCondition() > 0 && (item.isTwoHandWeapon() ? !player.isItemInBothHands(item) : !player.isPrimaryHandItem(item));
    }

    String invoke(IsoPlayer player, ProjectPalModels.InventoryActionRequest request) {
        if (player.isDead() || player.isAsleep() || player.isDraggingCorpse()) return "player-unavailable";
        var root = player.getInventory();
        var lookup = new Lookup();
        // The walk starts at the main inventory with a null container id and depth 1, so a null
        // source id means the item sits directly in the main inventory.
        lookup.scan(root, null, request, 1);
        var item = lookup.item;
        // Also requires the item's own container reference to be the same object as the container
        // it was listed in.
        if (item == null || !Objects.equals(request.sourceContainerId(), lookup.sourceId) || item.getContainer() != lookup.source) {
            return "item-unavailable";
        }
        // Options are recomputed here, so an action that no longer applies, such as equipping a
        // weapon already in hand, is refused.
        if (!options(player, item).contains(request.action())) return "action-unavailable";
        try {
            return switch (request.action()) {
                // A null destination id means the main inventory. An id that matched no bag leaves
                // destination null, which move reports as invalid-destination.
                case "move" -> move(player, item, lookup.source, request.destinationContainerId() == null ? root : lookup.destination);
                // options does not check the food-eaten moodle for eating, so it is checked here.
                case "eat" -> player.getMoodles().getMoodleLevel(MoodleType.FOOD_EATEN) >= 3
                        ? "action-unavailable" : lua.queueInventoryContextAction(player, item, "eatItem");
                case "equip" -> equip(player, item);
                case "wear" -> lua.queueInventoryContextAction(player, item, "onWearItems");
                case "unequip" -> lua.queueInventoryContextAction(player, item, "onUnEquip");
                // The fraction is computed again at request time, from the current thirst and
                // amount.
                case "drink" -> lua.queueInventoryDrink(player, item, drinkFraction(player, item));
                // Smoke and take first ask Lua whether the consume requirements are met. Food then
                // goes through the eat action and other items through the pills action.
                case "smoke", "take" -> lua.inventoryConsumeRequirements(player, item)
                        ? lua.queueInventoryContextAction(player, item, item instanceof Food ? "eatItem" : "onPillsItems")
                        : "requirements-missing";
                default -> "action-unavailable";
            };
        } catch (Throwable error) {
            logger.error("project-pal.inventory-action-failed", error, "action=%s", request.action());
            return "action-failed";
        }
    }

    /**
     * Returns an empty list when the player cannot act or the item is no longer where the ids say.
     */
    List<PzInventoryMenu.Option> menu(IsoPlayer player, String itemId, String sourceId) {
        if (!canUseMenu(player)) return List.of();
        var item = findMenuItem(player, itemId, sourceId);
        return item == null ? List.of() : menu.read(player, item);
    }

    String choose(IsoPlayer player, String itemId, String sourceId, String optionId) {
        if (!canUseMenu(player)) return "player-unavailable";
        var item = findMenuItem(player, itemId, sourceId);
        if (item == null) return "item-unavailable";
        try {
            // A runtime failure in the native option is logged and returned as action-failed, not
            // propagated.
            return menu.invoke(player, item, optionId);
        } catch (RuntimeException error) {
            logger.error("project-pal.inventory-menu-failed", error, "Native inventory option failed");
            return "action-failed";
        }
    }

    private static boolean canUseMenu(IsoPlayer player) {
        // Same state checks as invoke, except that it requires a world cell to be present.
        return !player.isDead() && !player.isAsleep() && !player.isDraggingCorpse() && player.getCell() != null;
    }

    private static InventoryItem findMenuItem(IsoPlayer player, String itemId, String sourceId) {
        var lookup = new Lookup();
        // Reuses the request lookup with an empty action and no destination; only the item and
        // source ids matter here.
        lookup.scan(player.getInventory(), null, new ProjectPalModels.InventoryActionRequest("", itemId, sourceId, null), 1);
        return lookup.item != null && lookup.item.getContainer() == lookup.source ? lookup.item : null;
    }

    private String move(IsoPlayer player, InventoryItem item, ItemContainer source, ItemContainer destination) throws Throwable {
        // Rejects a missing destination, the same container, or a container inside the moved item,
        // which would nest a bag within itself.
        if (destination == null || destination == source || destination.isInside(item)) return "invalid-destination";
        // The removal and room checks run before anything is queued, so a refused move never
        // reaches Lua.
        if (!source.isRemoveItemAllowed(item) || !destination.hasRoomFor(player, item)) return "transfer-rejected";
        return lua.queueInventoryTransfer(player, item, source, destination);
    }

    private String equip(IsoPlayer player, InventoryItem item) throws Throwable {
        // Any weapon needs a usable right hand; a two-handed one also needs a usable left hand.
        if (!handUsable(player, BodyPartType.Hand_R) || item.isTwoHandWeapon() && !handUsable(player, BodyPartType.Hand_L)) {
            return "action-unavailable";
        }
        return lua.queueInventoryContextAction(player, item, item.isTwoHandWeapon() ? "OnTwoHandsEquip" : "OnPrimaryWeapon");
    }

    private static boolean handUsable(IsoPlayer player, BodyPartType hand) {
        var part = player.getBodyDamage().getBodyPart(hand);
        // A hand is usable when it is not deeply wounded, and is either not fractured or splinted.
        return !part.isDeepWounded() && (part.getFractureTime() <= 0 || part.getSplintFactor() > 0);
    }

    private static final class Lookup {
        /**
         * An identity set, so each container object is walked once even if two bags lead to it.
         */
        private final Set<ItemContainer> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * An item budget shared across the whole walk and counted per item, bags included. Items
         * beyond the limit in walk order cannot be found.
         */
        private int remaining = PzDashboardSource.INVENTORY_MAX_NODES;
        private InventoryItem item; private ItemContainer source; private String sourceId;
        private ItemContainer destination;

        void scan(ItemContainer container, String containerId, ProjectPalModels.InventoryActionRequest request, int depth) {
            // Containers nested deeper than INVENTORY_MAX_DEPTH are ignored; the main inventory
            // counts as depth 1.
            if (container == null || depth > PzDashboardSource.INVENTORY_MAX_DEPTH || !visited.add(container)) return;
            var items = container.getItems();
            for (var index = 0; index < items.size() && remaining > 0; index++) {
                remaining--;
                var candidate = items.get(index);
                var candidateId = id(candidate);
                // A match needs both the item id and the id of the bag holding it. If several
                // items match, the last one walked wins.
                if (request.itemId().equals(candidateId) && Objects.equals(request.sourceContainerId(), containerId)) {
                    item = candidate; source = container; sourceId = containerId;
                }
                if (!(candidate instanceof InventoryContainer bag)) continue;
                // A bag whose id equals the destination id supplies the destination inventory,
                // wherever in the walk it is found.
                if (candidateId.equals(request.destinationContainerId())) destination = bag.getInventory();
                // Recurses into each bag depth-first before the next sibling item, passing the
                // bag's id as the container id for its contents.
                scan(bag.getInventory(), candidateId, request, depth + 1);
            }
        }
    }
}

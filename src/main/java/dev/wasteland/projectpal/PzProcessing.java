/*
 * Finds crafting stations within reach of a player and acts on them. nearby scans tiles around the
 * player for objects with a valid CraftLogic component that Lua lets the player open, sorted by
 * distance and then id. read turns the scan into a Snapshot with a detail view of the selected or
 * nearest station. invoke scans again, finds the station by id, and then queues a start, collect
 * or load through Lua, or opens a fluid transfer. Outcomes are returned as status strings. Slot
 * numbers are positions in Station.slots, whose input-then-output order must match between read
 * and invoke.
 */
package dev.wasteland.projectpal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import zombie.characters.IsoPlayer;
import zombie.entity.components.crafting.CraftLogic;
import zombie.entity.components.crafting.CraftLogicUILogic;
import zombie.entity.components.crafting.CraftMode;
import zombie.entity.components.crafting.CraftUtil;
import zombie.entity.components.crafting.StartMode;
import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.entity.components.resources.Resource;
import zombie.entity.components.resources.ResourceEnergy;
import zombie.entity.components.resources.ResourceFluid;
import zombie.entity.components.resources.ResourceItem;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoObject;
import zombie.scripting.entity.components.crafting.CraftRecipe;

final class PzProcessing {
  private final PzLuaAccess lua;

  PzProcessing(PzLuaAccess lua) {
    this.lua = lua;
  }

  Snapshot read(IsoPlayer player, String selectedId) {
    var stations = nearby(player);
    var choices = stations.stream().map(station -> new Nearby(station.id(), PzCraftStations.name(station.object()), station.object().getXi(), station.object().getYi(), station.occupied(player))).toList();
    if (stations.isEmpty()) return new Snapshot(choices, null);
    // A null or unmatched selectedId falls back to the nearest station.
    var selected = stations.stream().filter(station -> station.id().equals(selectedId)).findFirst().orElse(stations.getFirst());
    return new Snapshot(choices, detail(player, selected));
  }

  String invoke(IsoPlayer player, Request request) {
    // Stations are rescanned rather than taken from an earlier snapshot, so a station out of reach
    // returns "station-unavailable".
    var station = nearby(player).stream().filter(candidate -> candidate.id().equals(request.stationId())).findFirst().orElse(null);
    if (station == null) return "station-unavailable";
    if (station.occupied(player)) return "station-in-use";
    if (lua.hasQueuedStationAction(player)) return "busy";
    var craft = station.craft();
    if ("start".equals(request.action())) {
      var recipe = readyRecipe(player, craft);
      // A start goes ahead only if the recipe that would run now matches the one the client named.
      // A stale view yields "action-unavailable".
      if (recipe == null || !recipe.getScriptObjectFullType().equals(request.itemId())) return "action-unavailable";
      return lua.queueProcessingStart(player, station.object(), craft, recipe);
    }
    var slots = station.slots();
    // request.slot indexes the same list that gave each Slot its id in the detail view.
    if (request.slot() < 0 || request.slot() >= slots.size()) return "slot-unavailable";
    var slot = slots.get(request.slot());
    if (slot.isLocked()) return "action-unavailable";
    // "fluids" on a non-fluid slot falls through to the item checks below and ends as an
    // unavailable result.
    if ("fluids".equals(request.action()) && slot instanceof ResourceFluid fluid) {
      lua.openFluidTransfer(player, fluid);
      return "opened";
    }
    if (!(slot instanceof ResourceItem items)) return "slot-unavailable";
    if ("collect".equals(request.action())) {
      // Items can be collected from input or output item slots, but only if the player's inventory
      // has room.
      if (!craft.getOutputResources().contains(slot) && !craft.getInputResources().contains(slot)) return "slot-unavailable";
      var item = items.getStoredItems().stream().filter(value -> PzInventoryActions.id(value).equals(request.itemId())).findFirst().orElse(null);
      if (item == null) return "item-unavailable";
      if (!player.getInventory().hasRoomFor(player, item)) return "inventory-full";
      return lua.queueProcessingItem(player, station.object(), craft, items, item, false);
    }
    // Loading is allowed only into input slots, using an item from the player's crafting
    // containers.
    if ("load".equals(request.action()) && craft.getInputResources().contains(slot)) {
      var item = accessibleItems(player).stream().filter(value -> PzInventoryActions.id(value).equals(request.itemId())).findFirst().orElse(null);
      if (item == null) return "item-unavailable";
      if (!canLoad(player, craft, items, item)) return "action-unavailable";
      return lua.queueProcessingItem(player, station.object(), craft, items, item, true);
    }
    return "action-unavailable";
  }

  private List<Station> nearby(IsoPlayer player) {
    var origin = player.getCurrentSquare();
    // A dead, sleeping or corpse-dragging player, or one with no current square, sees no stations.
    if (origin == null || player.isDead() || player.isAsleep() || player.isDraggingCorpse()) return List.of();
    var stations = new ArrayList<Station>();
    // Scans a 7x7 block on the player's floor. Squares at distance 3 or more, or unreachable from
    // the origin, are dropped, which trims the corners.
    for (var y = origin.getY() - 3; y <= origin.getY() + 3; y++) {
      for (var x = origin.getX() - 3; x <= origin.getX() + 3; x++) {
        var square = origin.getCell().getGridSquare(x, y, origin.getZ());
        if (square == null || square.DistToProper(player) >= 3 || !origin.canReachTo(square)) continue;
        var objects = square.getObjects();
        for (var index = 0; index < objects.size(); index++) {
          var object = objects.get(index);
          if (object.getEntityScript() == null || object.getSprite() == null) continue;
          // An object with several valid CraftLogic components yields one Station each. The
          // component type in the id keeps them apart.
          for (var componentIndex = 0; componentIndex < object.componentSize(); componentIndex++) {
            if (object.getComponentForIndex(componentIndex) instanceof CraftLogic craft && craft.isValid() && lua.canOpenStation(player, object)) {
              stations.add(new Station(object, craft, square.DistToProper(player)));
            }
          }
        }
      }
    }
    // Ties in distance are broken by id, which keeps the order stable between read and invoke.
    stations.sort(Comparator.comparingDouble(Station::distance).thenComparing(Station::id));
    return stations;
  }

  private Detail detail(IsoPlayer player, Station station) {
    var craft = station.craft();
    // When busy, the detail omits ingredient candidates and the ready recipe, so the client is
    // offered nothing to act on.
    var busy = station.occupied(player) || lua.hasQueuedStationAction(player);
    var ingredients = busy ? List.<InventoryItem>of() : accessibleItems(player);
    var slots = new ArrayList<Slot>();
    for (var resource : station.slots()) {
      var input = craft.getInputResources().contains(resource);
      var output = craft.getOutputResources().contains(resource);
      // A resource in both lists is labelled "input-output".
      var direction = input && output ? "input-output" : input ? "input" : "output";
      // The slot id is its position in the list. Only input slots receive ingredients to choose
      // from.
      slots.add(slot(player, craft, slots.size(), resource, direction, input ? ingredients : List.of()));
    }
    var recipe = busy ? null : readyRecipe(player, craft);
    return new Detail(station.id(), craft.getStartMode().name(), recipe == null ? null : recipe.getScriptObjectFullType(), recipe == null ? null : recipe.getTranslationName(), craft.getActiveCraftCount(), busy, slots, jobs(player, station));
  }

  private Slot slot(IsoPlayer player, CraftLogic craft, int id, Resource resource, String direction, List<InventoryItem> ingredients) {
    double amount = 0;
    double capacity = 0;
    String contents = "";
    List<ItemView> stored = List.of();
    List<ItemView> candidates = List.of();
    if (resource instanceof ResourceItem items) {
      amount = items.getItemAmount();
      capacity = items.getItemCapacity();
      stored = items.getStoredItems().stream().map(PzProcessing::itemView).toList();
      // Candidates are listed only for slots that are neither full nor locked, and at most 160 are
      // listed.
      if (!items.isFull() && !items.isLocked()) {
        candidates = ingredients.stream()
            .filter(item -> canLoad(player, craft, items, item))
            .limit(160)
            .map(PzProcessing::itemView)
            .toList();
      }
    } else if (resource instanceof ResourceFluid fluid) {
      amount = fluid.getFluidAmount();
      capacity = fluid.getFluidCapacity();
      var primary = fluid.getFluidContainer().getPrimaryFluid();
      // A fluid name is shown only when the slot holds some fluid.
      if (primary != null && amount > 0) contents = primary.getDisplayName();
    } else if (resource instanceof ResourceEnergy energy) {
      amount = energy.getEnergyAmount();
      capacity = energy.getEnergyCapacity();
      if (energy.getEnergy() != null) contents = energy.getEnergy().getDisplayName();
    }
    return new Slot(id, direction, resource.getType().name(), amount, capacity, progress(resource.getProgress()), resource.isLocked(), contents, stored, candidates);
  }

  private List<InventoryItem> accessibleItems(IsoPlayer player) {
    // The linked set drops an item reached through two containers while keeping first-seen order.
    // An item must really sit in that container, not be a human corpse, and be allowed to be
    // removed.
    var items = new LinkedHashSet<InventoryItem>();
    for (var container : lua.craftingContainers(player)) {
      for (var item : container.getItems()) {
        if (item.getContainer() != container || item.isHumanCorpse() || !container.isRemoveItemAllowed(item)) continue;
        items.add(item);
      }
    }
    return new ArrayList<>(items);
  }

  private static boolean canLoad(IsoPlayer player, CraftLogic craft, ResourceItem slot, InventoryItem item) {
    if (slot.isLocked() || slot.isFull() || !slot.acceptsItem(item, false)) return false;
    // With item outputs, loading is refused once free output slots do not exceed the items already
    // stored. For example, 2 free slots and 2 stored items refuse the load.
    if (hasItemOutput(craft) && craft.getFreeOutputSlotCount() <= slot.storedSize()) return false;
    // At least one recipe must have an input that accepts the item for this player.
    return craft.getRecipes().stream().anyMatch(recipe -> recipe.getInputs().stream().anyMatch(input -> input.canUseItem(item, player)));
  }

  static boolean hasItemOutput(CraftLogic craft) {
    return craft.getOutputResources().stream().anyMatch(ResourceItem.class::isInstance);
  }

  private static CraftRecipe readyRecipe(IsoPlayer player, CraftLogic craft) {
    // Only a manual station whose start has not already been requested can offer a ready recipe.
    if (craft.getStartMode() != StartMode.Manual || craft.isStartRequested()) return null;
    // The pooled recipe data is released in the finally block, even when the lookup throws.
    var data = CraftRecipeData.Alloc(CraftMode.Automation, true, false, true, false);
    try {
      data.setCharacter(player);
      return CraftUtil.getPossibleRecipe(data, craft.getRecipes(), craft.getInputResources(), craft.getOutputResources());
    } finally {
      CraftRecipeData.Release(data);
    }
  }

  private static List<Job> jobs(IsoPlayer player, Station station) {
    var craft = station.craft();
    // A station that is not running has no jobs.
    if (!craft.isRunning()) return List.of();
    var selected = craft.getCurrentRecipe();
    var jobs = new ArrayList<Job>();
    var display = new CraftLogicUILogic(player, station.object(), craft);
    try {
      var active = display.getItemsInProgress().iterator();
      while (active.advance()) {
        // Entries whose key is not recipe data, or has no recipe, are skipped.
        if (!(active.getKey() instanceof CraftRecipeData data) || data.getRecipe() == null) continue;
        // Null inputs are skipped and repeated names are listed once.
        var ingredients = data.getAllInputItems().stream().filter(Objects::nonNull).map(InventoryItem::getDisplayName).distinct().toList();
        jobs.add(new Job(data.getRecipe().getTranslationName(), progress(craft.getProgress(data)), ingredients));
      }
    } finally {
      // The UI logic may switch the station's recipe; put the original back.
      if (craft.getCurrentRecipe() != selected) display.setRecipe(selected);
    }
    return jobs;
  }

  private static double progress(double value) {
    // NaN and infinite values become 0, and finite values are clamped to [0,1]. For example, 1.3
    // gives 1.
    return Double.isFinite(value) ? Math.clamp(value, 0, 1) : 0;
  }

  private static ItemView itemView(InventoryItem item) {
    return new ItemView(PzInventoryActions.id(item), item.getFullType(), item.getDisplayName());
  }

  private record Station(IsoObject object, CraftLogic craft, float distance) {
    String id() {
      // The id is "x:y:z:netId:componentType", so it changes if the object moves or its net id
      // changes.
      return object.getXi() + ":" + object.getYi() + ":" + object.getZi() + ":" + object.getEntityNetID() + ":" + craft.getComponentType().name();
    }

    boolean occupied(IsoPlayer player) {
      // A station counts as occupied only when a player other than this one is using it.
      return object.getUsingPlayer() != null && !object.isUsingPlayer(player);
    }

    List<Resource> slots() {
      // A resource in both lists appears once, in its input position.
      var slots = new LinkedHashSet<Resource>(craft.getInputResources());
      slots.addAll(craft.getOutputResources());
      return List.copyOf(slots);
    }
  }

  record Snapshot(List<Nearby> stations, Detail selected) {}
  record Nearby(String id, String name, int x, int y, boolean occupied) {}
  record Detail(String id, String mode, String readyRecipe, String readyName, int active, boolean busy, List<Slot> slots, List<Job> jobs) {}
  record Slot(int id, String direction, String kind, double amount, double capacity, double progress, boolean locked, String contents, List<ItemView> items, List<ItemView> candidates) {}
  record ItemView(String id, String fullType, String name) {}
  record Job(String name, double progress, List<String> ingredients) {}
  record Request(String stationId, String action, int slot, String itemId) {}
}

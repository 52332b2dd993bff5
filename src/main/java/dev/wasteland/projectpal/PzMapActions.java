/*
 * Serves a player's map view and runs staff map actions on it. It reports the loaded area and
 * floor range, and builds an overlay of players and live zombies, but only for roles with
 * CanSeeAll. It runs three actions: teleport, horde placement and zombie removal. invoke reruns
 * validate, which checks staff authorization and then hands bounds checks to MapActionValidator
 * against a WorldView built from the current cell, chunk map and meta grid. Horde and removal
 * actions, and teleport on a client, go out as chat commands through the Lua bridge and report
 * "submitted". A local teleport moves the player directly and reports "ok".
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.projectpal.ProjectPalModels.EntityOverlay;
import dev.wasteland.projectpal.ProjectPalModels.LoadedArea;
import dev.wasteland.projectpal.ProjectPalModels.MapActionRequest;
import dev.wasteland.projectpal.ProjectPalModels.MapActionResult;
import dev.wasteland.projectpal.ProjectPalModels.MapActionValidation;
import dev.wasteland.projectpal.ProjectPalModels.MapState;
import dev.wasteland.projectpal.ProjectPalModels.PlayerEntity;
import dev.wasteland.projectpal.ProjectPalModels.ZombieEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import zombie.characters.Capability;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;

final class PzMapActions {
  private final ModuleLogger logger;
  private final PzLuaAccess lua;

  PzMapActions(ModuleLogger logger, PzLuaAccess lua) {
    this.logger = logger;
    this.lua = lua;
  }

  /**
   * world() throws the "map-loading" unavailable error before any state is built, so no partial
   * state is returned while the map loads.
   */
  MapState state(IsoPlayer player) {
    var world = world(player);
    return new MapState(
        lua.hideUnvisited(), world.loadedArea(), hasCapability(player, Capability.CanSeeAll));
  }

  /**
   * Without CanSeeAll the overlay still carries the player's floor but has empty player and zombie
   * lists, so no positions are exposed.
   */
  EntityOverlay entities(IsoPlayer player) {
    if (!hasCapability(player, Capability.CanSeeAll)) {
      return new EntityOverlay(floor(player.getZ()), List.of(), List.of());
    }

    // The identity set lets the same IsoPlayer object turn up in the local list, connectedPlayers
    // and IDToPlayerMap yet be listed once. The requester is added first, so it heads the list.
    var seen = Collections.<IsoPlayer>newSetFromMap(new IdentityHashMap<>());
    var players = new ArrayList<PlayerEntity>();
    addPlayer(players, seen, player, player);
    for (var candidate : IsoPlayer.players) addPlayer(players, seen, candidate, player);
    if (GameClient.client) {
      for (var candidate : GameClient.instance.connectedPlayers) {
        addPlayer(players, seen, candidate, player);
      }
      for (var candidate : GameClient.IDToPlayerMap.values()) {
        addPlayer(players, seen, candidate, player);
      }
    }

    var cell = requireCell();
    var zombies = new ArrayList<ZombieEntity>(cell.getZombieList().size());
    // Zombies keep fractional x and y, and only their floor is rounded down. Null and dead entries
    // are skipped.
    for (var zombie : cell.getZombieList()) {
      if (zombie == null || zombie.isDead()) continue;
      zombies.add(
          new ZombieEntity(zombie.getX(), zombie.getY(), floor(zombie.getZ())));
    }
    return new EntityOverlay(floor(player.getZ()), players, zombies);
  }

  /**
   * An unauthorized request still returns a normalized rectangle. For example, x1=12 and x2=5 give
   * a minimum of 5 and a maximum of 12, with the floor echoed as requested.
   */
  MapActionValidation validate(IsoPlayer player, MapActionRequest request) {
    if (!PzStaffActions.authorized(player, request.action())) {
      return new MapActionValidation(
          false,
          "unauthorized",
          false,
          false,
          request.floor(),
          Math.min(request.x1(), request.x2()),
          Math.min(request.y1(), request.y2()),
          Math.max(request.x1(), request.x2()),
          Math.max(request.y1(), request.y2()));
    }
    return MapActionValidator.validate(request, world(player));
  }

  /**
   * Validation runs again here, so callers need not validate first. Any throwable from an action,
   * including the unknown-action exception, is logged and returned as "action-failed" with a
   * requested count of 0.
   */
  MapActionResult invoke(IsoPlayer player, MapActionRequest request) {
    var validation = validate(player, request);
    if (!validation.valid()) {
      return result(request.action(), validation, false, validation.reason(), 0);
    }
    try {
      var submission =
          switch (request.action()) {
            case "teleport" -> teleport(player, validation);
            case "place-horde" -> placeHorde(request, validation);
            case "remove-zombies" -> removeZombies(request, validation);
            default -> throw new IllegalArgumentException("Unknown map action: " + request.action());
          };
      // The log records the validated coordinates rather than the raw request values.
      logger.info(
          "project-pal.map-action",
          "action=%s x1=%d y1=%d x2=%d y2=%d floor=%d requested=%d result=%s player=%s",
          request.action(),
          validation.x1(),
          validation.y1(),
          validation.x2(),
          validation.y2(),
          validation.effectiveFloor(),
          submission.requested(),
          submission.reason(),
          player.getUsername());
      return result(
          request.action(), validation, true, submission.reason(), submission.requested());
    } catch (Throwable error) {
      logger.error(
          "project-pal.map-action-failed",
          error,
          "action=%s x=%d y=%d floor=%d player=%s",
          request.action(),
          validation.x1(),
          validation.y1(),
          validation.effectiveFloor(),
          player.getUsername());
      return result(request.action(), validation, false, "action-failed", 0);
    }
  }

  /**
   * Only the x1,y1 corner and the effective floor are used. On a client the server applies the
   * move, so the result is only "submitted".
   */
  private Submission teleport(IsoPlayer player, MapActionValidation validation) throws Throwable {
    if (GameClient.client) {
      lua.sendCommand(
          "/teleportto "
              + validation.x1()
              + ","
              + validation.y1()
              + ","
              + validation.effectiveFloor());
      return new Submission("submitted", 1);
    }
    player.teleportTo(validation.x1(), validation.y1(), validation.effectiveFloor());
    return new Submission("ok", 1);
  }

  /**
   * The horde is placed at the x1,y1 corner with radius 0 and the requested count. The count
   * reported back is the requested one, not a confirmed spawn count.
   */
  private Submission placeHorde(MapActionRequest request, MapActionValidation validation)
      throws Throwable {
    var command =
        String.format(
            Locale.ROOT,
            "/createhorde2 -x %d -y %d -z %d -count %d -radius 0 -crawler false "
                + "-isFallOnFront false -isFakeDead false -knockedDown false "
                + "-isInvulnerable false -isSitting false -health 1 "
                + "-isRecordingAnims false -heightOffset 0 -isRagdolling false -onFire false "
                + "-outfit ",
            validation.x1(),
            validation.y1(),
            validation.effectiveFloor(),
            request.count());
    lua.sendCommand(command);
    return new Submission("submitted", request.count());
  }

  private Submission removeZombies(MapActionRequest request, MapActionValidation validation)
      throws Throwable {
    // The set turns several zombies on one tile into a single command and keeps discovery order.
    // For example, three zombies on (10,20) and one on (11,20) give two commands and requested=2.
    var occupied = new LinkedHashSet<Tile>();
    for (var zombie : requireCell().getZombieList()) {
      if (zombie == null || zombie.isDead() || floor(zombie.getZ()) != validation.effectiveFloor()) {
        continue;
      }
      var x = floor(zombie.getX());
      var y = floor(zombie.getY());
      // Both rectangle bounds are inclusive, and tiles come from rounding zombie positions down.
      if (x >= validation.x1()
          && x <= validation.x2()
          && y >= validation.y1()
          && y <= validation.y2()) occupied.add(new Tile(x, y));
    }
    // One zero-radius removal command per occupied tile.
    for (var tile : occupied) {
      lua.sendCommand(
          String.format(
              Locale.ROOT,
              "/removezombies -x %d -y %d -z %d -radius 0 -reanimated true",
              tile.x(),
              tile.y(),
              validation.effectiveFloor()));
    }
    return new Submission("submitted", occupied.size());
  }

  /**
   * The chunk map is looked up by the player's index. A chunk map flagged ignore is treated as not
   * yet loaded, the same as a missing one.
   */
  private static WorldView world(IsoPlayer player) {
    var cell = requireCell();
    var chunks = cell.getChunkMap(player.getIndex());
    var grid = IsoWorld.instance == null ? null : IsoWorld.instance.getMetaGrid();
    if (chunks == null || chunks.ignore || grid == null) {
      throw PzDashboardSource.unavailable("map-loading");
    }
    return new WorldView(cell, chunks, grid);
  }

  private static IsoCell requireCell() {
    var cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
    if (cell == null) throw PzDashboardSource.unavailable("map-loading");
    return cell;
  }

  /**
   * A player with no role has no capabilities.
   */
  private static boolean hasCapability(IsoPlayer player, Capability capability) {
    return player.getRole() != null && player.getRole().hasCapability(capability);
  }

  private static void addPlayer(
      List<PlayerEntity> output, Set<IsoPlayer> seen, IsoPlayer candidate, IsoPlayer local) {
    // seen.add returns false for an object already listed, which drops duplicates. The local flag
    // is set by identity with the requester.
    if (candidate == null || !seen.add(candidate)) return;
    output.add(
        new PlayerEntity(
            candidate.getUsername(),
            candidate.getX(),
            candidate.getY(),
            floor(candidate.getZ()),
            candidate == local));
  }

  private record WorldView(
      IsoCell cell, IsoChunkMap chunks, IsoMetaGrid grid)
      implements MapActionValidator.WorldView {
    /**
     * The chunk map's max tile values are treated as exclusive, so 1 is subtracted to make the
     * bounds inclusive. For example, min 100 and max 400 give tiles 100..399.
     */
    LoadedArea loadedArea() {
      return new LoadedArea(
          chunks.getWorldXMinTiles(),
          chunks.getWorldYMinTiles(),
          chunks.getWorldXMaxTiles() - 1,
          chunks.getWorldYMaxTiles() - 1,
          cell.getMinZ(),
          cell.getMaxZ());
    }

    @Override
    public boolean validMapSquare(int x, int y) {
      // floorDiv rounds negative coordinates down before the grid check, so x=-1 maps to -1 rather
      // than 0.
      return grid.isValidChunk(Math.floorDiv(x, 8), Math.floorDiv(y, 8));
    }

    @Override
    public boolean loaded(int x, int y) {
      // The area is recomputed on every call, so it follows the chunk map as it changes.
      var area = loadedArea();
      return x >= area.minX()
          && x <= area.maxX()
          && y >= area.minY()
          && y <= area.maxY();
    }

    @Override
    public boolean squareExists(int x, int y, int floor) {
      return cell.getGridSquare(x, y, floor) != null;
    }

    @Override
    public int minFloor() {
      return cell.getMinZ();
    }

    @Override
    public int maxFloor() {
      return cell.getMaxZ();
    }
  }

  private static MapActionResult result(
      String action,
      MapActionValidation validation,
      boolean success,
      String reason,
      int requested) {
    return new MapActionResult(
        action, success, reason, validation.effectiveFloor(), requested);
  }

  /**
   * This rounds toward negative infinity, unlike a plain cast: -0.5 gives -1, not 0.
   */
  private static int floor(float value) {
    return (int) Math.floor(value);
  }

  private record Submission(String reason, int requested) {}

  private record Tile(int x, int y) {}
}

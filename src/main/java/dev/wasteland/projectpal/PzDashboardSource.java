/*
 * Adapts the running game's primary player and world into dashboard data and actions. Every public
 * entry point first resolves the player through requirePlayer, which clears the cached map session
 * and throws an "unavailable" IpcException when no character exists. Character and inventory
 * snapshots are read directly from player fields. Map calls share a cached context that is
 * rebuilt, and the generation number advanced, whenever the player or the lot directory list
 * changes; vector pages walk each cell's features lazily through CellTraversal, clipping lines and
 * triangulating polygons. Crafting, processing, staff, map and inventory actions are delegated to
 * helpers that all share one PzLuaAccess.
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.LuaService;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import zombie.SandboxOptions;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoPlayer;
import zombie.characters.Moodles.Moodle;
import zombie.characters.professions.CharacterProfessionDefinition;
import zombie.characters.traits.CharacterTraitDefinition;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.Clothing;
import zombie.inventory.types.HandWeapon;
import zombie.inventory.types.InventoryContainer;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoWorld;
import zombie.iso.MapFiles;
import zombie.scripting.objects.ItemTag;
import zombie.scripting.objects.MoodleType;
import zombie.scripting.objects.Registries;
import zombie.vehicles.Clipper;
import zombie.worldMap.WorldMapCell;
import zombie.worldMap.WorldMapData;
import zombie.worldMap.WorldMapFeature;
import zombie.worldMap.WorldMapGeometry;
import zombie.worldMap.WorldMapPoints;
import zombie.worldMap.WorldMapVisited;

/** Reads vanilla status fields and converts PZ item trees to sanitized DTOs. */
final class PzDashboardSource implements DashboardSource {
    private final PzItemIcons itemIcons = new PzItemIcons();

    @Override
    public CompletableFuture<String> itemIcon(String fullType) {
        // The player is not used here; the call only enforces that icons are served while a
        // character exists, and it clears the map session otherwise.
        requirePlayer();
        return itemIcons.get(fullType);
    }

    /**
     * Both inventory limits are handed to InventoryTreeBuilder and reported back in the snapshot's
     * truncation fields.
     */
    static final int INVENTORY_MAX_DEPTH = 8;
    static final int INVENTORY_MAX_NODES = 1_000;
    /**
     * Caps the features one CellTraversal may start; the 10,001st feature ends the traversal as
     * truncated.
     */
    private static final int VECTOR_MAX_SCANNED_FEATURES = 10_000;
    /**
     * Serves as two caps: the number of primitives one traversal may emit, and the work units that
     * consumeWork may charge (one per line segment, one per polygon point).
     */
    private static final int VECTOR_MAX_SCANNED_PRIMITIVES = 100_000;
    /**
     * Upper bound on the total points across all rings of one polygon feature, enforced by
     * boundedPolygonPointCount.
     */
    private static final int VECTOR_MAX_FEATURE_POINTS = 10_000;
    /**
     * For each directory the forest file is added before the main world map file, so it comes
     * earlier in mapSources and is walked first within a cell.
     */
    private static final String WORLD_MAP_FOREST = "worldmap-forest.xml";
    private static final String WORLD_MAP = "worldmap.xml";

    private final ModuleLogger logger;
    private final PzStaffActions staffActions;
    private final PzMapActions mapActions;
    /**
     * Page state tied to a generation; advanceGeneration resets it whenever the map session
     * changes.
     */
    private final VectorPages vectorPages = new VectorPages();
    private final PzInventoryActions inventoryActions;
    private final PzCraftStations stations = new PzCraftStations();
    private final PzRecipeCatalog recipeCatalog = new PzRecipeCatalog(stations);
    private final PzLuaAccess luaAccess;
    private final PzCrafting crafting;
    private final PzProcessing processing;
    /**
     * Stays null until the first polygon is triangulated; see polygonTriangulator().
     */
    private OwnedPolygonTriangulator polygonTriangulator;
    /**
     * Player object the cached map sources were built for; a different player object forces a
     * rebuild in ensureMapContext.
     */
    private IsoPlayer mapPlayer;

    @Override
    public PzProcessing.Snapshot getProcessingStations(String stationId) {
        return processing.read(requirePlayer(), stationId);
    }

    @Override
    public String invokeProcessing(PzProcessing.Request request) {
        return processing.invoke(requirePlayer(), request);
    }

    @Override
    public PzCrafting.Availability craftAvailability(String recipeId) {
        return crafting.inspect(requirePlayer(), recipeId);
    }

    @Override
    public List<String> readyCrafts(List<String> recipeIds) {
        return crafting.readyCrafts(requirePlayer(), recipeIds);
    }

    @Override
    public String invokeCraft(String recipeId, int batches) {
        return crafting.invoke(requirePlayer(), recipeId, batches);
    }

    @Override
    public PzRecipeCatalog.Page recipeCatalogPage(int cursor) {
        // As in itemIcon, the player is only checked, not used.
        requirePlayer();
        return recipeCatalog.page(cursor);
    }

    /**
     * The three map caches stay empty until ensureMapContext runs, are replaced together on a
     * rebuild, and are reset together by clearSession.
     */
    private List<String> mapDirectories = List.of();
    private List<MapSource> mapSources = List.of();
    private List<MapFiles> mapFiles = List.of();
    /**
     * Seeded from the process id and clock instead of a fixed number, so two runs are unlikely to
     * hand out the same generation values.
     */
    private int mapGeneration = initialGeneration();
    /**
     * Last map state written to the log; a map-state line is logged only when the computed state
     * differs from it.
     */
    private String loggedMapState = "uninitialized";
    /**
     * Set after the first truncation warning so repeated truncated snapshots do not log again
     * until an untruncated one re-arms it.
     */
    private boolean inventoryTruncationLogged;

    /**
     * The supplied LuaService throws IllegalStateException on every call, so any path that reaches
     * Lua fails, while paths that only read game state still work.
     */
    PzDashboardSource(ModuleLogger logger) {
        this(logger, (name, args) -> {
            throw new IllegalStateException("Lua service is unavailable in this fixture");
        });
    }

    /**
     * luaAccess is built first because every helper below receives it; crafting also shares the
     * stations instance that recipeCatalog was built with.
     */
    PzDashboardSource(ModuleLogger logger, LuaService lua) {
        this.logger = logger;
        luaAccess = new PzLuaAccess(lua);
        crafting = new PzCrafting(logger, luaAccess, stations);
        processing = new PzProcessing(luaAccess);
        staffActions = new PzStaffActions(logger, luaAccess);
        mapActions = new PzMapActions(logger, luaAccess);
        inventoryActions = new PzInventoryActions(logger, luaAccess);
    }

    /**
     * Failures are logged rather than thrown, so the caller continues even when the Lua release
     * fails.
     */
    void releaseFinishedStation(boolean dueToWorldUnload) {
        try {
            luaAccess.releaseFinishedStation(dueToWorldUnload);
        } catch (RuntimeException error) {
            logger.error("project-pal.station-release-failed", error,
                    "leavingWorld=%s", dueToWorldUnload);
        }
    }

    @Override
    public ProjectPalModels.SessionStatus sessionStatus() {
        // Unlike the other entry points this does not throw without a character: it clears the
        // session and reports "no-character" instead.
        var player = primaryPlayer();
        if (player == null) {
            clearSession();
            return new ProjectPalModels.SessionStatus("no-character", false);
        }
        return new ProjectPalModels.SessionStatus("ready", isMapAllowed());
    }

    @Override
    public ProjectPalModels.PlayerPosition playerPosition() {
        var player = requirePlayer();
        return new ProjectPalModels.PlayerPosition(player.getX(), player.getY(), player.getZ());
    }

    @Override
    public ProjectPalModels.DashboardSnapshot dashboardSnapshot() {
        var player = requirePlayer();
        var inventory = inventory(player);
        // Warns once per run of truncated snapshots; the else branch re-arms the warning only when
        // a snapshot comes back complete.
        if (inventory.truncated() && !inventoryTruncationLogged) {
            inventoryTruncationLogged = true;
            logger.warn("project-pal.inventory-truncated",
                    "nodes=%d maxNodes=%d maxDepth=%d reasons=%s",
                    inventory.visitedNodes(), inventory.maxNodes(), inventory.maxDepth(),
                    String.join(",", inventory.truncationReasons()));
        } else if (!inventory.truncated()) {
            inventoryTruncationLogged = false;
        }
        return new ProjectPalModels.DashboardSnapshot(character(player), inventory);
    }

    @Override
    public ProjectPalModels.MapManifest mapManifest() {
        var player = requirePlayer();
        requireMapAllowed();
        // The manifest is returned in any state, including "loading" and "failed"; only page and
        // mask reads require a ready map.
        var context = ensureMapContext(player);
        var grid = context.grid();
        // 256 is the same cell size CellTraversal uses to place a cell's origin (cellX * 256).
        return new ProjectPalModels.MapManifest(context.state(), mapGeneration, 256, 32,
                grid.getMinX(), grid.getMinY(), grid.getMaxX(), grid.getMaxY(),
                mapSources.size(), context.failedSources());
    }

    @Override
    public ProjectPalModels.VectorCellPage vectorCellPage(int cellX, int cellY, int cursor, int limit) {
        var player = requirePlayer();
        requireMapAllowed();
        var context = requireReadyMap(ensureMapContext(player));
        // Bounds are inclusive on both ends, matching the grid's min and max cell values.
        if (cellX < context.grid().getMinX() || cellX > context.grid().getMaxX()
                || cellY < context.grid().getMinY() || cellY > context.grid().getMaxY()) {
            throw unavailable("cell-unavailable");
        }
        // The traversal is built only through the supplier. Sources with no cell at this
        // coordinate are dropped, and each remaining one carries rectangles from map files of
        // higher priority; for example a source with priority 2 is clipped by mapFiles entries 0
        // and 1.
        return vectorPages.page(mapGeneration, cellX, cellY, cursor, limit,
                () -> new CellTraversal(cellX, cellY,
                        mapSources.stream()
                                .map(source -> {
                                    var cell = source.data().getCell(cellX, cellY);
                                    return cell == null ? null
                                            : new CellInput(cell, higherPriorityClips(cellX, cellY, source.priority()));
                                })
                                .filter(Objects::nonNull)
                                .iterator(),
                        (geometry, clips, originX, originY) -> polygonTriangulator()
                                .triangulate(geometry, clips, originX, originY)));
    }

    @Override
    public ProjectPalModels.RevealPage revealMasks(List<ProjectPalModels.CellCoordinate> cells) {
        var player = requirePlayer();
        requireMapAllowed();
        var context = requireReadyMap(ensureMapContext(player));
        WorldMapVisited visited;
        try {
            // A failure to get the visited-cell instance is reported as still loading rather than
            // as an error.
            visited = WorldMapVisited.getInstance();
        } catch (RuntimeException error) {
            throw unavailable("map-loading");
        }
        var result = new ArrayList<ProjectPalModels.RevealMask>(cells.size());
        // Cells are checked in order, and one out-of-range cell fails the whole request,
        // discarding masks already sampled.
        for (var cell : cells) {
            if (cell.cellX() < context.grid().getMinX() || cell.cellX() > context.grid().getMaxX()
                    || cell.cellY() < context.grid().getMinY() || cell.cellY() > context.grid().getMaxY()) {
                throw unavailable("cell-unavailable");
            }
            result.add(new ProjectPalModels.RevealMask(cell.cellX(), cell.cellY(),
                    RevealMaskSampler.sample(cell.cellX(), cell.cellY(), visited::isKnown)));
        }
        return new ProjectPalModels.RevealPage(mapGeneration, result);
    }

    @Override
    public ProjectPalModels.StaffSnapshot staffSnapshot() {
        return staffActions.snapshot(requirePlayer());
    }

    @Override
    public ProjectPalModels.StaffActionResult setStaffToggle(String actionId, boolean enabled) {
        return staffActions.setToggle(requirePlayer(), actionId, enabled);
    }

    @Override
    public ProjectPalModels.StaffActionResult invokeStaffAction(String actionId) {
        return staffActions.invoke(requirePlayer(), actionId);
    }

    @Override
    public ProjectPalModels.MapState mapState() {
        return mapActions.state(requirePlayer());
    }

    @Override
    public ProjectPalModels.EntityOverlay entityOverlay() {
        return mapActions.entities(requirePlayer());
    }

    @Override
    public ProjectPalModels.MapActionValidation validateMapAction(ProjectPalModels.MapActionRequest request) {
        return mapActions.validate(requirePlayer(), request);
    }

    @Override
    public ProjectPalModels.MapActionResult invokeMapAction(ProjectPalModels.MapActionRequest request) {
        return mapActions.invoke(requirePlayer(), request);
    }

    /**
     * Builds the character summary; the name is trimmed because an empty forename or surname would
     * otherwise leave a stray space.
     */
    private ProjectPalModels.CharacterStatus character(IsoPlayer player) {
        var name = player.getDescriptor().getForename() + " " + player.getDescriptor().getSurname();
        var profession = player.getDescriptor().getCharacterProfession();
        var professionDefinition = CharacterProfessionDefinition.getCharacterProfessionDefinition(profession);
        // Falls back to the profession's raw name when it has no definition; traits do the same
        // below.
        var professionLabel = professionDefinition == null ? profession.getName()
                : professionDefinition.getLabel();
        var traits = new ArrayList<String>();
        for (var trait : player.getCharacterTraits().getKnownTraits()) {
            var definition = CharacterTraitDefinition.getCharacterTraitDefinition(trait);
            traits.add(definition == null ? trait.getName() : definition.getLabel());
        }
        // Sorting case-insensitively gives the client a stable order regardless of how the trait
        // set iterates.
        traits.sort(String.CASE_INSENSITIVE_ORDER);
        var moodles = new ArrayList<ProjectPalModels.MoodleStatus>();
        var source = player.getMoodles();
        for (var type : Registries.MOODLE_TYPE.values()) {
            var level = source.getMoodleLevel(type);
            // Because && binds tighter than ||, moodles at level 0 or below are always skipped,
            // and FOOD_EATEN is also skipped below the HighMoodleLevel ordinal.
            if (level <= 0 || type == MoodleType.FOOD_EATEN
                    && level < Moodle.MoodleLevel.HighMoodleLevel.ordinal()) {
                continue;
            }
            var character = source.getGoodBadNeutral(type);
            moodles.add(new ProjectPalModels.MoodleStatus(type.toString(), source.getMoodleDisplayString(type),
                    source.getMoodleDescriptionString(type), level,
                    character == 1 ? "good" : character == 2 ? "bad" : "neutral"));
        }
        moodles.sort(Comparator.comparing(ProjectPalModels.MoodleStatus::name, String.CASE_INSENSITIVE_ORDER));
        return new ProjectPalModels.CharacterStatus(name.trim(), professionLabel, traits,
                player.getNutrition().getWeight(),
                player.getInventoryWeight(), player.getMaxWeight(), player.getHoursSurvived(),
                player.getZombieKills(), player.getBodyDamage().getOverallBodyHealth(), moodles);
    }

    /**
     * Adapts each InventoryItem to the builder's accessor, starting from the top-level items and
     * bounded by the depth and node limits.
     */
    private ProjectPalModels.InventorySnapshot inventory(IsoPlayer player) {
        var builder = new InventoryTreeBuilder<InventoryItem>(
                new InventoryTreeBuilder.Accessor<>() {
                    @Override
                    public Object identity(InventoryItem item) {
                        // The item object itself serves as its identity.
                        return item;
                    }

                    @Override
                    public String id(InventoryItem item) {
                        return PzInventoryActions.id(item);
                    }

                    @Override
                    public String fullType(InventoryItem item) {
                        return item.getFullType();
                    }

                    @Override
                    public String name(InventoryItem item) {
                        return item.getDisplayName();
                    }

                    @Override
                    public int quantity(InventoryItem item) {
                        // Counts are clamped so the snapshot never reports fewer than one of an
                        // item or negative uses.
                        return Math.max(1, item.getCount());
                    }

                    @Override
                    public int uses(InventoryItem item) {
                        return Math.max(0, item.getCurrentUses());
                    }

                    @Override
                    public double weight(InventoryItem item) {
                        return item.getUnequippedWeight();
                    }

                    @Override
                    public Integer condition(InventoryItem item) {
                        // Both condition fields are null unless conditionVisible allows them, so
                        // the client sees either a pair or nothing.
                        return conditionVisible(item) ? item.getCondition() : null;
                    }

                    @Override
                    public Integer conditionMax(InventoryItem item) {
                        return conditionVisible(item) ? item.getConditionMax() : null;
                    }

                    @Override
                    public boolean equipped(InventoryItem item) {
                        return player.isEquipped(item);
                    }

                    @Override
                    public boolean worn(InventoryItem item) {
                        return player.isEquippedClothing(item);
                    }

                    @Override
                    public boolean favorite(InventoryItem item) {
                        return item.isFavorite();
                    }

                    @Override
                    public boolean isContainer(InventoryItem item) {
                        return item instanceof InventoryContainer;
                    }

                    @Override
                    public String stackKey(InventoryItem item) {
                        // The location prefix keeps equipped, attached and loose copies apart: an
                        // item named "Axe" keys as "equipped:Axe" in hand but "loose:Axe" in the
                        // bag, even with the same name.
                        var location = player.isEquipped(item) ? "equipped:"
                                : player.getAttachedItems().contains(item) ? "hotbar:" : "loose:";
                        return location + item.getName(player);
                    }

                    @Override
                    public List<String> actions(InventoryItem item) {
                        return PzInventoryActions.options(player, item);
                    }

                    @Override
                    public List<InventoryItem> children(InventoryItem item) {
                        // Only InventoryContainer items have children, and a container whose
                        // inventory is null is treated as empty.
                        if (!(item instanceof InventoryContainer container)) {
                            return List.of();
                        }
                        var nested = container.getInventory();
                        return nested == null ? List.of() : nested.getItems();
                    }
                },
                INVENTORY_MAX_DEPTH,
                INVENTORY_MAX_NODES);
        return builder.snapshot(player.getInventory().getItems());
    }

    @Override
    public String invokeInventoryAction(ProjectPalModels.InventoryActionRequest request) {
        return inventoryActions.invoke(requirePlayer(), request);
    }

    @Override
    public List<PzInventoryMenu.Option> inventoryMenu(String itemId, String sourceContainerId) {
        return inventoryActions.menu(requirePlayer(), itemId, sourceContainerId);
    }

    @Override
    public String chooseInventoryMenu(String itemId, String sourceContainerId, String optionId) {
        return inventoryActions.choose(requirePlayer(), itemId, sourceContainerId, optionId);
    }

    private static boolean conditionVisible(InventoryItem item) {
        // The cast to Clothing is reached only when clothing is true, because && short-circuits.
        var clothing = item instanceof Clothing;
        return conditionApplicable(item instanceof HandWeapon, clothing,
                clothing && ((Clothing) item).isCosmetic(), item.getMechanicType(),
                item.hasTag(ItemTag.SHOW_CONDITION), item.getCondition(), item.getConditionMax());
    }

    /** Decides whether an item's condition is shown. */
    static boolean conditionApplicable(boolean handWeapon, boolean clothing, boolean cosmeticClothing,
                                       int mechanicType, boolean showCondition,
                                       int condition, int conditionMax) {
        // A non-positive maximum hides the condition for every item type, weapons included, so it
        // is checked before anything else.
        if (conditionMax <= 0) {
            return false;
        }
        if (handWeapon) {
            return true;
        }
        if (clothing) {
            return !cosmeticClothing;
        }
        // Other items show condition if they have a mechanic type, carry SHOW_CONDITION, or are
        // worn down: mechanicType 0 with no tag at 10 of 10 stays hidden, while 7 of 10 is shown.
        return mechanicType > 0 || showCondition || condition < conditionMax;
    }

    /**
     * Rebuilds the source list only when the player or the lot directory list changes, and on
     * every call recounts source states.
     */
    private MapContext ensureMapContext(IsoPlayer player) {
        var world = IsoWorld.instance;
        var grid = world == null ? null : world.getMetaGrid();
        if (grid == null) {
            throw unavailable("map-loading");
        }
        // Copied so later changes to the grid's list cannot alter the cached value used in the
        // comparison below.
        var directories = List.copyOf(grid.getLotDirectories());
        if (player != mapPlayer || !directories.equals(mapDirectories)) {
            mapPlayer = player;
            mapDirectories = directories;
            // Advanced before sources are rebuilt, so the logged generation is the new one.
            advanceGeneration();
            var sources = new ArrayList<MapSource>();
            // A directory's replacement priority is its index in the current map-file list.
            mapFiles = List.copyOf(MapFiles.getCurrentMapFiles());
            var currentMapFileDirectories = mapFiles.stream()
                    .map(files -> files.mapDirectoryName)
                    .toList();
            for (var directory : directories) {
                // Directories absent from the current map-file list get -1, which
                // higherPriorityClips treats like the top priority and clips nothing.
                var replacementPriority = mapFilePriority(currentMapFileDirectories, directory);
                addMapSource(sources, directory, WORLD_MAP_FOREST, replacementPriority);
                addMapSource(sources, directory, WORLD_MAP, replacementPriority);
            }
            mapSources = List.copyOf(sources);
            logger.info("project-pal.map-session",
                    "generation=%d directories=%d sources=%d",
                    mapGeneration, mapDirectories.size(), mapSources.size());
        }
        var failed = 0;
        var loading = 0;
        // Sources not yet ready count as loading only when they have not failed.
        for (var source : mapSources) {
            if (source.data().isFailure()) {
                failed++;
            } else if (!source.data().isReady()) {
                loading++;
            }
        }
        // Failure takes precedence: with three sources, one failed and one loading, the state is
        // "failed"; an empty source list is also "failed".
        var state = failed > 0 || mapSources.isEmpty() ? "failed"
                : loading > 0 ? "loading" : "ready";
        if (!state.equals(loggedMapState)) {
            loggedMapState = state;
            logger.info("project-pal.map-state",
                    "generation=%d state=%s sources=%d failed=%d loading=%d",
                    mapGeneration, state, mapSources.size(), failed, loading);
        }
        return new MapContext(grid, state, failed);
    }

    /**
     * A file the game's file system does not know is skipped, as is a path for which no map data
     * object is returned, so a directory may contribute zero, one or two sources.
     */
    private void addMapSource(List<MapSource> sources, String directory, String fileName, int priority) {
        var relativePath = "media/maps/" + directory + "/" + fileName;
        if (!ZomboidFileSystem.instance.isKnownFile(relativePath)) {
            return;
        }
        var resolvedPath = ZomboidFileSystem.instance.getString(relativePath);
        var data = WorldMapData.getOrCreateData(resolvedPath);
        if (data != null) {
            sources.add(new MapSource(priority, data));
        }
    }

    /**
     * Returns the directory's index in the current map-file list, or -1 if absent.
     * A lower value means higher priority.
     */
    static int mapFilePriority(List<String> currentMapFileDirectories, String directory) {
        // Matching ignores case and the first match wins, so a duplicated directory name takes its
        // earliest index.
        for (var index = 0; index < currentMapFileDirectories.size(); index++) {
            if (currentMapFileDirectories.get(index).equalsIgnoreCase(directory)) {
                return index;
            }
        }
        return -1;
    }

    private MapContext requireReadyMap(MapContext context) {
        // Loading and failed states map to different reasons, so a client can retry on
        // "map-loading" but not on "map-failed".
        if (context.state().equals("loading")) {
            throw unavailable("map-loading");
        }
        if (!context.state().equals("ready")) {
            throw unavailable("map-failed");
        }
        return context;
    }

    private List<LineClipper.Rectangle> higherPriorityClips(
            int cellX, int cellY, int sourcePriority) {
        // Priority 0 is the top entry and -1 means not listed; neither gets clips.
        if (sourcePriority <= 0) {
            return List.of();
        }
        var xRange = replacementCellRange(cellX);
        var yRange = replacementCellRange(cellY);
        var clips = new ArrayList<LineClipper.Rectangle>();
        // Scans only the map files ranked above this source, and never past the list's end.
        for (var index = 0; index < Math.min(sourcePriority, mapFiles.size()); index++) {
            var files = mapFiles.get(index);
            for (var y = yRange.minimum(); y <= yRange.maximum(); y++) {
                for (var x = xRange.minimum(); x <= xRange.maximum(); x++) {
                    // A 300-unit cell is clipped only if it lies inside the file's bounds and
                    // hasCell300 reports it; cell (3, 4) becomes the rectangle 900..1200 by
                    // 1200..1500 in world units.
                    if (x < files.minCell300X || x > files.maxCell300X
                            || y < files.minCell300Y || y > files.maxCell300Y
                            || !files.hasCell300(x, y)) {
                        continue;
                    }
                    clips.add(new LineClipper.Rectangle(
                            x * 300.0, y * 300.0, x * 300.0 + 300.0, y * 300.0 + 300.0));
                }
            }
        }
        return clips;
    }

    /** Range of 300-unit cells that may overlap the given 256-unit cell. */
    static Cell300Range replacementCellRange(int cellCoord) {
        return new Cell300Range((int) Math.floor(cellCoord * 256.0 / 300.0),
                (int) Math.floor((cellCoord + 1) * 256.0 / 300.0));
    }

    /**
     * Checks run in a fixed order and the first match wins: natural=forest beats water, water
     * beats highway, and so on; water and railway are matched by key presence alone, whatever
     * their value.
     */
    private static String category(Map<String, String> p) {
        if (p == null) {
            // Null properties give a null category, which makes startFeature skip the feature.
            return null;
        }
        if ("forest".equalsIgnoreCase(p.get("natural"))) {
            return "forest";
        }
        if (p.containsKey("water")) {
            return "water";
        }
        var highway = lower(p.get("highway"));
        if (highway != null) {
            return switch (highway) {
                case "motorway", "trunk", "primary" -> "road-primary";
                case "secondary" -> "road-secondary";
                case "tertiary", "residential", "service" -> "road-tertiary";
                case "path", "track", "trail" -> "road-trail";
                // Any other highway value falls back to the tertiary road style, and an unmatched
                // building value below falls back to residential.
                default -> "road-tertiary";
            };
        }
        if (p.containsKey("railway")) {
            return "railway";
        }
        var building = lower(p.get("building"));
        if (building != null) {
            return switch (building) {
                case "industrial" -> "building-industrial";
                case "retailandcommercial" -> "building-commercial";
                case "restaurantsandentertainment" -> "building-entertainment";
                case "communityservices" -> "building-community-services";
                case "hospitality" -> "building-hospitality";
                case "medical" -> "building-medical";
                default -> "building-residential";
            };
        }
        return "fallback";
    }

    private static String lower(String value) {
        // Locale.ROOT keeps lowercasing independent of the user's locale.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static IsoPlayer primaryPlayer() {
        // A RuntimeException from the game while fetching player 0 is treated the same as no
        // player.
        try {
            return IsoPlayer.getPlayer(0);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private IsoPlayer requirePlayer() {
        var player = primaryPlayer();
        if (player == null) {
            // Clearing before throwing ensures the next session starts with a fresh generation.
            clearSession();
            throw unavailable("no-character");
        }
        return player;
    }

    private static boolean isMapAllowed() {
        // Read from the sandbox on every call, never cached.
        return SandboxOptions.getInstance().map.allowWorldMap.getValue();
    }

    private static void requireMapAllowed() {
        if (!isMapAllowed()) {
            throw unavailable("map-disabled");
        }
    }

    private void clearSession() {
        // Returns early when nothing is cached, so repeated no-character polls neither advance the
        // generation nor log.
        if (mapPlayer == null && mapDirectories.isEmpty() && mapSources.isEmpty()) {
            return;
        }
        mapPlayer = null;
        mapDirectories = List.of();
        mapSources = List.of();
        mapFiles = List.of();
        advanceGeneration();
        // Resetting both log guards means the next session logs its first map state and first
        // truncation again.
        loggedMapState = "uninitialized";
        inventoryTruncationLogged = false;
        logger.info("project-pal.session-cleared", "generation=%d reason=no-character", mapGeneration);
    }

    static IpcException unavailable(String reason) {
        // The reason string travels under the "reason" key of the error data.
        return new IpcException(ProjectPalIpc.UNAVAILABLE_CODE, ProjectPalIpc.UNAVAILABLE_MESSAGE,
                IpcValue.object(Map.of("reason", IpcValue.string(reason))));
    }

    private void advanceGeneration() {
        // Wraps from Integer.MAX_VALUE to 1 instead of overflowing negative, so generations stay
        // positive.
        mapGeneration = mapGeneration == Integer.MAX_VALUE ? 1 : mapGeneration + 1;
        vectorPages.reset(mapGeneration);
    }

    private static int initialGeneration() {
        // floorMod yields 0..999,999,999 even for a negative hash, so the start lies in
        // 1..1,000,000,000, far below Integer.MAX_VALUE.
        return 1 + Math.floorMod(Objects.hash(ProcessHandle.current().pid(),
                System.nanoTime()), 1_000_000_000);
    }

    @FunctionalInterface
    interface Triangulate {
        List<List<ProjectPalModels.Point>> apply(WorldMapGeometry geometry,
                                List<LineClipper.Rectangle> clips,
                                double originX, double originY);
    }

    /**
     * Lazily walks a cell's features across all sources, yielding clipped line segments
     * and polygon triangles until the work or feature limits are reached.
     */
    static final class CellTraversal implements VectorPages.Traversal {
        private final double originX;
        private final double originY;
        private final Iterator<CellInput> sources;
        private final Triangulate triangulate;
        /**
         * The iterators form a stack of pending work, drained innermost first: segments and
         * triangles, then points of the current path, then paths, features and sources.
         */
        private Iterator<WorldMapFeature> features = Collections.emptyIterator();
        private List<LineClipper.Rectangle> clips = List.of();
        private Iterator<WorldMapPoints> paths = Collections.emptyIterator();
        private Iterator<LineClipper.Segment> segments = Collections.emptyIterator();
        private Iterator<List<ProjectPalModels.Point>> triangles = Collections.emptyIterator();
        private WorldMapPoints path;
        /**
         * Index of the first point of the next segment to cut from the current path.
         */
        private int pointIndex;
        private int scannedFeatures;
        /**
         * Work units charged so far through consumeWork; separate from the emitted count.
         */
        private int work;
        private int emitted;
        /**
         * Set per feature and attached to every primitive that feature produces.
         */
        private String category;
        private boolean truncated;

        CellTraversal(int cellX, int cellY, Iterator<CellInput> sources, Triangulate triangulate) {
            this.sources = sources;
            this.triangulate = triangulate;
            originX = cellX * 256.0;
            originY = cellY * 256.0;
        }

        @Override
        public boolean truncated() {
            return truncated;
        }

        @Override
        public ProjectPalModels.VectorPrimitive next() {
            // Returns null both when the cell is exhausted and when a limit is hit; truncated()
            // tells the two apart.
            while (!truncated) {
                if (segments.hasNext() || triangles.hasNext()) {
                    // The cap is checked before emitting, so at most VECTOR_MAX_SCANNED_PRIMITIVES
                    // primitives leave one traversal.
                    if (emitted == VECTOR_MAX_SCANNED_PRIMITIVES) {
                        truncated = true;
                        return null;
                    }
                    emitted++;
                    // Pending line pieces are emitted before pending triangles.
                    if (segments.hasNext()) {
                        var visible = segments.next();
                        return new ProjectPalModels.VectorPrimitive("line", category,
                                List.of(visible.start(), visible.end()));
                    }
                    return new ProjectPalModels.VectorPrimitive("polygon", category, triangles.next());
                }

                // A path of n points yields n - 1 segments, each costing one work unit; five
                // points give four segments and four units.
                if (path != null && pointIndex + 1 < path.numPoints()) {
                    if (!consumeWork(1)) {
                        return null;
                    }
                    // Path coordinates are cell-local, so the cell origin is added to express
                    // segments in world units, the same space as the clip rectangles.
                    var segment = new LineClipper.Segment(
                            new ProjectPalModels.Point(originX + path.getX(pointIndex), originY + path.getY(pointIndex)),
                            new ProjectPalModels.Point(originX + path.getX(pointIndex + 1), originY + path.getY(pointIndex + 1)));
                    pointIndex++;
                    // Subtracting clips may leave no visible piece, for instance when the segment
                    // lies inside a replaced cell; the loop then moves on to the next segment.
                    segments = LineClipper.subtract(List.of(segment), clips).iterator();
                    continue;
                }

                if (paths.hasNext()) {
                    path = paths.next();
                    pointIndex = 0;
                    continue;
                }

                if (features.hasNext()) {
                    // Counted before startFeature runs, so features skipped for lacking a category
                    // or geometry still use up the limit.
                    if (++scannedFeatures > VECTOR_MAX_SCANNED_FEATURES) {
                        truncated = true;
                        return null;
                    }
                    startFeature(features.next());
                    continue;
                }

                if (sources.hasNext()) {
                    var source = sources.next();
                    // Each source brings its own clips, which apply to all features read from it.
                    clips = source.clips();
                    features = source.cell().features.iterator();
                    continue;
                }
                return null;
            }
            return null;
        }

        /**
         * Queues paths for a LineString or triangles for a Polygon; other geometry types, a null
         * category or null geometry queue nothing and next() moves on.
         */
        private void startFeature(WorldMapFeature feature) {
            category = PzDashboardSource.category(feature.properties);
            var geometry = feature.geometry;
            if (category == null || geometry == null) {
                return;
            }
            if (geometry.type == WorldMapGeometry.Type.LineString) {
                paths = geometry.points.iterator();
            } else if (geometry.type == WorldMapGeometry.Type.Polygon) {
                var points = 0;
                for (var ring : geometry.points) {
                    points = boundedPolygonPointCount(points, ring.numPoints());
                    // Exceeding the point cap stops the whole traversal as truncated, not just
                    // this feature.
                    if (points < 0) {
                        truncated = true;
                        return;
                    }
                }
                // The full point total is charged before triangulating, so an oversized polygon is
                // refused without calling the triangulator.
                if (!consumeWork(points)) {
                    return;
                }
                triangles = triangulate.apply(geometry, clips, originX, originY).iterator();
            }
        }

        private boolean consumeWork(int amount) {
            // Written as a subtraction so work + amount cannot overflow: at work 99,998 an amount
            // of 5 fails because 99,998 > 99,995.
            if (work > VECTOR_MAX_SCANNED_PRIMITIVES - amount) {
                truncated = true;
                return false;
            }
            work += amount;
            return true;
        }
    }

    /** Adds a polygon ring while preserving the absolute per-feature point cap. */
    static int boundedPolygonPointCount(int currentPoints, int additionalPoints) {
        // Returns -1 for negative inputs or a sum above the cap; 9,000 plus 1,000 gives 10,000,
        // while 9,000 plus 1,001 gives -1. The subtraction form avoids int overflow.
        if (currentPoints < 0 || additionalPoints < 0
                || additionalPoints > VECTOR_MAX_FEATURE_POINTS - currentPoints) {
            return -1;
        }
        return currentPoints + additionalPoints;
    }

    /**
     * priority is the value from mapFilePriority, with lower numbers ranked higher and -1 for
     * unlisted directories.
     */
    private record MapSource(int priority, WorldMapData data) {
    }

    // Made on first use, so sessions that never page a polygon never allocate the clipper buffer.
    private OwnedPolygonTriangulator polygonTriangulator() {
        if (polygonTriangulator == null) {
            polygonTriangulator = new OwnedPolygonTriangulator();
        }
        return polygonTriangulator;
    }

    /**
     * Holds one Clipper and one reused direct buffer, so each call overwrites the previous call's
     * buffer contents and calls must not overlap; results are copied into Point lists before
     * returning.
     */
    private static final class OwnedPolygonTriangulator {
        private final Clipper clipper = new Clipper();
        private ByteBuffer buffer = allocateClipperBuffer(64 * 1024);

        List<List<ProjectPalModels.Point>> triangulate(WorldMapGeometry geometry,
                                      List<LineClipper.Rectangle> clips,
                                      double originX, double originY) {
            var points = geometry.points.stream().mapToInt(WorldMapPoints::numPoints).sum();
            // The buffer is sized from the feature's total points and only grows; 1,000 points ask
            // for 1,000 * 4 * 2 * 100 = 800,000 bytes.
            ensureCapacity(Math.max(64 * 1024, points * Float.BYTES * 2 * 100));
            // Cleared first so no rings from the previous feature remain.
            clipper.clear();
            for (var path = 0; path < geometry.points.size(); path++) {
                var ring = geometry.points.get(path);
                // Rings with fewer than three points are skipped.
                if (ring.numPoints() < 3) {
                    continue;
                }
                buffer.clear();
                // Clockwise rings are written back to front, so every ring reaches the clipper
                // with the same winding.
                if (ring.isClockwise()) {
                    for (var point = ring.numPoints() - 1; point >= 0; point--) {
                        buffer.putFloat(ring.getX(point)).putFloat(ring.getY(point));
                    }
                } else {
                    for (var point = 0; point < ring.numPoints(); point++) {
                        buffer.putFloat(ring.getX(point)).putFloat(ring.getY(point));
                    }
                }
                // The flag is true for every ring after index 0, even when the first ring itself
                // was skipped.
                clipper.addPath(ring.numPoints(), buffer, path > 0);
            }
            // The extra boundary ring is added only when the geometry's bounds reach outside the
            // 0..256 cell square.
            if (geometry.minX < 0 || geometry.minY < 0
                    || geometry.maxX > 256 || geometry.maxY > 256) {
                addCellBoundaryClip();
            }
            for (var clip : clips) {
                // Clip rectangles arrive in world units and are shifted to cell-local floats to
                // match the ring coordinates.
                clipper.clipAABB((float) (clip.minX() - originX), (float) (clip.minY() - originY),
                        (float) (clip.maxX() - originX), (float) (clip.maxY() - originY));
            }
            var polygons = clipper.generatePolygons(0.0);
            var result = new ArrayList<List<ProjectPalModels.Point>>();
            for (var polygon = 0; polygon < polygons; polygon++) {
                buffer.clear();
                // The buffer is read from its start: an unsigned short vertex count, that many x/y
                // float pairs, then unsigned short indices three per triangle; fewer than three
                // indices means no triangle.
                var indexCount = clipper.triangulate2(polygon, buffer);
                if (indexCount < 3) {
                    continue;
                }
                var vertexCount = Short.toUnsignedInt(buffer.getShort());
                var vertices = new ArrayList<ProjectPalModels.Point>(vertexCount);
                for (var vertex = 0; vertex < vertexCount; vertex++) {
                    // Vertices are shifted back to world units, and triangles below share these
                    // Point objects.
                    vertices.add(new ProjectPalModels.Point(originX + buffer.getFloat(), originY + buffer.getFloat()));
                }
                for (var index = 0; index + 2 < indexCount; index += 3) {
                    result.add(List.of(vertices.get(Short.toUnsignedInt(buffer.getShort())),
                            vertices.get(Short.toUnsignedInt(buffer.getShort())),
                            vertices.get(Short.toUnsignedInt(buffer.getShort()))));
                }
            }
            return result;
        }

        /**
         * Writes ten points tracing the outer square from -768 to 1024 with the 0..256 cell square
         * cut in, joined by a seam along y = 0; the count passed to addPath matches the ten points
         * written.
         */
        private void addCellBoundaryClip() {
            buffer.clear();
            buffer.putFloat(-768).putFloat(-768);
            buffer.putFloat(1024).putFloat(-768);
            buffer.putFloat(1024).putFloat(1024);
            buffer.putFloat(-768).putFloat(1024);
            buffer.putFloat(-768).putFloat(0);
            buffer.putFloat(0).putFloat(0);
            buffer.putFloat(0).putFloat(256);
            buffer.putFloat(256).putFloat(256);
            buffer.putFloat(256).putFloat(0);
            buffer.putFloat(-768).putFloat(0);
            clipper.addPath(10, buffer, true);
        }

        private void ensureCapacity(int size) {
            // Only grows; the old contents are dropped, which is harmless because every use clears
            // and refills the buffer.
            if (buffer.capacity() < size) {
                buffer = allocateClipperBuffer(size);
            }
        }
    }

    /**
     * Both bounds are inclusive, and callers iterate from minimum through maximum.
     */
    record Cell300Range(int minimum, int maximum) {
    }

    /** Allocates the direct buffer passed to the native clipper. */
    static ByteBuffer allocateClipperBuffer(int capacity) {
        // The byte order is left at the ByteBuffer default, and all reads and writes here use that
        // same order.
        return ByteBuffer.allocateDirect(capacity);
    }

    /**
     * failedSources is the count reported in the manifest; the state string is one of "ready",
     * "loading" or "failed".
     */
    private record MapContext(IsoMetaGrid grid, String state, int failedSources) {
    }

    /** A source plus reproduced PZ map replacements that must be excluded before triangulation. */
    record CellInput(WorldMapCell cell, List<LineClipper.Rectangle> clips) {
    }
}

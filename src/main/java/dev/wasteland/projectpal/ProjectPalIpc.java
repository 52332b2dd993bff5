/*
 * Exposes the game session's dashboard data and actions as one versioned IPC interface, and
 * describes it with an embedded OpenRPC document. At boot a live PzDashboardSource is created,
 * kept in a static field and handed to definition(), which registers one game-thread handler per
 * method. Each handler checks its parameter object with the required and nullable helpers, calls
 * the source synchronously, and turns the returned model into an IpcValue tree through the
 * matching encoder. Bad parameters throw IpcException -32602, and the UnavailableSource variant
 * throws the no-character unavailable error from every method. Two methods annotated to run after
 * IngameState.onTick and before IngameState.exit pass the live source a boolean through
 * releaseFinishedStation. The OpenRPC text is assembled once during class initialisation by
 * filling shared schema fragments into placeholders, so the order in which the two text fields are
 * declared matters.
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.annotation.AfterMethod;
import dev.wasteland.api.annotation.AtBoot;
import dev.wasteland.api.annotation.BeforeMethod;
import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcService;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.WastelandIpc;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import zombie.gameStates.IngameState;

/**
 * Holds only static members, and the private constructor prevents instances. The field live is the
 * one piece of mutable state, and it is shared by boot and the two IngameState hooks.
 */
public final class ProjectPalIpc {
    /**
     * The method names in the OpenRPC text begin with this same string, for example
     * project-pal.dashboard.getSessionStatus. The text spells the prefix out literally instead of
     * reading this constant.
     */
    public static final String INTERFACE_ID = "project-pal.dashboard";
    /**
     * Must match the info.version literal "2.10.0" inside OPEN_RPC. That literal is typed out by
     * hand and is not built from this constant, so a version bump has to edit both.
     */
    public static final String INTERFACE_VERSION = "2.10.0";
    /**
     * Every errors entry in the OpenRPC text writes this code as the literal -32070. It lies in
     * the JSON-RPC range -32000 to -32099, which is set aside for implementation-defined server
     * errors.
     */
    public static final int UNAVAILABLE_CODE = -32070;
    /**
     * Paired with UNAVAILABLE_CODE. The same message text is repeated literally in each errors
     * entry of the schema, so renaming it here alone leaves the schema out of step.
     */
    public static final String UNAVAILABLE_MESSAGE = "ProjectPal data unavailable";
    /**
     * The same five-second limit is passed to every method registration in definition. The
     * schema's x-wasteland-timeout-ms value of 5000 restates it by hand.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5L);
    /**
     * Only boot assigns this field, and it stays null until boot runs, which is why both hooks
     * test it. The handlers built by definition close over their own source argument and never
     * read this field.
     */
    private static PzDashboardSource live;

    /**
     * Private constructor: the class is used only through its static members and the annotated
     * entry points.
     */
    private ProjectPalIpc() {}

    /**
     * Runs at module boot, and the order of steps matters. The live source must exist before
     * definition wraps it. The interface must be built before registration and before the log line
     * reads its method count. That count comes from dashboard.methods() and not from a fixed
     * number.
     */
    @AtBoot
    public static void boot(ModuleContext context) {
        // The one service instance fetched here receives both the dashboard interface and the
        // registrations made by LauncherBrowser.
        IpcService ipc = WastelandIpc.service();
        // Assigning the field turns on the tick and exit hooks, which do nothing while it is null.
        // The source is given the module's logger and Lua access from the boot context.
        live = new PzDashboardSource(context.logger(), context.lua());
        // Wraps the live source, so every registered handler calls straight into the running game
        // data. definition adds twenty-three method handlers in total.
        IpcInterface dashboard = definition(live);
        // The dashboard interface is registered before LauncherBrowser's entries, and both use the
        // same IpcService.
        ipc.register(dashboard);
        // LauncherBrowser receives the same service and logger, and registers its own entries next
        // to the dashboard.
        LauncherBrowser.register(ipc, context.logger());
        // The log line records the interface id, the version, the handler count and the wire name
        // of the side the module runs on. The player=0 part is fixed text and is not read from any
        // state.
        context.logger().info("project-pal.registered",
                "interface=%s version=%s methods=%d side=%s player=0", INTERFACE_ID, INTERFACE_VERSION,
                dashboard.methods().size(), context.side().wireName());
    }

    /**
     * Runs after each IngameState.onTick. It passes false to releaseFinishedStation, while
     * beforeExit passes true; that flag is the only difference between the two hooks.
     */
    @AfterMethod(owner = "zombie/gameStates/IngameState", name = "onTick", descriptor = "()V")
    public static void afterTick(IngameState state) {
        // Guards against ticks that arrive before boot has assigned live. In that case nothing is
        // released.
        if (live != null)
            live.releaseFinishedStation(false);
    }

    /**
     * Runs before IngameState.exit, so the source receives its call with true before the exit
     * method itself runs.
     */
    @BeforeMethod(owner = "zombie/gameStates/IngameState", name = "exit", descriptor = "()V")
    public static void beforeExit(IngameState state) {
        // The same null guard as afterTick, so an exit that happens before boot has run does
        // nothing here.
        if (live != null)
            live.releaseFinishedStation(true);
    }

    /**
     * Builds the interface over any DashboardSource: boot passes the live source, and the
     * no-argument overload passes UnavailableSource. Every method runs on the game thread with
     * TIMEOUT. Each handler casts params with object(), reads and range-checks its fields in
     * order, and throws IpcException -32602 at the first bad field. It then calls the source
     * synchronously and wraps the encoded result in a completed future. No handler reads the
     * request argument. getItemIcon is the only handler that chains onto a future returned by the
     * source.
     */
    static IpcInterface definition(DashboardSource source) {
        // The OpenRPC text passed in here was fixed during class initialisation. Adding a method
        // or changing its parameters means editing both this builder chain and the matching entry
        // in EXPANDED_METHODS or OPEN_RPC.
        return IpcInterface.builder(INTERFACE_ID, INTERFACE_VERSION, "ProjectPal Dashboard")
                .openRpc(OPEN_RPC)
                .method("getSessionStatus", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.sessionStatus(), ProjectPalIpc::sessionValue))
                .method("getPlayerPosition", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.playerPosition(), ProjectPalIpc::positionValue))
                .method("getDashboardSnapshot", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.dashboardSnapshot(), ProjectPalIpc::dashboardValue))
                .method("getRecipeCatalogPage", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> completed(
                        source.recipeCatalogPage(requiredInt(object(params), "cursor", 0, Integer.MAX_VALUE)),
                        ProjectPalIpc::recipePageValue))
                .method("getCraftAvailability", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(
                                source.craftAvailability(requiredString(object(params), "recipeId", 320)),
                                ProjectPalIpc::craftAvailabilityValue))
                .method("getReadyCrafts", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.readyCrafts(recipeIds(object(params))),
                                ids -> strings(ids, 320, 16)))
                .method("getProcessingStations", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(
                                source.getProcessingStations(
                                        nullableString(object(params), "stationId", 128)),
                                ProjectPalIpc::processingValue))
                .method("invokeProcessing", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // Fields are read in the order of the constructor arguments, so when several
                    // are bad the error names the first of stationId, action, slot and itemId. The
                    // action is checked only for length here, between 1 and 16 characters. slot
                    // accepts any int from -1 up to Integer.MAX_VALUE.
                    IpcValue.ObjectValue input = object(params);
                    // itemId goes through nullableString, so an explicit nil reaches
                    // PzProcessing.Request as null, while stationId and action must be non-blank
                    // strings.
                    PzProcessing.Request processingRequest = new PzProcessing.Request(
                            requiredString(input, "stationId", 128),
                            requiredString(input, "action", 16),
                            requiredInt(input, "slot", -1, Integer.MAX_VALUE),
                            nullableString(input, "itemId", 320));
                    // The source returns a bare reason string, which the client receives wrapped
                    // as an object. For example, "queued" becomes {"reason":"queued"}. The same
                    // wrapping is repeated for invokeCraft, invokeInventoryAction and
                    // chooseInventoryMenu.
                    return completed(source.invokeProcessing(processingRequest), reason -> IpcValue.object(Map.of("reason",
                            IpcValue.string(reason))));
                })
                .method("invokeCraft", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // Unlike most handlers, this one treats one field as optional by checking
                    // containsKey before calling requiredInt.
                    IpcValue.ObjectValue input = object(params);
                    // When the batches key is absent the value defaults to 1. When it is present
                    // it must be an integer from 1 to PzCrafting.MAX_BATCHES inclusive. A present
                    // nil is rejected, because requiredInt accepts only a NumberValue.
                    int batches =
                            input.values().containsKey("batches") ? requiredInt(input, "batches", 1, PzCrafting.MAX_BATCHES)
                                    : 1;
                    // recipeId is checked only after batches, so a request where both are bad
                    // reports the batches error first.
                    return completed(source.invokeCraft(requiredString(input, "recipeId", 320), batches),
                            reason -> IpcValue.object(Map.of("reason", IpcValue.string(reason))));
                })
                .method("getItemIcon", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> source
                        .itemIcon(requiredString(object(params), "fullType", 320)).thenApply(
                                png -> png == null ? IpcValue.nil()
                                        : IpcValue.string(png)))
                .method("invokeInventoryAction", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> completed(
                        source.invokeInventoryAction(inventoryActionRequest(object(params))),
                        reason -> IpcValue.object(Map.of("reason", IpcValue.string(reason)))))
                .method("getInventoryMenu", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // itemId is required. sourceContainerId may be nil, in which case it reaches
                    // the source as null, but it may not be an empty or whitespace-only string.
                    IpcValue.ObjectValue input = object(params);
                    // Each menu option becomes an object with six fields. parentId is sent as nil
                    // when it is null, because Map.of throws NullPointerException on a null value.
                    // The options keep the order the source returned.
                    return completed(
                            source.inventoryMenu(requiredString(input, "itemId", 320),
                                    nullableString(input, "sourceContainerId", 320)),
                            options -> IpcValue
                                    .array(options.stream()
                                            .map(option -> IpcValue
                                                    .object(Map.of(
                                                            "id", IpcValue.string(
                                                                    option.id()), "parentId",
                                                            option.parentId() == null ? IpcValue.nil()
                                                                    : IpcValue.string(option.parentId()),
                                                            "label", IpcValue.string(
                                                                    option.label()),
                                                            "enabled", IpcValue.bool(option.enabled()),
                                                            "selectable", IpcValue.bool(
                                                                    option.selectable()),
                                                            "checked", IpcValue.bool(
                                                                    option.checked()))))
                                            .toList()));
                }).method("chooseInventoryMenu", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // Uses the same itemId and sourceContainerId checks as getInventoryMenu, plus
                    // an optionId of at most 64 characters. The three fields are read in the order
                    // itemId, sourceContainerId, optionId.
                    IpcValue.ObjectValue input = object(params);
                    // The reason string from the source is wrapped as {"reason": ...}, like the
                    // other action handlers.
                    return completed(
                            source.chooseInventoryMenu(requiredString(input, "itemId", 320),
                                    nullableString(input, "sourceContainerId", 320),
                                    requiredString(input, "optionId", 64)),
                            reason -> IpcValue.object(Map.of("reason", IpcValue.string(reason))));
                })
                .method("getMapManifest", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.mapManifest(), ProjectPalIpc::manifestValue))
                .method("getVectorCellPage", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // All four bounds are inclusive. cellX and cellY lie within ±1000000, cursor
                    // within 0..1000000 and limit within 1..512. So limit 0 or 513 fails with
                    // "limit is outside the allowed range", while 512 passes.
                    IpcValue.ObjectValue object = object(params);
                    int cellX = requiredInt(object, "cellX", -1000000, 1000000);
                    int cellY = requiredInt(object, "cellY", -1000000, 1000000);
                    int cursor = requiredInt(object, "cursor", 0, 1000000);
                    // limit is the last field checked, so a bad cursor is reported before a bad
                    // limit.
                    int limit = requiredInt(object, "limit", 1, 512);
                    return completed(source.vectorCellPage(cellX, cellY, cursor, limit),
                            ProjectPalIpc::vectorPageValue);
                })
                .method("getRevealMasks", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // The parameter object itself must be an object before cells is looked up.
                    IpcValue.ObjectValue object = object(params);
                    // require returns the raw value, and its type and size are checked by the
                    // condition that follows.
                    IpcValue cellsValue = object.require("cells");
                    // A single message covers three cases: cells is not an array, is empty, or has
                    // more than 64 entries. So both [] and a 65-entry array fail with -32602.
                    if (!(cellsValue instanceof IpcValue.ArrayValue array)
                            || array.values().isEmpty()
                            || array.values().size() > 64) {
                        // The error uses the same invalid-params code as the other validators,
                        // although this check is written inline rather than through a helper.
                        throw new IpcException(-32602,
                                "cells must contain between 1 and 64 coordinates");
                    }
                    // Presized to the validated count, which is at most 64.
                    ArrayList<ProjectPalModels.CellCoordinate> cells =
                            new ArrayList<>(array.values().size());
                    // Every entry must itself be an object with integer cellX and cellY within
                    // ±1000000. The first bad entry stops the loop, so no partial list reaches the
                    // source. Keys other than cellX and cellY are not read.
                    for (IpcValue value : array.values()) {
                        IpcValue.ObjectValue coordinate = object(value);
                        cells.add(new ProjectPalModels.CellCoordinate(
                                requiredInt(coordinate, "cellX", -1000000, 1000000),
                                requiredInt(coordinate, "cellY", -1000000, 1000000)));
                    }
                    // The coordinates are passed in request order, and duplicates are kept as
                    // sent.
                    return completed(source.revealMasks(cells), ProjectPalIpc::revealPageValue);
                })
                .method("getStaffSnapshot", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.staffSnapshot(),
                                ProjectPalIpc::staffSnapshotValue))
                .method("setStaffToggle", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // enabled must be a real boolean value. A number or the string "true" is
                    // rejected rather than converted.
                    IpcValue.ObjectValue object = object(params);
                    // The id is checked only for non-blank text of at most 64 characters. Which
                    // ids are accepted beyond that is decided by the source.
                    String id = requiredString(object, "id", 64);
                    boolean enabled = requiredBoolean(object, "enabled");
                    // setStaffToggle and invokeStaffAction share staffActionValue, so both replies
                    // have the same shape.
                    return completed(source.setStaffToggle(id, enabled), ProjectPalIpc::staffActionValue);
                })
                .method("invokeStaffAction", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> {
                    // Only id is read, under the same 64-character rule as setStaffToggle.
                    String id = requiredString(object(params), "id", 64);
                    return completed(source.invokeStaffAction(id), ProjectPalIpc::staffActionValue);
                })
                .method("getMapState", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.mapState(), ProjectPalIpc::mapStateValue))
                .method("getEntityOverlay", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> completed(
                        source.entityOverlay(), ProjectPalIpc::entityOverlayValue))
                .method("validateMapAction", ExecutionMode.GAME_THREAD, TIMEOUT, (request, params) -> completed(
                        source.validateMapAction(mapActionRequest(object(params))),
                        ProjectPalIpc::mapActionValidationValue))
                .method("invokeMapAction", ExecutionMode.GAME_THREAD, TIMEOUT,
                        (request, params) -> completed(source.invokeMapAction(mapActionRequest(object(params))),
                                ProjectPalIpc::mapActionResultValue))
                .build();
    }

    /**
     * Builds the same interface with every handler backed by UnavailableSource. Parameter
     * validation still runs first, so a malformed call fails with -32602, while a well-formed call
     * ends in the no-character unavailable error.
     */
    static IpcInterface definition() {
        return definition(new UnavailableSource());
    }

    /**
     * Both the source call and the encoder run on the calling thread before the future exists. The
     * source value is computed while the argument list is built, so an exception from either one
     * leaves the handler directly and never completes this future exceptionally.
     */
    private static <T> CompletableFuture<IpcValue> completed(
            T value, Function<T, IpcValue> encode) {
        // The future returned here is already complete, so the IPC layer's timeout never applies
        // to the work done in encode.
        return CompletableFuture
                .completedFuture(encode.apply(value));
    }

    /**
     * A two-field reply. Map.of gives no defined key order, unlike the LinkedHashMap-built replies
     * further down.
     */
    private static IpcValue sessionValue(ProjectPalModels.SessionStatus status) {
        return IpcValue.object(Map.of("state", IpcValue.string(status.state()), "mapAvailable",
                IpcValue.bool(status.mapAvailable())));
    }

    /**
     * The three coordinates pass through IpcValue.number unchanged, and the schema types all of
     * them as number, z included.
     */
    private static IpcValue positionValue(ProjectPalModels.PlayerPosition position) {
        return IpcValue.object(Map.of("x", IpcValue.number(position.x()), "y", IpcValue.number(position.y()),
                "z", IpcValue.number(position.z())));
    }

    /**
     * Builds the character and inventory objects with LinkedHashMap so their keys keep insertion
     * order. Strings are clamped with text() and lists with limit or strings(), for example at
     * most 256 traits of 256 characters each and 128 moodles.
     */
    private static IpcValue dashboardValue(ProjectPalModels.DashboardSnapshot dashboard) {
        ProjectPalModels.CharacterStatus character = dashboard.character();
        // Insertion order here fixes the key order of the character object as name, occupation,
        // traits and so on, down to moodles.
        LinkedHashMap<String, IpcValue> characterValue = new LinkedHashMap<>();
        // A null name or occupation becomes an empty string. Longer values are cut to 256
        // characters, which matches the schema's maxLength.
        characterValue.put("name", text(character.name(), 256));
        characterValue.put("occupation", text(character.occupation(), 256));
        // strings caps the count first and then the length, so 300 traits yield the first 256,
        // each cut to 256 characters.
        characterValue.put("traits", strings(character.traits(), 256, 256));
        // The weight and count fields are copied unchanged. The schema's minimum and maximum
        // bounds on them are not enforced here.
        characterValue.put("bodyWeight", IpcValue.number(character.bodyWeight()));
        characterValue.put("carriedWeight", IpcValue.number(character.carriedWeight()));
        characterValue.put("carryingCapacity", IpcValue.number(character.carryingCapacity()));
        characterValue.put("hoursSurvived", IpcValue.number(character.hoursSurvived()));
        characterValue.put("kills", IpcValue.number(character.kills()));
        characterValue.put("overallHealth", IpcValue.number(character.overallHealth()));
        // limit(128) keeps the first 128 moodles. Their id, name and description are clamped to
        // 256, 256 and 1024 characters, but polarity goes through IpcValue.string unclamped.
        characterValue.put("moodles",
                IpcValue.array(character.moodles().stream().limit(128L)
                        .map(moodle -> IpcValue.object(Map.of("id", text(moodle.id(), 256), "name",
                                text(moodle.name(), 256), "description",
                                text(moodle.description(), 1024), "level",
                                IpcValue.number(moodle.level()), "polarity",
                                IpcValue.string(moodle.polarity()))))
                        .toList()));
        // The inventory half is built separately and joined with the character object in the final
        // Map.of.
        ProjectPalModels.InventorySnapshot inventory = dashboard.inventory();
        LinkedHashMap<String, IpcValue> inventoryValue = new LinkedHashMap<>();
        // Each top-level item is encoded recursively through inventoryNodeValue, children
        // included. No count or depth limit is applied at this point, so the sizes reported below
        // come from the snapshot.
        inventoryValue.put("items", IpcValue
                .array(inventory.items().stream().map(ProjectPalIpc::inventoryNodeValue).toList()));
        // The truncated flag and its reasons are copied from the snapshot. This code decides none
        // of them.
        inventoryValue.put("truncated", IpcValue.bool(inventory.truncated()));
        // At most 8 truncation reasons are kept, each cut to 64 characters.
        inventoryValue.put("reasons", strings(inventory.truncationReasons(), 64, 8));
        // visitedNodes, maxDepth and maxNodes are copied from the snapshot. The schema fixes
        // maxDepth at 8 and maxNodes at 1000 as literal consts.
        inventoryValue.put("visitedNodes", IpcValue.number(inventory.visitedNodes()));
        inventoryValue.put("maxDepth", IpcValue.number(inventory.maxDepth()));
        inventoryValue.put("maxNodes", IpcValue.number(inventory.maxNodes()));
        // The outer object has two keys, so Map.of is used here, with no defined key order.
        return IpcValue.object(Map.of("character", IpcValue.object(characterValue), "inventory",
                IpcValue.object(inventoryValue)));
    }

    /**
     * Encodes the station list plus an optional selected detail. A null selected becomes nil.
     * Otherwise it becomes an eight-field object whose slots and jobs are nested arrays.
     */
    private static IpcValue processingValue(PzProcessing.Snapshot snapshot) {
        PzProcessing.Detail selected = snapshot.selected();
        // Each station row carries id, name, x, y and occupied. The slot objects use all ten pairs
        // Map.of accepts, so adding another slot field would require Map.ofEntries or a
        // LinkedHashMap.
        return IpcValue.object(Map.of("stations",
                IpcValue.array(snapshot.stations().stream()
                        .map(station -> IpcValue.object(Map.of("id", IpcValue.string(station.id()),
                                "name", IpcValue.string(station.name()), "x",
                                IpcValue.number(station.x()), "y", IpcValue.number(station.y()),
                                "occupied", IpcValue.bool(station.occupied()))))
                        .toList()),
                "selected", selected == null ? IpcValue.nil()
                        : IpcValue.object(Map.of("id", IpcValue.string(selected.id()), "mode",
                                IpcValue.string(selected.mode()), "readyRecipe",
                                selected.readyRecipe() == null ? IpcValue.nil()
                                        : IpcValue.string(selected.readyRecipe()),
                                "readyName",
                                selected.readyName() == null ? IpcValue.nil()
                                        : IpcValue.string(selected.readyName()),
                                "active", IpcValue.number(selected.active()), "busy",
                                IpcValue.bool(selected.busy()), "slots",
                                IpcValue.array(selected.slots().stream()
                                        .map(slot -> IpcValue.object(
                                                Map.of("id", IpcValue.number(slot.id()),
                                                        "kind", IpcValue.string(slot.kind()),
                                                        "direction",
                                                        IpcValue.string(slot.direction()), "amount",
                                                        IpcValue.number(slot.amount()), "capacity",
                                                        IpcValue.number(slot.capacity()), "progress",
                                                        IpcValue.number(slot.progress()), "locked",
                                                        IpcValue.bool(slot.locked()), "contents",
                                                        IpcValue.string(slot.contents()), "items",
                                                        processingItems(slot.items()), "candidates",
                                                        processingItems(slot.candidates()))))
                                        .toList()),
                                "jobs", IpcValue.array(selected.jobs().stream()
                                        .map(job -> IpcValue
                                                .object(Map.of("name", IpcValue.string(job.name()),
                                                        "progress", IpcValue.number(job.progress()),
                                                        "ingredients", strings(job.ingredients(), 320,
                                                                128))))
                                        .toList())))));
    }

    /**
     * Shared by a slot's items and candidates lists. Each item becomes three string fields, with
     * no truncation and no count limit.
     */
    private static IpcValue processingItems(List<PzProcessing.ItemView> items) {
        return IpcValue.array(items.stream()
                .map(item -> IpcValue.object(Map.of("id", IpcValue.string(item.id()),
                        "fullType", IpcValue.string(item.fullType()), "name",
                        IpcValue.string(item.name()))))
                .toList());
    }

    /**
     * station is optional and sent as nil when null. Each input reports only satisfied and
     * selected, and the inputs keep the source's order.
     */
    private static IpcValue craftAvailabilityValue(PzCrafting.Availability availability) {
        return IpcValue.object(Map.of("reason", IpcValue.string(availability.reason()), "station",
                availability.station() == null ? IpcValue.nil()
                        : IpcValue.string(availability.station()),
                "maxBatches", IpcValue.number(availability.maxBatches()), "inputs",
                IpcValue.array(availability.inputs().stream()
                        .map(input -> IpcValue.object(Map.of("satisfied",
                                IpcValue.bool(input.satisfied()), "selected",
                                IpcValue.number(input.selected()))))
                        .toList())));
    }

    /**
     * A null nextCursor is sent as nil, and a non-null one is sent as an int through intValue.
     * Map.of accepts at most ten key-value pairs, so the eleven recipe fields go through
     * Map.ofEntries.
     */
    private static IpcValue recipePageValue(PzRecipeCatalog.Page page) {
        // The list of recipes is sent in full. The page size comes from the source, since this
        // encoder applies no limit.
        return IpcValue.object(Map.of("nextCursor",
                page.nextCursor() == null ? IpcValue.nil() : IpcValue.number(page.nextCursor().intValue()),
                "recipes", IpcValue.array(page.recipes().stream()
                        .map(recipe -> IpcValue
                                .object(Map.ofEntries(Map.entry("id", IpcValue.string(recipe.id())),
                                        Map.entry("name", IpcValue.string(recipe.name())),
                                        Map.entry("family", IpcValue.string(recipe.family())),
                                        Map.entry("category", IpcValue.string(recipe.category())),
                                        Map.entry("source", IpcValue.string(recipe.source())),
                                        Map.entry("modId", IpcValue.string(recipe.modId())),
                                        Map.entry("setup", IpcValue.string(recipe.setup())),
                                        Map.entry("learn", IpcValue.bool(recipe.learn())),
                                        Map.entry("skills", IpcValue.array(recipe.skills().stream()
                                                .map(IpcValue::string).toList())),
                                        Map.entry("inputs", recipeLines(recipe.inputs())),
                                        Map.entry("outputs", recipeLines(recipe.outputs())))))
                        .toList())));
    }

    /**
     * Used for both inputs and outputs. Each line has seven keys: its alternative item choices as
     * fullType and name pairs, the label, amount, maxAmount, unit, the retained flag and chance.
     */
    private static IpcValue recipeLines(List<PzRecipeCatalog.Line> lines) {
        return IpcValue.array(lines.stream()
                .map(line -> IpcValue.object(Map.of("choices",
                        IpcValue.array(line.choices().stream()
                                .map(choice -> IpcValue
                                        .object(Map.of("fullType", IpcValue.string(choice.fullType()),
                                                "name", IpcValue.string(choice.name()))))
                                .toList()),
                        "label", IpcValue.string(line.label()), "amount", IpcValue.number(line.amount()),
                        "maxAmount", IpcValue.number(line.maxAmount()), "unit",
                        IpcValue.string(line.unit()), "retained", IpcValue.bool(line.retained()),
                        "chance", IpcValue.number(line.chance()))))
                .toList());
    }

    /**
     * A recursive encoder: each node calls itself for its children, so the output is exactly as
     * deep as the source tree and no limit is applied here. The LinkedHashMap keeps key order and
     * holds up to fifteen fields, more than Map.of accepts.
     */
    private static IpcValue inventoryNodeValue(ProjectPalModels.InventoryNode node) {
        LinkedHashMap<String, IpcValue> value = new LinkedHashMap<>();
        // id allows 320 characters, while fullType and name allow 256, matching the node schema's
        // maxLength values.
        value.put("id", text(node.id(), 320));
        value.put("fullType", text(node.fullType(), 256));
        value.put("name", text(node.name(), 256));
        // The quantity, uses and weight fields are copied unchanged. The schema minimums of 1, 0
        // and 0 are not checked here.
        value.put("quantity", IpcValue.number(node.quantity()));
        value.put("uses", IpcValue.number(node.uses()));
        value.put("weight", IpcValue.number(node.weight()));
        // condition is a boxed value that may be null. Null becomes nil, and a value is sent
        // through intValue.
        value.put("condition",
                node.condition() == null ? IpcValue.nil() : IpcValue.number(node.condition().intValue()));
        // conditionMax follows the same rule as condition: nil when null, otherwise an int.
        value.put("conditionMax", node.conditionMax() == null ? IpcValue.nil()
                : IpcValue.number(node.conditionMax().intValue()));
        value.put("equipped", IpcValue.bool(node.equipped()));
        value.put("worn", IpcValue.bool(node.worn()));
        value.put("favorite", IpcValue.bool(node.favorite()));
        value.put("isContainer", IpcValue.bool(node.isContainer()));
        // When stackKey is null it is left out of the object entirely rather than sent as nil. The
        // node schema does not list it as required.
        if (node.stackKey() != null)
            value.put("stackKey", IpcValue.string(node.stackKey()));
        // Keeps at most the first 3 actions, each cut to 16 characters.
        value.put("actions", strings(node.actions(), 16, 3));
        // Children recurse through this same method. An empty children list gives an empty array,
        // which is the only thing the deepest schema level allows.
        value.put("children", IpcValue
                .array(node.children().stream().map(ProjectPalIpc::inventoryNodeValue).toList()));
        return IpcValue.object(value);
    }

    /**
     * Copies ten fields in a fixed order. The schema fixes cellSize at 256 and revealUnitSize at
     * 32, while this code sends whatever values the manifest holds.
     */
    private static IpcValue manifestValue(ProjectPalModels.MapManifest manifest) {
        // LinkedHashMap keeps the ten manifest keys in the order they are put.
        LinkedHashMap<String, IpcValue> value = new LinkedHashMap<>();
        value.put("state", IpcValue.string(manifest.state()));
        value.put("generation", IpcValue.number(manifest.generation()));
        value.put("cellSize", IpcValue.number(manifest.cellSize()));
        value.put("revealUnitSize", IpcValue.number(manifest.revealUnitSize()));
        value.put("minCellX", IpcValue.number(manifest.minCellX()));
        value.put("minCellY", IpcValue.number(manifest.minCellY()));
        value.put("maxCellX", IpcValue.number(manifest.maxCellX()));
        value.put("maxCellY", IpcValue.number(manifest.maxCellY()));
        value.put("sourceCount", IpcValue.number(manifest.sourceCount()));
        value.put("failedSourceCount", IpcValue.number(manifest.failedSourceCount()));
        return IpcValue.object(value);
    }

    /**
     * cursor and nextCursor come from the page, and a null nextCursor is sent as nil. Primitives
     * keep the source's order, each with its shape, category and list of x/y points.
     */
    private static IpcValue vectorPageValue(ProjectPalModels.VectorCellPage page) {
        // Built in insertion order. The primitives array is added last, after the scalar fields.
        LinkedHashMap<String, IpcValue> value = new LinkedHashMap<>();
        value.put("generation", IpcValue.number(page.generation()));
        value.put("cellX", IpcValue.number(page.cellX()));
        value.put("cellY", IpcValue.number(page.cellY()));
        value.put("cursor", IpcValue.number(page.cursor()));
        value.put("nextCursor", page.nextCursor() == null ? IpcValue.nil()
                : IpcValue.number(page.nextCursor().intValue()));
        value.put("sourceTruncated", IpcValue.bool(page.sourceTruncated()));
        // Point lists are not limited here, while the schema allows 2 to 3 points and at most 512
        // primitives per page.
        value.put("primitives", IpcValue.array(page.primitives().stream()
                .map(primitive -> IpcValue.object(Map.of("shape", IpcValue.string(primitive.shape()),
                        "category", IpcValue.string(primitive.category()), "points",
                        IpcValue.array(primitive.points().stream()
                                .map(point -> IpcValue.object(Map.of("x", IpcValue.number(point.x()), "y",
                                        IpcValue.number(point.y()))))
                                .toList()))))
                .toList()));
        return IpcValue.object(value);
    }

    /**
     * Each cell's known list is sent as an array of booleans in list order. The schema expects
     * exactly 64 entries per cell and at most 64 cells.
     */
    private static IpcValue revealPageValue(ProjectPalModels.RevealPage page) {
        return IpcValue.object(Map.of("generation", IpcValue.number(page.generation()), "cells",
                IpcValue.array(page.cells().stream()
                        .map(cell -> IpcValue.object(Map.of("cellX", IpcValue.number(cell.cellX()),
                                "cellY", IpcValue.number(cell.cellY()), "known",
                                IpcValue.array(cell.known().stream().map(IpcValue::bool).toList()))))
                        .toList())));
    }

    /**
     * Only id is clamped, to 64 characters. active is a boxed Boolean and is sent as nil when
     * null.
     */
    private static IpcValue staffSnapshotValue(ProjectPalModels.StaffSnapshot snapshot) {
        return IpcValue.object(Map.of("controls", IpcValue.array(snapshot.controls().stream()
                .map(control -> IpcValue.object(Map.of("id", text(control.id(), 64), "panel",
                        IpcValue.string(control.panel()), "kind", IpcValue.string(control.kind()),
                        "active",
                        control.active() == null ? IpcValue.nil()
                                : IpcValue.bool(control.active().booleanValue()))))
                .toList())));
    }

    /**
     * Shared by setStaffToggle and invokeStaffAction. id is cut to 64 characters, reason passes
     * through unclamped, and a null active becomes nil.
     */
    private static IpcValue staffActionValue(ProjectPalModels.StaffActionResult result) {
        return IpcValue.object(Map.of("id", text(result.id(), 64), "success",
                IpcValue.bool(result.success()), "reason", IpcValue.string(result.reason()), "active",
                result.active() == null ? IpcValue.nil() : IpcValue.bool(result.active().booleanValue())));
    }

    /**
     * loadedArea is read without a null check, so a null area from the source throws
     * NullPointerException here. Its six bounds are sent as numbers.
     */
    private static IpcValue mapStateValue(ProjectPalModels.MapState state) {
        ProjectPalModels.LoadedArea area = state.loadedArea();
        return IpcValue.object(Map.of("hideUnvisited", IpcValue.bool(state.hideUnvisited()),
                "entityOverlayAuthorized", IpcValue.bool(state.entityOverlayAuthorized()), "loadedArea",
                IpcValue.object(Map.of("minX", IpcValue.number(area.minX()), "minY",
                        IpcValue.number(area.minY()), "maxX", IpcValue.number(area.maxX()), "maxY",
                        IpcValue.number(area.maxY()), "minFloor", IpcValue.number(area.minFloor()),
                        "maxFloor", IpcValue.number(area.maxFloor())))));
    }

    /**
     * Players carry a username clamped to 256 characters and a local flag, while zombies carry
     * only coordinates. Both lists are sent in full, with no limit applied here.
     */
    private static IpcValue entityOverlayValue(ProjectPalModels.EntityOverlay overlay) {
        return IpcValue.object(Map.of("currentFloor", IpcValue.number(overlay.currentFloor()), "players",
                IpcValue.array(overlay.players().stream()
                        .map(player -> IpcValue.object(Map.of("username", text(player.username(), 256),
                                "x", IpcValue.number(player.x()), "y", IpcValue.number(player.y()), "z",
                                IpcValue.number(player.z()), "local", IpcValue.bool(player.local()))))
                        .toList()),
                "zombies", IpcValue.array(overlay.zombies().stream()
                        .map(zombie -> IpcValue.object(Map.of("x", IpcValue.number(zombie.x()), "y",
                                IpcValue.number(zombie.y()), "z", IpcValue.number(zombie.z()))))
                        .toList())));
    }

    /**
     * Nine fields kept in insertion order. The four corner values come from the validation result
     * and not from the request.
     */
    private static IpcValue mapActionValidationValue(
            ProjectPalModels.MapActionValidation validation) {
        // A LinkedHashMap keeps valid, reason, loaded, floorLocked, effectiveFloor and the corner
        // values in the order they are put.
        LinkedHashMap<String, IpcValue> value = new LinkedHashMap<>();
        value.put("valid", IpcValue.bool(validation.valid()));
        value.put("reason", IpcValue.string(validation.reason()));
        value.put("loaded", IpcValue.bool(validation.loaded()));
        value.put("floorLocked", IpcValue.bool(validation.floorLocked()));
        value.put("effectiveFloor", IpcValue.number(validation.effectiveFloor()));
        value.put("x1", IpcValue.number(validation.x1()));
        value.put("y1", IpcValue.number(validation.y1()));
        value.put("x2", IpcValue.number(validation.x2()));
        value.put("y2", IpcValue.number(validation.y2()));
        return IpcValue.object(value);
    }

    /**
     * A five-field reply. requested and effectiveFloor are taken from the result as reported by
     * the source.
     */
    private static IpcValue mapActionResultValue(ProjectPalModels.MapActionResult result) {
        return IpcValue.object(Map.of("action", IpcValue.string(result.action()), "success",
                IpcValue.bool(result.success()), "reason", IpcValue.string(result.reason()),
                "effectiveFloor", IpcValue.number(result.effectiveFloor()), "requested",
                IpcValue.number(result.requested())));
    }

    /**
     * Null becomes an empty string, and a string longer than maxLength keeps only its first
     * maxLength chars. For example, text("abcdef", 4) yields "abcd", while shorter strings pass
     * unchanged. Lengths count UTF-16 char units.
     */
    private static IpcValue.StringValue text(String value, int maxLength) {
        String safe = value == null ? "" : value;
        if (safe.length() > maxLength)
            safe = safe.substring(0, maxLength);
        return IpcValue.string(safe);
    }

    /**
     * Caps the item count before clamping each string. For example, 20 actions with maxLength 16
     * and maxItems 3 keep the first 3, each at most 16 chars. A null entry becomes an empty string
     * through text.
     */
    private static IpcValue strings(List<String> values, int maxLength, int maxItems) {
        return IpcValue
                .array(values.stream().limit(maxItems).map(value -> text(value, maxLength)).toList());
    }

    /**
     * Every handler passes params through here. A positional array or any other non-object value
     * fails with -32602, the JSON-RPC invalid-params code that every validation error in this
     * class uses.
     */
    private static IpcValue.ObjectValue object(IpcValue value) {
        if (value instanceof IpcValue.ObjectValue object)
            return object;
        throw new IpcException(-32602, "Parameters must be an object");
    }

    /**
     * Parses the recipeIds list for getReadyCrafts. The 320-character bound matches
     * requiredString's limit for recipeId elsewhere.
     */
    private static List<String> recipeIds(IpcValue.ObjectValue input) {
        // One message covers a non-array value, an empty array and an array of more than 16
        // entries.
        if (!(input.require("recipeIds") instanceof IpcValue.ArrayValue array)
                || array.values().isEmpty() || array.values().size() > 16)
            throw new IpcException(-32602,
                    "recipeIds must contain between 1 and 16 recipes");
        // Presized to the checked count, which is 1 to 16.
        ArrayList<String> ids = new ArrayList<>(array.values().size());
        for (IpcValue value : array.values()) {
            // Each entry must be a string that is not blank and is at most 320 chars. The first
            // bad entry aborts the whole call, so a partial list never reaches the source.
            if (!(value instanceof IpcValue.StringValue id) || id.value().isBlank()
                    || id.value().length() > 320)
                throw new IpcException(-32602,
                        "recipeIds entries must be non-empty recipe IDs");
            // Values are kept as sent, without trimming, and duplicates are not removed.
            ids.add(id.value());
        }
        return ids;
    }

    /**
     * Runs three checks in order: type, exactness, then range. A non-number and a non-exact number
     * both report "must be an integer", while a valid int outside the bounds reports the range
     * message. Bounds are inclusive, so bounds of 0 and 50 accept 0 and 50 but reject 51.
     */
    private static int requiredInt(IpcValue.ObjectValue object, String name, int minimum, int maximum) {
        if (!(object.require(name) instanceof IpcValue.NumberValue number))
            throw new IpcException(-32602, name + " must be an integer");
        final int value;
        try {
            // intValueExact throws ArithmeticException when the number has no exact int value, for
            // example 3000000000, which is past Integer.MAX_VALUE. That case is reported like a
            // type error.
            value = number.value().intValueExact();
        } catch (ArithmeticException error) {
            throw new IpcException(-32602, name + " must be an integer");
        }
        // Both ends are inclusive. For a minimum of -32, the value -32 passes and -33 fails.
        if (value < minimum || value > maximum)
            throw new IpcException(-32602, name + " is outside the allowed range");
        return value;
    }

    /**
     * Rejects non-strings, blank text (empty or whitespace only) and anything longer than
     * maxLength chars, all with one message that names the limit. For example: "action must be a
     * non-empty string of at most 16 characters".
     */
    private static String requiredString(IpcValue.ObjectValue object, String name, int maxLength) {
        if (!(object.require(name) instanceof IpcValue.StringValue string) || string.value().isBlank()
                || string.value().length() > maxLength)
            throw new IpcException(-32602,
                    name + " must be a non-empty string of at most " + maxLength + " characters");
        // The string is returned as sent. It is not trimmed, so leading or trailing spaces reach
        // the source.
        return string.value();
    }

    /**
     * Accepts only a BooleanValue. Strings such as "true" and the numbers 0 and 1 are rejected.
     */
    private static boolean requiredBoolean(IpcValue.ObjectValue object, String name) {
        if (!(object.require(name) instanceof IpcValue.BooleanValue value))
            throw new IpcException(-32602, name + " must be a boolean");
        return value.value();
    }

    /**
     * Builds the inventory request. action is only checked for length here. A destination is
     * allowed only for move: equip with a destination fails with -32602, while move with a nil
     * destination passes this code.
     */
    private static ProjectPalModels.InventoryActionRequest inventoryActionRequest(
            IpcValue.ObjectValue object) {
        // The four fields are read in the order action, itemId, source, destination, so a
        // malformed field is reported before the destination rule below.
        String action = requiredString(object, "action", 16);
        String itemId = requiredString(object, "itemId", 320);
        String source = nullableString(object, "sourceContainerId", 320);
        String destination = nullableString(object, "destinationContainerId", 320);
        // The literal "move" is on the left of equals, and the comparison is case-sensitive, so
        // "Move" counts as another action.
        if (!"move".equals(action) && destination != null)
            throw new IpcException(-32602,
                    "Only move accepts a destination container");
        // source and destination may both be null at this point.
        return new ProjectPalModels.InventoryActionRequest(action, itemId, source, destination);
    }

    /**
     * An explicit nil becomes null. Any other value must pass requiredString, so an empty string
     * is rejected instead of being treated as null.
     */
    private static String nullableString(IpcValue.ObjectValue object, String name, int maxLength) {
        // The value is compared with == against IpcValue.nil(), so the result depends on what
        // require returns for a nil entry.
        return object.require(name) == IpcValue.nil() ? null
                : requiredString(object, name, maxLength);
    }

    /**
     * Shared by validateMapAction and invokeMapAction, so both see the same limits. Coordinates
     * lie within ±10000000, floor within -32..32 and count within 0..50, all inclusive.
     */
    private static ProjectPalModels.MapActionRequest mapActionRequest(IpcValue.ObjectValue object) {
        // Fields are read in argument order, so the first bad one among action, x1, y1, x2, y2,
        // floor and count is the one reported.
        return new ProjectPalModels.MapActionRequest(requiredString(object, "action", 32),
                requiredInt(object, "x1", -10000000, 10000000),
                requiredInt(object, "y1", -10000000, 10000000),
                requiredInt(object, "x2", -10000000, 10000000),
                requiredInt(object, "y2", -10000000, 10000000),
                requiredInt(object, "floor", -32, 32), requiredInt(object, "count", 0, 50));
    }

    /**
     * A DashboardSource whose every method throws the no-character unavailable error. Each handler
     * built over it therefore fails only after its parameters have passed validation.
     */
    private static final class UnavailableSource implements DashboardSource {
        /**
         * Builds a new exception on each call through PzDashboardSource.unavailable with the
         * reason no-character. The callers throw whatever it returns.
         */
        private static IpcException unavailable() {
            return PzDashboardSource.unavailable("no-character");
        }

        /**
         * sessionStatus also throws, so getSessionStatus over this source returns an error instead
         * of a normal reply with state no-character.
         */
        @Override
        public ProjectPalModels.SessionStatus sessionStatus() {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.PlayerPosition playerPosition() {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.DashboardSnapshot dashboardSnapshot() {
            throw unavailable();
        }

        @Override
        public PzRecipeCatalog.Page recipeCatalogPage(int cursor) {
            throw unavailable();
        }

        @Override
        public PzCrafting.Availability craftAvailability(String recipeId) {
            throw unavailable();
        }

        @Override
        public List<String> readyCrafts(List<String> recipeIds) {
            throw unavailable();
        }

        /**
         * Action methods such as invokeCraft throw the same unavailable error, so over this source
         * no action reaches the game.
         */
        @Override
        public String invokeCraft(String recipeId, int batches) {
            throw unavailable();
        }

        @Override
        public PzProcessing.Snapshot getProcessingStations(String stationId) {
            throw unavailable();
        }

        @Override
        public String invokeProcessing(PzProcessing.Request request) {
            throw unavailable();
        }

        /**
         * Throws directly instead of returning a failed future, so getItemIcon's thenApply is
         * never reached with this source.
         */
        @Override
        public CompletableFuture<String> itemIcon(String fullType) {
            throw unavailable();
        }

        @Override
        public String invokeInventoryAction(ProjectPalModels.InventoryActionRequest request) {
            throw unavailable();
        }

        @Override
        public List<PzInventoryMenu.Option> inventoryMenu(String itemId, String sourceId) {
            throw unavailable();
        }

        @Override
        public String chooseInventoryMenu(String itemId, String sourceId, String optionId) {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.MapManifest mapManifest() {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.VectorCellPage vectorCellPage(int x, int y, int cursor, int limit) {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.RevealPage revealMasks(
                List<ProjectPalModels.CellCoordinate> cells) {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.StaffSnapshot staffSnapshot() {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.StaffActionResult setStaffToggle(String id, boolean enabled) {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.StaffActionResult invokeStaffAction(String id) {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.MapState mapState() {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.EntityOverlay entityOverlay() {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.MapActionValidation validateMapAction(
                ProjectPalModels.MapActionRequest request) {
            throw unavailable();
        }

        @Override
        public ProjectPalModels.MapActionResult invokeMapAction(
                ProjectPalModels.MapActionRequest request) {
            throw unavailable();
        }
    }

    /**
     * Schema text for the methods that come after getRevealMasks, spliced into OPEN_RPC. Repeated
     * fragments are written once as __NAME__ placeholders and filled in by the replace chain, and
     * each fragment is stripped so no leading or trailing newline enters the JSON. The text
     * hard-codes 5000 ms, -32070 and its message, repeating TIMEOUT and the UNAVAILABLE constants
     * by hand.
     */
    private static final String EXPANDED_METHODS = """
{
  "name": "project-pal.dashboard.getInventoryMenu",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "itemId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 320 } },
    { "name": "sourceContainerId", "required": true, "schema": { "type": ["string", "null"], "minLength": 1, "maxLength": 320 } }
  ],
  "result": { "name": "options", "schema": {
    "type": "array", "maxItems": 256, "items": {
      "type": "object", "additionalProperties": false,
      "properties": {
        "id": { "type": "string", "maxLength": 64 }, "parentId": { "type": ["string", "null"], "maxLength": 64 },
        "label": { "type": "string", "maxLength": 320 }, "enabled": { "type": "boolean" },
        "selectable": { "type": "boolean" }, "checked": { "type": "boolean" }
      },
      "required": ["id", "parentId", "label", "enabled", "selectable", "checked"]
    }
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.chooseInventoryMenu",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "itemId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 320 } },
    { "name": "sourceContainerId", "required": true, "schema": { "type": ["string", "null"], "minLength": 1, "maxLength": 320 } },
    { "name": "optionId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 64 } }
  ],
  "result": { "name": "choice", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": { "reason": { "type": "string", "enum": ["invoked", "menu-changed", "player-unavailable",
      "item-unavailable", "action-unavailable", "action-failed"] } }, "required": ["reason"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getProcessingStations",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "stationId", "required": true, "schema": { "type": ["string", "null"], "minLength": 1, "maxLength": 128 } }
  ],
  "result": { "name": "processingStations", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "stations": { "type": "array", "items": {
        "type": "object", "additionalProperties": false,
        "properties": { "id": { "type": "string" }, "name": { "type": "string" },
          "x": { "type": "integer" }, "y": { "type": "integer" }, "occupied": { "type": "boolean" } },
        "required": ["id", "name", "x", "y", "occupied"]
      } },
      "selected": {
        "type": ["object", "null"], "additionalProperties": false,
        "properties": {
          "id": { "type": "string" }, "mode": { "type": "string", "enum": ["Manual", "Automatic", "Passive"] },
          "readyRecipe": { "type": ["string", "null"] }, "readyName": { "type": ["string", "null"] },
          "active": { "type": "integer" }, "busy": { "type": "boolean" },
          "slots": { "type": "array", "items": {
            "type": "object", "additionalProperties": false,
            "properties": {
              "id": { "type": "integer" }, "kind": { "type": "string" }, "direction": { "type": "string" },
              "amount": { "type": "number" }, "capacity": { "type": "number" }, "progress": { "type": "number" },
              "locked": { "type": "boolean" }, "contents": { "type": "string" },
              "items": __PROCESSING_ITEMS__, "candidates": __PROCESSING_ITEMS__
            },
            "required": ["id", "kind", "direction", "amount", "capacity", "progress", "locked", "contents", "items", "candidates"]
          } },
          "jobs": { "type": "array", "items": {
            "type": "object", "additionalProperties": false,
            "properties": { "name": { "type": "string" }, "progress": { "type": "number" },
              "ingredients": { "type": "array", "items": { "type": "string" } } },
            "required": ["name", "progress", "ingredients"]
          } }
        },
        "required": ["id", "mode", "readyRecipe", "readyName", "active", "busy", "slots", "jobs"]
      }
    },
    "required": ["stations", "selected"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.invokeProcessing",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "stationId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 128 } },
    { "name": "action", "required": true, "schema": { "type": "string", "enum": ["load", "collect", "start", "fluids"] } },
    { "name": "slot", "required": true, "schema": { "type": "integer", "minimum": -1 } },
    { "name": "itemId", "required": true, "schema": { "type": ["string", "null"], "minLength": 1, "maxLength": 320 } }
  ],
  "result": { "name": "processingAction", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": { "reason": { "type": "string", "enum": ["queued", "opened", "busy", "station-unavailable",
      "station-in-use", "slot-unavailable", "item-unavailable", "action-unavailable", "inventory-full"] } },
    "required": ["reason"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getCraftAvailability",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "recipeId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 320 } }
  ],
  "result": { "name": "availability", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "reason": { "type": "string", "enum": ["ready", "missing-inputs", "surface-required", "station-required", "station-in-use", "character-requirements", "busy", "blocked", "unsupported", "player-unavailable", "unavailable"] },
      "station": { "type": ["string", "null"] },
      "maxBatches": { "type": "integer", "minimum": 0, "maximum": 100 },
      "inputs": { "type": "array", "items": {
        "type": "object", "additionalProperties": false,
        "properties": { "satisfied": { "type": "boolean" }, "selected": { "type": "number", "minimum": 0 } },
        "required": ["satisfied", "selected"]
      } }
    },
    "required": ["reason", "inputs"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getReadyCrafts",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "recipeIds", "required": true, "schema": { "type": "array", "minItems": 1, "maxItems": 16,
      "items": { "type": "string", "minLength": 1, "maxLength": 320 } } }
  ],
  "result": { "name": "readyRecipeIds", "schema": { "type": "array", "maxItems": 16,
    "items": { "type": "string", "minLength": 1, "maxLength": 320 } } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.invokeCraft",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "recipeId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 320 } },
    { "name": "batches", "required": false, "schema": { "type": "integer", "minimum": 1, "maximum": 100 } }
  ],
  "result": { "name": "craftAction", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "reason": { "type": "string", "enum": ["queued", "missing-inputs", "surface-required", "station-required", "station-in-use", "character-requirements", "busy", "blocked", "unsupported", "player-unavailable", "unavailable", "quantity-exceeds-max"] }
    },
    "required": ["reason"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getItemIcon",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "fullType", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 320 } }
  ],
  "result": { "name": "pngBase64", "schema": { "type": ["string", "null"], "maxLength": 24000 } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getRecipeCatalogPage",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "cursor", "required": true, "schema": { "type": "integer", "minimum": 0, "maximum": 2147483647 } }
  ],
  "result": { "name": "page", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "nextCursor": { "type": ["integer", "null"], "minimum": 0 },
      "recipes": { "type": "array", "maxItems": 12, "items": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "id": { "type": "string" }, "name": { "type": "string" }, "family": { "type": "string" },
          "category": { "type": "string" }, "source": { "type": "string" }, "modId": { "type": "string" },
          "setup": { "type": "string" }, "learn": { "type": "boolean" },
          "skills": { "type": "array", "items": { "type": "string" } },
          "inputs": __RECIPE_LINES__, "outputs": __RECIPE_LINES__
        },
        "required": ["id", "name", "family", "category", "source", "modId", "setup", "learn", "skills", "inputs", "outputs"]
      } }
    },
    "required": ["nextCursor", "recipes"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.invokeInventoryAction",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "action", "required": true, "schema": { "type": "string", "enum": ["move", "eat", "equip", "wear", "unequip", "drink", "smoke", "take"] } },
    { "name": "itemId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 320 } },
    { "name": "sourceContainerId", "required": true, "schema": { "type": ["string", "null"], "minLength": 1, "maxLength": 320 } },
    { "name": "destinationContainerId", "required": true, "schema": { "type": ["string", "null"], "minLength": 1, "maxLength": 320 } }
  ],
  "result": { "name": "inventoryAction", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": { "reason": { "type": "string", "enum": ["queued", "already-queued", "player-unavailable", "item-unavailable", "invalid-destination", "action-unavailable", "requirements-missing", "transfer-rejected", "action-failed"] } },
    "required": ["reason"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getStaffSnapshot",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [],
  "result": { "name": "snapshot", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": { "controls": { "type": "array", "maxItems": 19, "items": {
      "type": "object", "additionalProperties": false,
      "properties": {
        "id": { "type": "string", "maxLength": 64 },
        "panel": { "type": "string", "enum": ["cheats", "zombies", "items", "map"] },
        "kind": { "type": "string", "enum": ["toggle", "action", "map-point", "map-rectangle"] },
        "active": { "type": ["boolean", "null"] }
      },
      "required": ["id", "panel", "kind", "active"]
    } } },
    "required": ["controls"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.setStaffToggle",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [
    { "name": "id", "required": true, "schema": { "type": "string", "enum": ["god-mode", "invisibility", "fast-move", "see-players", "noclip", "instant-actions", "unlimited-carry", "unlimited-endurance", "unlimited-ammo", "build-cheat", "farming-cheat", "health-cheat", "mechanics-cheat", "always-day", "zombies-dont-attack"] } },
    { "name": "enabled", "required": true, "schema": { "type": "boolean" } }
  ],
  "result": { "name": "result", "schema": __STAFF_ACTION_RESULT_SCHEMA__ },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.invokeStaffAction",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [{ "name": "id", "required": true, "schema": { "type": "string", "const": "open-item-picker" } }],
  "result": { "name": "result", "schema": __STAFF_ACTION_RESULT_SCHEMA__ },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getMapState",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [],
  "result": { "name": "state", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "hideUnvisited": { "type": "boolean" },
      "entityOverlayAuthorized": { "type": "boolean" },
      "loadedArea": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "minX": { "type": "integer" }, "minY": { "type": "integer" },
          "maxX": { "type": "integer" }, "maxY": { "type": "integer" },
          "minFloor": { "type": "integer", "minimum": -32, "maximum": 32 },
          "maxFloor": { "type": "integer", "minimum": -32, "maximum": 32 }
        },
        "required": ["minX", "minY", "maxX", "maxY", "minFloor", "maxFloor"]
      }
    },
    "required": ["hideUnvisited", "entityOverlayAuthorized", "loadedArea"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.getEntityOverlay",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": [],
  "result": { "name": "overlay", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "currentFloor": { "type": "integer" },
      "players": { "type": "array", "maxItems": 100000, "items": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "username": { "type": "string", "maxLength": 256 },
          "x": { "type": "number" }, "y": { "type": "number" },
          "z": { "type": "integer" }, "local": { "type": "boolean" }
        },
        "required": ["username", "x", "y", "z", "local"]
      } },
      "zombies": { "type": "array", "maxItems": 100000, "items": {
        "type": "object", "additionalProperties": false,
        "properties": { "x": { "type": "number" }, "y": { "type": "number" }, "z": { "type": "integer" } },
        "required": ["x", "y", "z"]
      } }
    },
    "required": ["currentFloor", "players", "zombies"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.validateMapAction",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": __MAP_ACTION_PARAMS__,
  "result": { "name": "validation", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "valid": { "type": "boolean" },
      "reason": { "type": "string", "enum": ["ok", "unknown-action", "unauthorized", "invalid-map-chunk", "invalid-floor", "tile-unavailable", "invalid-count", "outside-loaded-area", "area-too-large"] },
      "loaded": { "type": "boolean" }, "floorLocked": { "type": "boolean" },
      "effectiveFloor": { "type": "integer", "minimum": -32, "maximum": 32 },
      "x1": { "type": "integer" }, "y1": { "type": "integer" },
      "x2": { "type": "integer" }, "y2": { "type": "integer" }
    },
    "required": ["valid", "reason", "loaded", "floorLocked", "effectiveFloor", "x1", "y1", "x2", "y2"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
},
{
  "name": "project-pal.dashboard.invokeMapAction",
  "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
  "params": __MAP_ACTION_PARAMS__,
  "result": { "name": "result", "schema": {
    "type": "object", "additionalProperties": false,
    "properties": {
      "action": { "type": "string", "enum": ["teleport", "place-horde", "remove-zombies"] },
      "success": { "type": "boolean" },
      "reason": { "type": "string", "enum": ["ok", "submitted", "unauthorized", "invalid-map-chunk", "invalid-floor", "tile-unavailable", "invalid-count", "outside-loaded-area", "area-too-large", "action-failed"] },
      "effectiveFloor": { "type": "integer", "minimum": -32, "maximum": 32 },
      "requested": { "type": "integer", "minimum": 0 }
    },
    "required": ["action", "success", "reason", "effectiveFloor", "requested"]
  } },
  "errors": __UNAVAILABLE_ERRORS__
}
""".replace("__RECIPE_LINES__", """
{ "type": "array", "items": {
  "type": "object", "additionalProperties": false,
  "properties": {
    "choices": { "type": "array", "items": {
      "type": "object", "additionalProperties": false,
      "properties": { "fullType": { "type": "string" }, "name": { "type": "string" } },
      "required": ["fullType", "name"]
    } },
    "label": { "type": "string" }, "amount": { "type": "number" }, "maxAmount": { "type": "number" },
    "unit": { "type": "string" }, "retained": { "type": "boolean" }, "chance": { "type": "number" }
  },
  "required": ["choices", "label", "amount", "maxAmount", "unit", "retained", "chance"]
} }
""".strip())
            .replace("__PROCESSING_ITEMS__", """
{ "type": "array", "items": {
  "type": "object", "additionalProperties": false,
  "properties": { "id": { "type": "string" }, "fullType": { "type": "string" }, "name": { "type": "string" } },
  "required": ["id", "fullType", "name"]
} }
""".strip()).replace("__STAFF_ACTION_RESULT_SCHEMA__", """
{
  "type": "object", "additionalProperties": false,
  "properties": {
    "id": { "type": "string", "maxLength": 64 },
    "success": { "type": "boolean" },
    "reason": { "type": "string", "enum": ["ok", "unknown-action", "unauthorized", "action-failed"] },
    "active": { "type": ["boolean", "null"] }
  },
  "required": ["id", "success", "reason", "active"]
}
""".strip())
            .replace("__MAP_ACTION_PARAMS__", """
[
  { "name": "action", "required": true, "schema": { "type": "string", "enum": ["teleport", "place-horde", "remove-zombies"] } },
  { "name": "x1", "required": true, "schema": { "type": "integer", "minimum": -10000000, "maximum": 10000000 } },
  { "name": "y1", "required": true, "schema": { "type": "integer", "minimum": -10000000, "maximum": 10000000 } },
  { "name": "x2", "required": true, "schema": { "type": "integer", "minimum": -10000000, "maximum": 10000000 } },
  { "name": "y2", "required": true, "schema": { "type": "integer", "minimum": -10000000, "maximum": 10000000 } },
  { "name": "floor", "required": true, "schema": { "type": "integer", "minimum": -32, "maximum": 32 } },
  { "name": "count", "required": true, "schema": { "type": "integer", "minimum": 0, "maximum": 50 } }
]
""".strip()).replace("__UNAVAILABLE_ERRORS__", """
[{
  "code": -32070,
  "message": "ProjectPal data unavailable",
  "data": { "schema": {
    "type": "object", "additionalProperties": false,
    "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
    "required": ["reason"]
  } }
}]
""".strip());

    /**
     * The full OpenRPC document handed to the builder. It must stay declared after
     * EXPANDED_METHODS, because static fields initialise in textual order. EXPANDED_METHODS is
     * computed by method calls rather than being a constant, so reading it earlier would yield
     * null and replace would throw NullPointerException during class initialisation. The inventory
     * node schema is generated at that time from PzDashboardSource.INVENTORY_MAX_DEPTH, while the
     * const 8 for maxDepth in the text is a literal.
     */
    private static final String OPEN_RPC = """
{
  "openrpc": "1.3.2",
  "info": { "title": "ProjectPal Dashboard", "version": "2.10.0" },
  "methods": [
    {
      "name": "project-pal.dashboard.getSessionStatus",
      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
      "params": [],
      "result": { "name": "status", "schema": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "state": { "type": "string", "enum": ["ready", "no-character"] },
          "mapAvailable": { "type": "boolean" }
        },
        "required": ["state", "mapAvailable"]
      } },
      "errors": [{ "code": -32070, "message": "ProjectPal data unavailable", "data": { "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
        "required": ["reason"]
      } } }]
    },
    {
      "name": "project-pal.dashboard.getPlayerPosition",
      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
      "params": [],
      "result": { "name": "position", "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "x": { "type": "number" }, "y": { "type": "number" }, "z": { "type": "number" } },
        "required": ["x", "y", "z"]
      } },
      "errors": [{ "code": -32070, "message": "ProjectPal data unavailable", "data": { "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
        "required": ["reason"]
      } } }]
    },
    {
      "name": "project-pal.dashboard.getDashboardSnapshot",
      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
      "params": [],
      "result": { "name": "dashboard", "schema": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "character": {
            "type": "object", "additionalProperties": false,
            "properties": {
              "name": { "type": "string", "maxLength": 256 },
              "occupation": { "type": "string", "maxLength": 256 },
              "traits": { "type": "array", "maxItems": 256, "items": { "type": "string", "maxLength": 256 } },
              "bodyWeight": { "type": "number" }, "carriedWeight": { "type": "number" },
              "carryingCapacity": { "type": "integer", "minimum": 0 }, "hoursSurvived": { "type": "number", "minimum": 0 },
              "kills": { "type": "integer", "minimum": 0 }, "overallHealth": { "type": "number", "minimum": 0, "maximum": 100 },
              "moodles": { "type": "array", "maxItems": 128, "items": {
                "type": "object", "additionalProperties": false,
                "properties": {
                  "id": { "type": "string", "maxLength": 256 }, "name": { "type": "string", "maxLength": 256 },
                  "description": { "type": "string", "maxLength": 1024 }, "level": { "type": "integer", "minimum": 1 },
                  "polarity": { "type": "string", "enum": ["good", "bad", "neutral"] }
                },
                "required": ["id", "name", "description", "level", "polarity"]
              } }
            },
            "required": ["name", "occupation", "traits", "bodyWeight", "carriedWeight", "carryingCapacity", "hoursSurvived", "kills", "overallHealth", "moodles"]
          },
          "inventory": {
            "type": "object", "additionalProperties": false,
            "properties": {
              "items": { "type": "array", "maxItems": 1000, "items": __INVENTORY_NODE_SCHEMA__ },
              "truncated": { "type": "boolean" },
              "reasons": { "type": "array", "maxItems": 8, "items": { "type": "string", "enum": ["node-limit", "depth-limit", "cycle"] } },
              "visitedNodes": { "type": "integer", "minimum": 0, "maximum": 1000 },
              "maxDepth": { "type": "integer", "const": 8 }, "maxNodes": { "type": "integer", "const": 1000 }
            },
            "required": ["items", "truncated", "reasons", "visitedNodes", "maxDepth", "maxNodes"]
          }
        },
        "required": ["character", "inventory"]
      } },
      "errors": [{ "code": -32070, "message": "ProjectPal data unavailable", "data": { "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
        "required": ["reason"]
      } } }]
    },
    {
      "name": "project-pal.dashboard.getMapManifest",
      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
      "params": [],
      "result": { "name": "manifest", "schema": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "state": { "type": "string", "enum": ["loading", "ready", "failed"] },
          "generation": { "type": "integer", "minimum": 0 }, "cellSize": { "type": "integer", "const": 256 },
          "revealUnitSize": { "type": "integer", "const": 32 },
          "minCellX": { "type": "integer" }, "minCellY": { "type": "integer" },
          "maxCellX": { "type": "integer" }, "maxCellY": { "type": "integer" },
          "sourceCount": { "type": "integer", "minimum": 0 }, "failedSourceCount": { "type": "integer", "minimum": 0 }
        },
        "required": ["state", "generation", "cellSize", "revealUnitSize", "minCellX", "minCellY", "maxCellX", "maxCellY", "sourceCount", "failedSourceCount"]
      } },
      "errors": [{ "code": -32070, "message": "ProjectPal data unavailable", "data": { "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
        "required": ["reason"]
      } } }]
    },
    {
      "name": "project-pal.dashboard.getVectorCellPage",
      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
      "params": [
        { "name": "cellX", "required": true, "schema": { "type": "integer", "minimum": -1000000, "maximum": 1000000 } },
        { "name": "cellY", "required": true, "schema": { "type": "integer", "minimum": -1000000, "maximum": 1000000 } },
        { "name": "cursor", "required": true, "schema": { "type": "integer", "minimum": 0, "maximum": 1000000 } },
        { "name": "limit", "required": true, "schema": { "type": "integer", "minimum": 1, "maximum": 512 } }
      ],
      "result": { "name": "page", "schema": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "generation": { "type": "integer", "minimum": 0 }, "cellX": { "type": "integer" }, "cellY": { "type": "integer" },
          "cursor": { "type": "integer", "minimum": 0 }, "nextCursor": { "type": ["integer", "null"], "minimum": 0 },
          "sourceTruncated": { "type": "boolean" },
          "primitives": { "type": "array", "maxItems": 512, "items": {
            "type": "object", "additionalProperties": false,
            "properties": {
              "shape": { "type": "string", "enum": ["polygon", "line"] },
              "category": { "type": "string", "enum": ["forest", "water", "road-trail", "road-tertiary", "road-secondary", "road-primary", "railway", "building-residential", "building-community-services", "building-hospitality", "building-industrial", "building-medical", "building-entertainment", "building-commercial", "fallback"] },
              "points": { "type": "array", "minItems": 2, "maxItems": 3, "items": {
                "type": "object", "additionalProperties": false,
                "properties": { "x": { "type": "number" }, "y": { "type": "number" } }, "required": ["x", "y"]
              } }
            },
            "required": ["shape", "category", "points"]
          } }
        },
        "required": ["generation", "cellX", "cellY", "cursor", "nextCursor", "sourceTruncated", "primitives"]
      } },
      "errors": [{ "code": -32070, "message": "ProjectPal data unavailable", "data": { "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
        "required": ["reason"]
      } } }]
    },
    {
      "name": "project-pal.dashboard.getRevealMasks",
      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
      "params": [{ "name": "cells", "required": true, "schema": {
        "type": "array", "minItems": 1, "maxItems": 64,
        "items": { "type": "object", "additionalProperties": false,
          "properties": {
            "cellX": { "type": "integer", "minimum": -1000000, "maximum": 1000000 },
            "cellY": { "type": "integer", "minimum": -1000000, "maximum": 1000000 }
          },
          "required": ["cellX", "cellY"]
        }
      } }],
      "result": { "name": "masks", "schema": {
        "type": "object", "additionalProperties": false,
        "properties": {
          "generation": { "type": "integer", "minimum": 0 },
          "cells": { "type": "array", "maxItems": 64, "items": {
            "type": "object", "additionalProperties": false,
            "properties": {
              "cellX": { "type": "integer" }, "cellY": { "type": "integer" },
              "known": { "type": "array", "minItems": 64, "maxItems": 64, "items": { "type": "boolean" } }
            },
            "required": ["cellX", "cellY", "known"]
          } }
        },
        "required": ["generation", "cells"]
      } },
      "errors": [{ "code": -32070, "message": "ProjectPal data unavailable", "data": { "schema": {
        "type": "object", "additionalProperties": false,
        "properties": { "reason": { "type": "string", "enum": ["no-character", "map-disabled", "map-loading", "map-failed", "cell-unavailable"] } },
        "required": ["reason"]
      } } }]
    },
    __EXPANDED_METHODS__
  ]
}
""".replace("__INVENTORY_NODE_SCHEMA__", inventoryNodeSchema(PzDashboardSource.INVENTORY_MAX_DEPTH))
            .replace("__EXPANDED_METHODS__", EXPANDED_METHODS);

    // Nests the node schema remainingDepth levels deep; the deepest level allows no children.
    private static String inventoryNodeSchema(int remainingDepth) {
        // A depth of 0 or less would never reach the depth-1 base case and would recurse until the
        // stack overflows. The check fails fast instead, and because this runs during class
        // initialisation the failure surfaces as an initialisation error.
        if (remainingDepth < 1)
            throw new IllegalArgumentException("Inventory schema depth must be positive");
        // At depth 1 only an empty children array is allowed. At deeper levels children holds up
        // to 1000 nodes of the next level down. For depth 3 the result nests node, node, node, and
        // the third node's children must be empty, so three node levels is the most the schema
        // accepts.
        String children =
                remainingDepth == 1 ? "{\"type\":\"array\",\"maxItems\":0}"
                        : "{\"type\":\"array\",\"maxItems\":1000,\"items\":"
                                + inventoryNodeSchema(remainingDepth - 1) + "}";
        // The template is filled with formatted, so the single %s marks where children goes, and
        // any literal percent sign added to this text must be written as %%. strip removes the
        // text block's trailing newline before the result is embedded in a parent schema. The
        // required list leaves out isContainer, stackKey and actions.
        return """
                {
                  "type": "object", "additionalProperties": false,
                  "properties": {
                    "id": { "type": "string", "maxLength": 320 },
                    "fullType": { "type": "string", "maxLength": 256 },
                    "name": { "type": "string", "maxLength": 256 },
                    "quantity": { "type": "integer", "minimum": 1 },
                    "uses": { "type": "integer", "minimum": 0 },
                    "weight": { "type": "number", "minimum": 0 },
                    "condition": { "type": ["integer", "null"], "minimum": 0 },
                    "conditionMax": { "type": ["integer", "null"], "minimum": 1 },
                    "equipped": { "type": "boolean" },
                    "worn": { "type": "boolean" },
                    "favorite": { "type": "boolean" },
                    "isContainer": { "type": "boolean" },
                    "stackKey": { "type": "string" },
                    "actions": { "type": "array", "maxItems": 8, "items": { "type": "string", "enum": ["move", "eat", "equip", "wear", "unequip", "drink", "smoke", "take"] } },
                    "children": %s
                  },
                  "required": ["id", "fullType", "name", "quantity", "uses", "weight", "condition", "conditionMax", "equipped", "worn", "favorite", "children"]
                }
                """
                .formatted(children).strip();
    }
}

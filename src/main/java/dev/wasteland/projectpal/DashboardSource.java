/*
 * Declares every call the dashboard makes into the game session, from status and inventory reads
 * through crafting, processing, inventory actions, staff controls and map queries and actions.
 * Each call is synchronous except itemIcon, which returns a future. Paged reads take a cursor:
 * recipeCatalogPage takes only a cursor, and vectorCellPage takes a cursor and a limit for one
 * cell.
 */
package dev.wasteland.projectpal;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Operations the dashboard calls against the running game session; map pages carry a generation
 * so a page from an older map build can be told apart from the current one.
 */
interface DashboardSource {
    ProjectPalModels.SessionStatus sessionStatus();
    ProjectPalModels.PlayerPosition playerPosition();
    ProjectPalModels.DashboardSnapshot dashboardSnapshot();
    PzRecipeCatalog.Page recipeCatalogPage(int cursor);
    PzCrafting.Availability craftAvailability(String recipeId);
    /**
     * Takes a list of recipe ids and returns a list of ids, so callers can check several recipes
     * in one call instead of calling craftAvailability once per recipe.
     */
    List<String> readyCrafts(List<String> recipeIds);
    String invokeCraft(String recipeId, int batches);
    PzProcessing.Snapshot getProcessingStations(String stationId);
    String invokeProcessing(PzProcessing.Request request);
    CompletableFuture<String> itemIcon(String fullType);
    String invokeInventoryAction(ProjectPalModels.InventoryActionRequest request);
    List<PzInventoryMenu.Option> inventoryMenu(String itemId, String sourceContainerId);
    String chooseInventoryMenu(String itemId, String sourceContainerId, String optionId);
    ProjectPalModels.MapManifest mapManifest();
    /**
     * The returned page carries a nextCursor that callers pass back as cursor to continue reading
     * the same cell.
     */
    ProjectPalModels.VectorCellPage vectorCellPage(int cellX, int cellY, int cursor, int limit);
    ProjectPalModels.RevealPage revealMasks(List<ProjectPalModels.CellCoordinate> cells);
    ProjectPalModels.StaffSnapshot staffSnapshot();
    ProjectPalModels.StaffActionResult setStaffToggle(String id, boolean enabled);
    ProjectPalModels.StaffActionResult invokeStaffAction(String id);
    ProjectPalModels.MapState mapState();
    ProjectPalModels.EntityOverlay entityOverlay();
    /**
     * Map actions have two steps: validateMapAction checks a request and invokeMapAction runs it,
     * and both take the same request record.
     */
    ProjectPalModels.MapActionValidation validateMapAction(ProjectPalModels.MapActionRequest request);
    ProjectPalModels.MapActionResult invokeMapAction(ProjectPalModels.MapActionRequest request);
}

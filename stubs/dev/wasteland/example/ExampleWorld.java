// Part of the example start, playing the game's part: a small world in the game stand-in.
package dev.wasteland.example;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dev.wasteland.api.LuaService;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.SandboxOptions;
import zombie.ZomboidFileSystem;
import zombie.characters.Capability;
import zombie.characters.CharacterProfession;
import zombie.characters.CharacterStat;
import zombie.characters.CharacterTrait;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.Role;
import zombie.characters.professions.CharacterProfessionDefinition;
import zombie.characters.traits.CharacterTraitDefinition;
import zombie.core.textures.Texture;
import zombie.entity.components.crafting.CraftBench;
import zombie.entity.components.crafting.CraftLogic;
import zombie.entity.components.fluids.Fluid;
import zombie.entity.components.fluids.FluidCategory;
import zombie.entity.components.fluids.FluidContainer;
import zombie.entity.components.resources.ResourceItem;
import zombie.entity.components.resources.ResourceType;
import zombie.gameStates.IngameState;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.Clothing;
import zombie.inventory.types.Food;
import zombie.inventory.types.HandWeapon;
import zombie.inventory.types.InventoryContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.MapFiles;
import zombie.network.GameClient;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.GameEntityScript;
import zombie.scripting.entity.components.crafting.CraftBenchScript;
import zombie.scripting.entity.components.crafting.CraftLogicScript;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.entity.components.crafting.InputScript;
import zombie.scripting.entity.components.crafting.OutputScript;
import zombie.scripting.entity.components.ui.UiConfigScript;
import zombie.scripting.objects.EvolvedRecipe;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.MoodleType;
import zombie.scripting.objects.Recipe;
import zombie.worldMap.WorldMapCell;
import zombie.worldMap.WorldMapData;
import zombie.worldMap.WorldMapFeature;
import zombie.worldMap.WorldMapGeometry;
import zombie.worldMap.WorldMapPoints;
import zombie.worldMap.WorldMapVisited;

/**
 * Player 0 stands at tile 100,100 on floor 0 of map cell 0,0, with a workbench to the east and a
 * kiln to the west holding a brick, three zombies nearby, and tiles 80..119 loaded around.
 */
public record ExampleWorld(IsoPlayer player, IsoCell cell, InventoryContainer bag, Food apple, InventoryItem water,
        HandWeapon axe, Clothing shirt, InventoryItem plank, InventoryItem nails, InventoryItem clay,
        InventoryItem brick, IsoObject workbench, IsoObject kiln, CraftLogic kilnLogic, CraftRecipe shelf) {

    /** The loader's Lua service: calls a global function of the game's Lua, pcall-style. */
    public static LuaService lua() {
        return (name, args) -> LuaManager.caller.pcall(LuaManager.thread, LuaManager.env.rawget(name), args);
    }

    /** Replaces whatever game state a previous world left. */
    public static ExampleWorld build() {
        LuaManager.reset();
        ScriptManager.instance = new ScriptManager();
        ZomboidFileSystem.instance = new ZomboidFileSystem();
        WorldMapData.byPath.clear();
        WorldMapVisited.instance = new WorldMapVisited();
        MapFiles.current.clear();
        GameClient.client = false;
        GameClient.instance = new GameClient();
        GameClient.IDToPlayerMap.clear();
        IsoPlayer.players = new IsoPlayer[4];
        SandboxOptions.getInstance().map.allowWorldMap.value = true;

        ScriptManager scripts = ScriptManager.instance;
        for (String[] item : new String[][]{{"Base.Apple", "Apple"}, {"Base.WaterBottle", "Water Bottle"},
                {"Base.Axe", "Axe"}, {"Base.Tshirt", "T-Shirt"}, {"Base.Schoolbag", "School Bag"},
                {"Base.Plank", "Plank"}, {"Base.Nails", "Nails"}, {"Base.Clay", "Clay"}, {"Base.Brick", "Brick"},
                {"Base.Shelf", "Shelf"}, {"Base.Stew", "Stew"}, {"Base.Carrot", "Carrot"}})
            scripts.add(new Item(item[0], item[1], new Texture(32, 32)));

        IsoPlayer player = new IsoPlayer();
        IsoPlayer.players[0] = player;
        player.username = "kate";
        player.x = 100.5f;
        player.y = 100.5f;
        player.descriptor.forename = "Kate";
        player.descriptor.surname = "Hollis";
        player.descriptor.profession = new CharacterProfession("carpenter");
        CharacterProfessionDefinition.definitions.put(player.descriptor.profession, new CharacterProfessionDefinition("Carpenter"));
        for (String trait : new String[]{"Strong", "Brave"}) {
            player.traits.known.add(new CharacterTrait(trait));
            CharacterTraitDefinition.definitions.put(new CharacterTrait(trait), new CharacterTraitDefinition(trait + " (trait)"));
        }
        player.moodles.levels.put(MoodleType.HUNGRY, 1);
        player.moodles.levels.put(MoodleType.THIRSTY, 2);
        player.stats.values.put(CharacterStat.THIRST, 0.2f);
        player.hoursSurvived = 26.5;
        player.zombieKills = 12;
        player.role = new Role("admin", EnumSet.allOf(Capability.class));

        Food apple = player.inventory.add(new Food("Base.Apple", "Apple"));
        apple.hungerChange = -10;
        apple.weight = 0.2f;
        InventoryItem water = player.inventory.add(new InventoryItem("Base.WaterBottle", "Water Bottle"));
        water.fluidContainer = new FluidContainer(new Fluid("Water", Set.of(FluidCategory.Water, FluidCategory.Beverage)), 0.8f, 1f);
        water.weight = 1f;
        HandWeapon axe = player.inventory.add(new HandWeapon("Base.Axe", "Axe"));
        axe.condition = 8;
        axe.weight = 3f;
        Clothing shirt = player.inventory.add(new Clothing("Base.Tshirt", "T-Shirt"));
        shirt.bodyLocation = "Tshirt";
        shirt.weight = 0.3f;
        player.wornItems.add(shirt);
        InventoryContainer bag = player.inventory.add(new InventoryContainer("Base.Schoolbag", "School Bag", 10));
        bag.canBeEquipped = "Back";
        bag.weight = 0.5f;
        InventoryItem plank = bag.inventory.add(new InventoryItem("Base.Plank", "Plank"));
        plank.weight = 2f;
        InventoryItem nails = bag.inventory.add(new InventoryItem("Base.Nails", "Nails"));
        nails.weight = 0.1f;
        InventoryItem clay = player.inventory.add(new InventoryItem("Base.Clay", "Clay"));
        clay.weight = 1f;

        CraftRecipe shelf = new CraftRecipe("Base", "MakeShelf");
        shelf.translationName = "Make Shelf";
        shelf.category = "Carpentry";
        shelf.ioLines.add(input("Base.Plank"));
        shelf.ioLines.add(input("Base.Nails"));
        shelf.ioLines.add(output("Base.Shelf"));
        CraftRecipe fire = new CraftRecipe("Base", "FireClay");
        fire.translationName = "Fire Clay";
        fire.tags.add("Kiln");
        fire.ioLines.add(input("Base.Clay"));
        fire.ioLines.add(output("Base.Brick"));
        scripts.craftRecipes.addAll(List.of(shelf, fire));
        CraftRecipe wall = new CraftRecipe("Base", "BuildWall");
        wall.buildable = true;
        wall.ioLines.add(input("Base.Plank"));
        scripts.buildableRecipes.add(wall);
        Recipe open = new Recipe("Base", "Cut Plank");
        open.sources.add(new Recipe.Source(List.of("Plank"), 0, 1, false));
        open.results.add(new Recipe.Result("Base.Nails", 2));
        scripts.recipes.add(open);
        EvolvedRecipe stew = new EvolvedRecipe("Base", "Stew");
        stew.baseItem = "Base.Apple";
        stew.resultItem = "Stew";
        stew.possibleItems.add(new EvolvedRecipe.Addition("Base.Carrot"));
        scripts.evolvedRecipes.add(stew);

        IsoCell cell = new IsoCell();
        for (int x = 80; x < 120; x++)
            for (int y = 80; y < 120; y++)
                cell.square(x, y, 0);
        cell.chunkMaps[0] = new IsoChunkMap(80, 80, 120, 120);
        cell.zombies.add(new IsoZombie(105.5f, 102.5f, 0));
        cell.zombies.add(new IsoZombie(105.2f, 102.7f, 0));
        cell.zombies.add(new IsoZombie(90.5f, 95.5f, 0));
        IsoMetaGrid grid = new IsoMetaGrid(0, 0, 1, 1);
        grid.lotDirectories.add("Westfield");
        IsoWorld.instance = new IsoWorld(grid, cell);

        GameEntityScript benchScript = new GameEntityScript("Workbench", "Workbench");
        CraftBenchScript benchRecipes = new CraftBenchScript();
        benchRecipes.recipes.add(shelf);
        benchScript.components.addAll(List.of(new UiConfigScript(), benchRecipes));
        IsoObject workbench = cell.square(101, 100, 0).add(new IsoObject("workbench_0", benchScript));
        CraftBench bench = new CraftBench();
        bench.recipes.add(shelf);
        workbench.components.add(bench);
        workbench.entityNetID = 7;

        GameEntityScript kilnScript = new GameEntityScript("Clay_Kiln", null);
        kilnScript.components.addAll(List.of(new UiConfigScript(), new CraftLogicScript("Kiln")));
        IsoObject kiln = cell.square(99, 100, 0).add(new IsoObject("kiln_0", kilnScript));
        CraftLogic kilnLogic = new CraftLogic();
        ResourceItem kilnInput = new ResourceItem(3);
        kilnInput.acceptedTypes.add("Base.Clay");
        kilnLogic.inputResources.add(kilnInput);
        ResourceItem kilnOutput = new ResourceItem(3);
        // A brick fired earlier waits in the output slot, so it can be collected at once.
        InventoryItem brick = new InventoryItem("Base.Brick", "Brick");
        brick.weight = 1f;
        kilnOutput.storedItems.add(brick);
        kilnLogic.outputResources.add(kilnOutput);
        kilnLogic.recipes.add(fire);
        kiln.components.add(kilnLogic);
        kiln.entityNetID = 8;
        scripts.gameEntities.addAll(List.of(benchScript, kilnScript));

        // One map directory with a ready world map: cell 0,0 holds a road and a clinic.
        ZomboidFileSystem.instance.files.put("media/maps/Westfield/worldmap.xml", "/maps/Westfield/worldmap.xml");
        WorldMapData data = WorldMapData.getOrCreateData("/maps/Westfield/worldmap.xml");
        data.ready = true;
        WorldMapCell mapCell = data.cell(0, 0);
        mapCell.features.add(new WorldMapFeature(Map.of("highway", "primary"),
                new WorldMapGeometry(WorldMapGeometry.Type.LineString, List.of(new WorldMapPoints(0, 128, 256, 128)))));
        mapCell.features.add(new WorldMapFeature(Map.of("building", "Medical"),
                new WorldMapGeometry(WorldMapGeometry.Type.Polygon, List.of(new WorldMapPoints(32, 32, 96, 32, 96, 96, 32, 96)))));
        MapFiles.current.add(new MapFiles("Westfield").addCell300(0, 0));
        WorldMapVisited.instance.setKnown(0, 0, 127, 127);
        KahluaTable worldMap = LuaManager.platform.newTable();
        worldMap.rawset("hideUnvisitedAreas", Boolean.TRUE);
        LuaManager.env.rawset("ISWorldMap_instance", worldMap);

        return new ExampleWorld(player, cell, bag, apple, water, axe, shirt, plank, nails, clay, brick, workbench,
                kiln, kilnLogic, shelf);
    }

    private static InputScript input(String fullType) {
        InputScript input = new InputScript(ResourceType.Item, 1);
        input.possibleInputItems.add(ScriptManager.instance.getSpecificItem(fullType));
        return input;
    }

    private static OutputScript output(String fullType) {
        OutputScript output = new OutputScript(ResourceType.Item, 1);
        output.possibleResultItems.add(ScriptManager.instance.getSpecificItem(fullType));
        return output;
    }

    /** The game's tick followed by the loader's after-tick hook. */
    public static void tick(IngameState state) {
        state.onTick();
        dev.wasteland.projectpal.ProjectPalIpc.afterTick(state);
    }
}

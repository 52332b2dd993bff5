// Stand-in for the game's older recipe script: sources and results by item type.
package zombie.scripting.objects;

import java.util.ArrayList;
import java.util.List;

public final class Recipe extends BaseScriptObject {
    public boolean hidden;
    public final String name;
    public String originalName;
    public String nearItem;
    public final List<Source> sources = new ArrayList<>();
    public final ArrayList<Result> results = new ArrayList<>();
    public ArrayList<String> requiredSkills;
    public Result result;

    public Recipe(String module, String name) {
        super(module);
        this.name = name;
        originalName = name;
    }

    public List<Source> getSource() {
        return sources;
    }

    public ArrayList<Result> getResults() {
        return results;
    }

    public Result getResult() {
        return result;
    }

    public ArrayList<String> getRequiredSkills() {
        return requiredSkills;
    }

    public String getFullType() {
        return module.getName() + "." + name;
    }

    public String getName() {
        return name;
    }

    public String getOriginalname() {
        return originalName;
    }

    public String getNearItem() {
        return nearItem;
    }

    public record Source(List<String> items, float use, int count, boolean keep) {
        public List<String> getItems() {
            return items;
        }

        public float getUse() {
            return use;
        }

        public int getCount() {
            return count;
        }

        public boolean isKeep() {
            return keep;
        }
    }

    public record Result(String fullType, int count) {
        public String getFullType() {
            return fullType;
        }

        public int getCount() {
            return count;
        }
    }
}

// Stand-in for the game's evolved (add-to-dish) recipe script.
package zombie.scripting.objects;

import java.util.ArrayList;
import java.util.List;

public final class EvolvedRecipe extends BaseScriptObject {
    public final String name;
    public String untranslatedName;
    public String baseItem;
    public String resultItem;
    public boolean hidden;
    public final List<Addition> possibleItems = new ArrayList<>();

    public EvolvedRecipe(String module, String name) {
        super(module);
        this.name = name;
        untranslatedName = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<Addition> getPossibleItems() {
        return possibleItems;
    }

    public String getBaseItem() {
        return baseItem;
    }

    public String getFullResultItem() {
        return resultItem.contains(".") ? resultItem : module.getName() + "." + resultItem;
    }

    public String getUntranslatedName() {
        return untranslatedName;
    }

    public String getName() {
        return name;
    }

    public record Addition(String fullType) {
        public String getFullType() {
            return fullType;
        }
    }
}

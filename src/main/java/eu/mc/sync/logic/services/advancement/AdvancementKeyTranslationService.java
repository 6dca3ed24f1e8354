package eu.mc.sync.logic.services.advancement;

import java.util.Locale;

/**
 * Turns the key of a completed advancement into what Discord shows for it.
 *
 * <p>The relay renders advancements by their Minecraft translation key, so the same event reads in
 * whatever language the Discord side uses. Vanilla keys follow one scheme:
 * {@code minecraft:story/mine_stone} is titled {@code advancements.story.mine_stone.title}.</p>
 */
public final class AdvancementKeyTranslationService {

    private static final String MINECRAFT = "minecraft";

    /** Recipe unlocks are advancements too, under this path; nobody wants them in Discord. */
    private static final String RECIPES = "recipes/";

    private AdvancementKeyTranslationService() {
    }

    /** Whether the key only unlocks a recipe (any namespace: data packs put theirs there as well). */
    public static boolean isRecipeUnlock(String advancementKey) {
        if (advancementKey == null) {
            return false;
        }
        // A path such as "recipes/misc/stick" counts; the bare path "recipes" does not, as it
        // lacks the slash.
        return path(advancementKey).startsWith(RECIPES);
    }

    /**
     * The translation key of the advancement's title for a vanilla advancement (a key without a
     * namespace counts as vanilla); the key itself, trimmed, for any other namespace, whose titles a
     * data pack names freely and no rule can derive.
     *
     * @return null for a null key
     */
    public static String translateToTranslatableKey(String advancementKey) {
        if (advancementKey == null) {
            return null;
        }
        String key = advancementKey.trim();
        int colon = key.indexOf(':');
        // Only the namespace is lowercased: "Minecraft:story/mine_stone" is still vanilla, while
        // the path keeps its case.
        String namespace = colon < 0 ? MINECRAFT : key.substring(0, colon).toLowerCase(Locale.ROOT);
        // "minecraft:" with nothing after it leaves no path to derive a key from and comes back as
        // given.
        if (!MINECRAFT.equals(namespace) || path(key).isEmpty()) {
            return key;
        }
        // E.g. "story/mine_stone" becomes "advancements.story.mine_stone.title".
        return "advancements." + path(key).replace('/', '.') + ".title";
    }

    /** The part after the namespace. */
    private static String path(String advancementKey) {
        String key = advancementKey.trim();
        int colon = key.indexOf(':');
        // Splits at the first colon only.
        return colon < 0 ? key : key.substring(colon + 1);
    }
}

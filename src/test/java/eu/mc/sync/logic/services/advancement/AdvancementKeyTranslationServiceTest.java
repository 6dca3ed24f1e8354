/*
 * Tests two static helpers of AdvancementKeyTranslationService: one tells recipe-unlock
 * advancement keys apart from other keys, and the other turns vanilla advancement keys into the
 * language keys of their titles.
 */
package eu.mc.sync.logic.services.advancement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdvancementKeyTranslationServiceTest {

    @Test
    public void recipeUnlocksAreRecognisedInAnyNamespace() {
        // A key counts as a recipe unlock by its recipes/ path, whatever namespace comes before
        // the colon.
        assertTrue(AdvancementKeyTranslationService.isRecipeUnlock("minecraft:recipes/misc/bread"));
        assertTrue(AdvancementKeyTranslationService.isRecipeUnlock("mypack:recipes/tools/saw"));
        assertFalse(AdvancementKeyTranslationService.isRecipeUnlock("minecraft:story/mine_stone"));
    }

    @Test
    public void vanillaKeysBecomeTitleKeysOthersStayAsTheyAre() {
        // The namespace is dropped, the slash becomes a dot, and the key gets the advancements.
        // prefix and the .title suffix.
        assertEquals("advancements.story.mine_stone.title",
                AdvancementKeyTranslationService.translateToTranslatableKey("minecraft:story/mine_stone"));
        // A key with no namespace is treated as vanilla too.
        assertEquals("advancements.husbandry.root.title",
                AdvancementKeyTranslationService.translateToTranslatableKey("husbandry/root"));
        // Keys in any other namespace come back unchanged.
        assertEquals("mypack:quests/first",
                AdvancementKeyTranslationService.translateToTranslatableKey("mypack:quests/first"));
    }
}

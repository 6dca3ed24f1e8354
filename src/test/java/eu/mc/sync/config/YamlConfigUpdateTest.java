/*
 * Checks YamlConfigUpdate.merge against a current and a shipped text. The tests expect the merge
 * to report added keys as dotted paths in shipped order and to keep the current values. Missing
 * children are placed inside their section, nested or last, and missing sections are appended
 * after existing ones. Fields inside list items are not counted as keys of their section.
 */
package eu.mc.sync.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class YamlConfigUpdateTest {

    @Test
    public void childrenOfTheLastSectionStayInItWhenSectionsAreAppended() {
        // Expected result: the current "q" keeps old: 5 and gains added: 2 inside it, and the
        // missing section "a" is appended after it.
        String shipped = "a:\n  x: 1\n\nq:\n  old: 1\n  added: 2\n";
        String current = "q:\n  old: 5\n";
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge(current, shipped);
        assertEquals(Arrays.asList("a.x", "q.added"), result.added());
        assertEquals("q:\n  old: 5\n  added: 2\na:\n  x: 1\n", result.text());
    }

    @Test
    public void keysOfANestedSectionEndingWithItsParentStayInIt() {
        // "b" is nested in "s" and ends the file; its new key must stay indented under "b", and
        // "s.x" follows after "b".
        String shipped = "s:\n  x: 1\n  b:\n    old: 1\n    new: 2\n";
        String current = "s:\n  b:\n    old: 5\n";
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge(current, shipped);
        assertEquals(Arrays.asList("s.x", "s.b.new"), result.added());
        assertEquals("s:\n  b:\n    old: 5\n    new: 2\n  x: 1\n", result.text());
    }

    @Test
    public void fieldsOfListItemsAreNoKeysOfTheSection() {
        // Both list styles, unindented and indented items, carry extra fields; only the top-level
        // "last" counts as missing.
        String shipped = "servers:\n- name: d\n  host: d\n  port: 1\nextra:\n  - name: d\n    port: 2\nlast: 3\n";
        String current = "servers:\n- name: a\n  host: h\nextra:\n  - name: b\n    host: h\n";
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge(current, shipped);
        assertEquals(Arrays.asList("last"), result.added());
        assertEquals(current + "last: 3\n", result.text());
    }
}

package eu.mc.sync.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class YamlConfigUpdateTest {

    @Test
    public void childrenOfTheLastSectionStayInItWhenSectionsAreAppended() {
        String shipped = "a:\n  x: 1\n\nq:\n  old: 1\n  added: 2\n";
        String current = "q:\n  old: 5\n";
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge(current, shipped);
        assertEquals(Arrays.asList("a.x", "q.added"), result.added());
        assertEquals("q:\n  old: 5\n  added: 2\na:\n  x: 1\n", result.text());
    }
}

package com.zalronix.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** When the update server's version.json counts as an update to offer. */
class AutoUpdaterVersionTest {

    private static boolean offered(String serverVersion, int serverBuild) throws Exception {
        Method m = AutoUpdater.class.getDeclaredMethod("isNewerVersion", String.class, int.class);
        m.setAccessible(true);
        return (boolean) m.invoke(new AutoUpdater(), serverVersion, serverBuild);
    }

    private static int compare(String v1, String v2) throws Exception {
        Method m = AutoUpdater.class.getDeclaredMethod("compareVersions", String.class, String.class);
        m.setAccessible(true);
        return (int) m.invoke(null, v1, v2);
    }

    @Test
    void aNewerVersionOrBuildIsOfferedTheSameOrAnOlderOneIsNot() throws Exception {
        String current = AutoUpdater.getCurrentVersion();
        int build = AutoUpdater.getCurrentBuild();
        assertTrue(offered(current + ".1", build));
        assertTrue(offered(current, build + 1));
        assertFalse(offered(current, build));
        assertFalse(offered("0", build + 1));
        assertFalse(offered(null, build + 1));
    }

    @Test
    void versionsCompareNumberByNumberWithMissingPartsAsZero() throws Exception {
        assertTrue(compare("1.10.0", "1.9.9") > 0);
        assertTrue(compare("2.0.1", "2.0.2") < 0);
        assertEquals(0, compare("1.2", "1.2.0"));
        assertEquals(0, compare("1.x.3", "1.0.3"));
    }

    @Test
    void changelogLinesWithQuotesOrBracketsLeaveTheOtherFieldsWhole() throws Exception {
        Method m = AutoUpdater.class.getDeclaredMethod("parseJson", String.class);
        m.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) m.invoke(null, "{\"version\": \"2.0.0\", "
                + "\"changelog\": [\"Fixed the \\\"Save\\\" button\", \"Arrays [x] work\"], \"sha256\": \"abc123\"}");
        assertEquals(List.of("Fixed the \"Save\" button", "Arrays [x] work"), info.get("changelog"));
        assertEquals("abc123", info.get("sha256"));
    }
}

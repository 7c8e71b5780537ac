/*
 * Checks that a SettingsStore keeps its records in a file named after the store under user.home,
 * numbers them from one, and that a second store with the same name reads back what the first
 * wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsStoreTest {

    @Test
    void recordsAreNumberedFromOneAndKeptInAFileNamedAfterTheStore(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        SettingsStore store = new SettingsStore("scores");
        assertEquals(0, store.recordCount());
        store.addRecord("a/");
        store.addRecord("b/");
        // Overwriting record 1 must leave the count at 2, so the reopened store shows c/ first and
        // b/ second.
        store.setRecord("c/", 1);

        assertTrue(Files.exists(home.resolve("scores")));
        SettingsStore reopened = new SettingsStore("scores");
        assertEquals(2, reopened.recordCount());
        assertEquals("c/", reopened.getRecord(1));
        assertEquals("b/", reopened.getRecord(2));
    }
}

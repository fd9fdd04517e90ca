/*
 * Checks GameMidlet's text lookup, resource loading, settings round trip and high-score ranking on
 * one MIDlet shared by every test. Each test uses its own tables (2, 12, 16, 3, 5 and 6), so the
 * order in which the tests run does not matter.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameMidlet's text table, settings and high-score rules. */
public class GameMidletTest {
    static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start().midlet;
    }

    /**
     * Sets the statics that toState reads and returns the state it picks, where 3 means the table
     * is shown and 1 means the main menu.
     */
    static int record(int table, int outcome, int value) {
        GameView.selectedLevel = table;
        GameView.raceOutcome = outcome;
        return midlet.toState(value);
    }

    @Test
    public void raceAndTourTablesKeepTheFiveHighestFirst() {
        // After the first five the table is {900, 700, 500, 300, 100}. Then 600 takes rank 2 and
        // pushes 100 out, and 200 ranks fifth of five, so it is refused.
        int[] scores = {300, 900, 100, 500, 700, 600};
        for (int i = 0; i < scores.length; i++)
            assertEquals(3, record(2, 1, scores[i]));
        assertEquals(1, record(2, 1, 200));
        assertEquals(5, midlet.levelCounts[2]);
        assertArrayEquals(new int[] {900, 700, 600, 500, 300}, midlet.levelValues[2]);
        assertEquals("Player", midlet.levelNames[2][4]);
        assertEquals(3, record(16, 1, 40));
        assertEquals(3, record(16, 1, 50));
        assertEquals(50, midlet.levelValues[16][0]);
    }

    @Test
    public void timeTrialTablesKeepTheFiveLowestFirst() {
        // The first five are sorted as {58000, 59000, 61000, 75000, 90000}. Then 70000 takes rank
        // 3 and drops 90000, and 80000 falls to rank 5.
        int[] times = {61000, 59000, 75000, 58000, 90000, 70000};
        for (int i = 0; i < times.length; i++)
            assertEquals(3, record(12, 1, times[i]));
        assertEquals(1, record(12, 1, 80000));
        assertArrayEquals(new int[] {58000, 59000, 61000, 70000, 75000}, midlet.levelValues[12]);
    }

    @Test
    public void aLostRaceIsNotRecorded() {
        // Outcome 0 returns the main menu before any ranking is done.
        assertEquals(1, record(3, 0, 5000));
        assertEquals(0, midlet.levelCounts[3]);
    }

    @Test
    public void aNewGameMidletFindsTheSettingsAndTables() {
        // "vol" is saved without a save of its own, because the save of "camera" writes the whole
        // table.
        midlet.setSetting("vol", "0", false);
        midlet.setSetting("camera", "2", true);
        record(5, 1, 1234);
        record(5, 1, 4321);
        // A fresh GameMidlet reads everything back from the record store.
        GameMidlet restarted = new GameMidlet();
        assertEquals("0", restarted.getSetting("vol"));
        assertEquals("2", restarted.getSetting("camera"));
        assertNull(restarted.getSetting("enabled"));
        assertEquals(2, restarted.levelCounts[5]);
        assertArrayEquals(new int[] {4321, 1234, 0, 0, 0}, restarted.levelValues[5]);
        assertEquals("Player", restarted.levelNames[5][1]);
        assertEquals(0, restarted.levelCounts[6]);
    }

    @Test
    public void textsComeFromTheTableAndUnknownIdsAreEmpty() {
        // The text for id 42 keeps its trailing space.
        assertEquals("Version ", midlet.getText(42));
        assertEquals("Play", midlet.getText(31));
        assertEquals("", midlet.getText(7));
        assertNotNull(GameMidlet.loadResource(0x9A));
        // There is no resource for 0xB5, so the result is null.
        assertNull(GameMidlet.loadResource(0xB5));
    }
}

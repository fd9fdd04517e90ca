import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Raises the volume to High, switches the camera during a Race and finishes with a ranked result.
 * A new GameMidlet then reads the unlock string, the camera setting "2", the volume setting "2"
 * and one entry in table 0 equal to the score. Table 1 stays empty.
 */
public class Job12PersistenceTest {
    @Test
    public void unlockedTracksCameraVolumeAndHighScoresOutliveTheMidlet() throws Exception {
        GameView view = Phone.start();
        Phone.openMenu();
        Phone.choose(Phone.midlet.getText(201), 2);
        Phone.choose("Sound", 0);
        Phone.back();
        Phone.waitForList(Phone.midlet.getText(201));
        Phone.startRace(0, 0);
        Phone.countdown();
        Phone.press(Phone.CAMERA);
        while (GameView.menuMode == 33)
            Phone.drive();
        Phone.releaseAll();
        Phone.finish();
        Phone.waitForTable();
        GameMidlet restarted = new GameMidlet();
        // The unlock string is compared exactly as stored.
        assertEquals("110000000", restarted.getSetting("enabled"));
        assertEquals("2", restarted.getSetting("camera"));
        assertEquals("2", restarted.getSetting("vol"));
        assertEquals(1, restarted.levelCounts[0]);
        assertEquals(GameView.score, restarted.levelValues[0][0]);
        assertEquals(0, restarted.levelCounts[1]);
    }
}

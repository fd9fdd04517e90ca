import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Checks that each of the three tunes is a standard MIDI file, since each begins with the "MThd"
 * chunk. At start the first player holds sound 181 with 26 bytes buffered. After a race has been
 * driven to its end, some player holds sound 179 with an open stream.
 */
public class Job13MusicTest {
    @Test
    public void everyTuneLoadsAndTheGameGoesOnWithoutASoundDevice() throws Exception {
        String[] tunes = {"/_B1.mid", "/_B3.mid", "/_B5.mid"};
        for (int i = 0; i < tunes.length; i++)
            assertEquals("MThd", new String(GameMidlet.loadAudio(tunes[i]), 0, 4, "US-ASCII"));
        GameView view = Phone.start();
        assertEquals(181, view.playerSoundIds[0]);
        assertEquals(26, view.bytesBuffered);
        Phone.openMenu();
        Phone.startRace(0, 0);
        Phone.countdown();
        while (GameView.menuMode == 33)
            Phone.drive();
        boolean winJingle = false;
        for (int i = 0; i < view.playerCount; i++)
            winJingle |= view.playerSoundIds[i] == 179 && view.playerStreams[i] != null;
        assertTrue(winJingle);
        Phone.releaseAll();
        Phone.finish();
        Phone.waitForTable();
    }
}

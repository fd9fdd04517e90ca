/*
 * Walks Play, then a mode, then a track. Choosing Tour or the second track leaves the same list on
 * screen. Choosing Race and then the first track loads the race: loading has ended at menu mode
 * 31, with state 2, loadPercent 99, a 100-node track and the player's car starting at node 50.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class Job03PlayTest {
    @Test
    public void playPicksAModeAndAnUnlockedTrackAndLoadsTheRace() throws Exception {
        GameView view = Phone.start();
        Phone.openMenu();
        Phone.choose(Phone.midlet.getText(201), 0);
        List modes = Phone.waitForList("Game mode");
        assertArrayEquals(new String[] {"Race", "Time trial", "Tour"}, Phone.rows(modes));
        assertSame(view.levelIcons[0], modes.getImage(2));
        Phone.choose("Game mode", 2);
        assertSame(modes, Phone.current());
        // Race mode 0 is chosen after Tour had no effect.
        Phone.choose("Game mode", 0);
        List tracks = Phone.waitForList("Tracks");
        assertArrayEquals(new String[] {"Harbour", "Valley", "Desert", "Coast",
                "Harbour reverse", "Valley reverse", "Desert reverse", "Coast reverse"}, Phone.rows(tracks));
        Phone.choose("Tracks", 1);
        assertSame(tracks, Phone.current());
        Phone.choose("Tracks", 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameView.menuMode == 31;
            }
        });
        assertEquals(2, view.state);
        assertEquals(99, view.loadPercent);
        assertEquals(100, view.trackMap.nodeCount);
        assertEquals(50, view.playerCar.segment.index);
    }
}

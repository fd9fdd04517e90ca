/*
 * Starts the game and checks the splash state, the loaded images and the start values. A single
 * tap of BRAKE then opens the main menu and moves the view to state 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job01StartTest {
    @Test
    public void theSplashLoadsTheGameAndAnyKeyOpensTheMainMenu() throws Exception {
        GameView view = Phone.start();
        assertEquals(7, view.state);
        assertNotNull(view.splashImage);
        assertNotNull(view.boostIcon);
        assertNotNull(view.levelIcons[1]);
        assertEquals(1, GameView.soundVolume);
        assertEquals(1, GameView.unlockedLevels[0]);
        assertEquals(181, view.playerSoundIds[0]);
        Phone.tap(Phone.BRAKE);
        Phone.waitForList(Phone.midlet.getText(201));
        assertEquals(1, view.state);
    }
}

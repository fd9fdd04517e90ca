/*
 * Drives 40 frames and then presses the menu key. The in-race menu (mode 9) begins with Continue
 * and New game. Continue restarts the game thread, and the test then holds it again to run frames
 * itself. The race is back in mode 33 within one node of where it stopped. New game, row 1, opens
 * the mode list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job07InRaceMenuTest {
    @Test
    public void theMenuKeyOpensTheInRaceMenuAndContinueGoesOn() throws Exception {
        GameView view = Phone.start();
        Phone.openMenu();
        Phone.startRace(0, 0);
        Phone.countdown();
        for (int i = 0; i < 40; i++)
            Phone.drive();
        Phone.releaseAll();
        int node = view.playerCar.segment.index;
        Phone.press(Phone.MENU);
        String menu = Phone.midlet.getText(201);
        assertArrayEquals(new String[] {"Continue", "New game", "Help", "Sound", "High scores", "About", "Exit"},
                Phone.rows(Phone.waitForList(menu)));
        assertEquals(9, GameView.menuMode);
        Phone.choose(menu, 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == Phone.view && Phone.view.gameThread != null;
            }
        });
        Phone.hold();
        assertEquals(33, GameView.menuMode);
        // The ints are compared with a delta of 1, so the car may have moved one node during the
        // press.
        assertEquals(node, view.playerCar.segment.index, 1);
        Phone.press(Phone.MENU);
        Phone.choose(menu, 1);
        Phone.waitForList("Game mode");
    }
}

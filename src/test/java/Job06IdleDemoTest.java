/*
 * Leaves the throttle untouched after the countdown. After 210 frames of 50 ms the player's car
 * takes state 1 and the opponents are gone. Within 100 more frames an effect is on and the car has
 * moved more than 5 nodes. The menu key then leads to the main menu, whose first row is Play
 * rather than Continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job06IdleDemoTest {
    @Test
    public void withoutThrottleTheCarDrivesItselfUntilTheMenuKey() throws Exception {
        GameView view = Phone.start();
        Phone.openMenu();
        Phone.startRace(0, 0);
        Phone.countdown();
        for (int i = 0; i < 190; i++)
            Phone.frame(50);
        assertEquals(-1, GameView.effectType);
        for (int i = 0; i < 20; i++)
            Phone.frame(50);
        assertEquals(1, view.playerCar.state);
        assertEquals(0, view.opponentCount);
        int start = view.playerCar.segment.index;
        for (int i = 0; i < 100; i++)
            Phone.frame(50);
        assertTrue(GameView.effectType >= 0);
        assertTrue(view.trackMap.wrapDistance(view.playerCar.segment.index, start) > 5);
        Phone.press(Phone.MENU);
        Phone.frame(50);
        assertEquals("Play", Phone.waitForList(Phone.midlet.getText(201)).getString(0));
    }
}

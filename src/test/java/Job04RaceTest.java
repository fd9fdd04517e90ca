/*
 * Drives a Race on the first track with the Phone helper. It checks that time never runs out, that
 * lapIndex reaches 1 and that the finish is mode 34 with result code 0. It also checks that the
 * next track is unlocked and that the finish frames raise the score. The final score must be the
 * top entry of table 0, which the Race on the first track (0 + 8 × 0) uses.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class Job04RaceTest {
    @Test
    public void aRaceOfTwoLapsIsWonInsideTheTimeAndRecorded() throws Exception {
        GameView view = Phone.start();
        Phone.openMenu();
        Phone.startRace(0, 0);
        // The frames run until loading gives way to the countdown, which starts at 3.
        while (GameView.menuMode == 31)
            Phone.frame(50);
        assertEquals(3, view.countdownValue);
        Phone.countdown();
        int laps = 0;
        for (int i = 0; i < 3000 && GameView.menuMode == 33; i++) {
            Phone.drive();
            assertTrue(GameView.timeLeft > 0);
            laps = Math.max(laps, view.lapIndex);
        }
        assertEquals(1, laps);
        assertEquals(34, GameView.menuMode);
        assertEquals(0, GameView.resultCode);
        assertEquals(1, GameView.unlockedLevels[1]);
        int score = GameView.score;
        assertTrue(score > 0);
        Phone.releaseAll();
        Phone.finish();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form && "Harbour".equals(Phone.current().getTitle());
            }
        });
        assertTrue(GameView.score > score);
        assertEquals(GameView.score, Phone.midlet.levelValues[0][0]);
    }
}

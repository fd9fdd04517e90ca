/*
 * Records 83456 ms in table 9 (track 1 + 8 × mode 1) and reads it through High scores, then Time
 * trial, then the second track. 83456 ms shows as 1:23:45, which is 1 minute, 23 seconds and 45
 * hundredths. The first track and the Tour table show empty text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job08HighScoresTest {
    @Test
    public void modeThenTrackShowsItsTableWithTimesForTimeTrial() throws Exception {
        Phone.start();
        Phone.openMenu();
        GameView.raceOutcome = 1;
        GameView.selectedLevel = 9;
        assertEquals(3, Phone.midlet.toState(83456));
        String menu = Phone.midlet.getText(201);
        Phone.choose(menu, 3);
        Phone.choose("Game mode", 1);
        Phone.choose("High scores Time trial", 1);
        assertEquals("1. Player 1:23:45\n", Phone.formText("Valley"));
        Phone.back();
        Phone.choose("High scores Time trial", 0);
        assertEquals("", Phone.formText("Harbour"));
        Phone.back();
        Phone.back();
        Phone.choose("Game mode", 2);
        assertEquals("", Phone.formText("Tour"));
    }
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class Job08HighScoresTest {
    static String table(final String title) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form && title.equals(Phone.current().getTitle());
            }
        });
        return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }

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
        assertEquals("1. Player 1:23:45\n", table("Valley"));
        Phone.back();
        Phone.choose("High scores Time trial", 0);
        assertEquals("", table("Harbour"));
        Phone.back();
        Phone.back();
        Phone.choose("Game mode", 2);
        assertEquals("", table("Tour"));
    }
}

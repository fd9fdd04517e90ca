/*
 * Opens each of the first five main-menu rows and checks the title of the screen it shows. Play
 * and High scores both open "Game mode", and only Help and About are Forms. Back returns to the
 * menu each time. Row 5, Exit, is left to its own test because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class Job02MainMenuTest {
    @Test
    public void eachRowOfTheMainMenuOpensItsScreen() throws Exception {
        Phone.start();
        Phone.openMenu();
        String menu = Phone.midlet.getText(201);
        assertArrayEquals(new String[] {"Play", "Help", "Sound", "High scores", "About", "Exit"}, Phone.rows(Phone.waitForList(menu)));
        String[] opens = {"Game mode", "Help", "Sound", "Game mode", "About"};
        for (int row = 0; row < opens.length; row++) {
            Phone.choose(menu, row);
            final String title = opens[row];
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return title.equals(Phone.current().getTitle());
                }
            });
            assertEquals(row == 1 || row == 4, Phone.current() instanceof Form);
            Phone.back();
            Phone.waitForList(menu);
        }
    }
}

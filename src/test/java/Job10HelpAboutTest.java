import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class Job10HelpAboutTest {
    static String text(final String title) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form && title.equals(Phone.current().getTitle());
            }
        });
        return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }

    @Test
    public void helpShowsHowToPlayAndAboutTheVersion() throws Exception {
        Phone.start();
        Phone.openMenu();
        String menu = Phone.midlet.getText(201);
        Phone.choose(menu, 1);
        assertEquals(Phone.midlet.getText(200), text("Help"));
        assertTrue(text("Help").indexOf("2 throttle") >= 0);
        Phone.back();
        Phone.choose(menu, 4);
        assertTrue(text("About").startsWith("Version 1.0.0\n"));
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Help shows text 200 in full, including the throttle key. About opens with the version line
 * "Version 1.0.0".
 */
public class Job10HelpAboutTest {
    @Test
    public void helpShowsHowToPlayAndAboutTheVersion() throws Exception {
        Phone.start();
        Phone.openMenu();
        String menu = Phone.midlet.getText(201);
        Phone.choose(menu, 1);
        assertEquals(Phone.midlet.getText(200), Phone.formText("Help"));
        assertTrue(Phone.formText("Help").indexOf("2 throttle") >= 0);
        Phone.back();
        Phone.choose(menu, 4);
        assertTrue(Phone.formText("About").startsWith("Version 1.0.0\n"));
    }
}

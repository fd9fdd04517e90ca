import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, row 5, ends the MIDlet in the emulator. By then destroyApp has stopped the view's threads,
 * leaving gameThread null.
 */
public class Job11ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.openMenu();
        Phone.choose(Phone.midlet.getText(201), 5);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
            }
        });
        assertNull(Phone.view.gameThread);
    }
}

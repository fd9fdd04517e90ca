import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The volume row starts at Medium and each choice moves it one step around High, Off, Low and
 * Medium. After five steps it ends on High, and after Back the setting "vol" reads "2".
 */
public class Job09SoundTest {
    @Test
    public void theVolumeRowCyclesAndIsSaved() throws Exception {
        Phone.start();
        Phone.openMenu();
        Phone.choose(Phone.midlet.getText(201), 2);
        assertEquals("Volume Medium", Phone.waitForList("Sound").getString(0));
        String[] cycle = {"Volume High", "Volume Off", "Volume Low", "Volume Medium", "Volume High"};
        for (int i = 0; i < cycle.length; i++) {
            final javax.microedition.lcdui.Displayable before = Phone.current();
            Phone.choose("Sound", 0);
            // Choosing the row replaces the list, so the test waits for a new screen titled
            // "Sound" before it reads the row.
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return Phone.current() != before && "Sound".equals(Phone.current().getTitle());
                }
            });
            assertEquals(cycle[i], Phone.waitForList("Sound").getString(0));
        }
        assertEquals(181, Phone.view.playerSoundIds[0]);
        Phone.back();
        Phone.waitForList(Phone.midlet.getText(201));
        assertEquals("2", Phone.midlet.getSetting("vol"));
    }
}

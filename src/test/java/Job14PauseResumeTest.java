/*
 * Hiding the view during the splash ends the load thread within 2 s and clears it. Showing the
 * view starts a new load thread, with no state to resume (-1). During a race, hiding stops the
 * game thread and keeps state 2 to resume. Showing it again restarts the thread with the in-race
 * menu up, and Continue returns to the running race in mode 33.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job14PauseResumeTest {
    @Test
    public void hidingStopsTheRaceThreadAndShowingStartsItAgain() throws Exception {
        final GameView view = Phone.start();
        Thread splash = view.loadThread;
        view.hideNotify();
        splash.join(2000);
        assertNull(view.loadThread);
        view.showNotify();
        assertTrue(view.loadThread.isAlive());
        assertEquals(-1, view.resumeState);
        Phone.openMenu();
        Phone.startRace(0, 0);
        // A change in heading shows that the restarted game thread is running frames.
        final float heading = view.headingAngle;
        view.startGameThread();
        Thread running = view.gameThread;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return view.headingAngle != heading;
            }
        });
        view.hideNotify();
        running.join(2000);
        assertFalse(running.isAlive());
        assertNull(view.gameThread);
        assertEquals(2, view.resumeState);
        view.showNotify();
        assertNotNull(view.gameThread);
        String menu = Phone.midlet.getText(201);
        assertEquals("Continue", Phone.waitForList(menu).getString(0));
        Phone.choose(menu, 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == view && view.gameThread != null && GameView.menuMode == 33;
            }
        });
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator (headless, RMS in memory) as a phone starts it, and acts as a
 * player does: keys through GameView.keyPressed and keyReleased, menu rows through the lists'
 * commands. Each test class runs in a JVM of its own, because the game keeps its state in statics.
 */
public class Phone {
    /**
     * MIDP key codes: the digits, '*' and '#' as their character codes, and a negative soft-key
     * code for MENU.
     */
    static final int THROTTLE = 50, BRAKE = 56, LEFT = 52, RIGHT = 54, BOOST = 53, CAMERA = 42, RESET = 35, MENU = -4;

    static GameMidlet midlet;
    static GameView view;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game and presses a key once the splash has loaded, which opens the main menu. */
    static GameView start() throws Exception {
        // The emulator starts once per JVM; later calls reuse the same view.
        if (view != null)
            return view;
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/game.jad", "GameMidlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                        && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).gameView != null
                        && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).gameView.loaded;
            }
        });
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        view = midlet.gameView;
        // Keys reach the splash only once it is the current screen.
        waitFor(new Condition() {
            public boolean holds() {
                return current() == view;
            }
        });
        return view;
    }

    static void openMenu() throws Exception {
        tap(THROTTLE);
        // From mode 0 the main menu is expected; otherwise any list will do.
        waitForList(GameView.menuMode == 0 ? midlet.getText(201) : null);
    }

    static void waitFor(Condition condition) throws Exception {
        // After 20 seconds the failure reports the screen and both states, so a hang shows where
        // it stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on " + current() + ", state " + view.state + ", menu mode " + GameView.menuMode);
            Thread.sleep(10);
        }
    }

    /** Waits until the high-score table that a ranked result leads to is shown. */
    static void waitForTable() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return view.state == 3;
            }
        });
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until a list with this title (any list for null) is shown, and returns it. */
    static List waitForList(final String title) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof List && (title == null || title.equals(current().getTitle()));
            }
        });
        return (List) current();
    }

    /** Waits until a form with this title is shown, and returns its text. */
    static String formText(final String title) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof Form && title.equals(current().getTitle());
            }
        });
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = list.getString(i);
        return rows;
    }

    /** Picks a row of the list with this title. */
    static void choose(String title, int row) throws Exception {
        List list = waitForList(title);
        list.setSelectedIndex(row, true);
        // An implicit list sends SELECT_COMMAND when a row is picked.
        view.commandAction(List.SELECT_COMMAND, list);
    }

    /** The Back command of lists and forms. */
    static void back() {
        // okCommand is the Back command of these screens.
        view.commandAction(view.okCommand, current());
    }

    /** Holds the key down for one frame of the race, then lets it go for one. */
    static void press(int key) {
        view.keyPressed(key);
        frame(50);
        view.keyReleased(key);
        frame(50);
    }

    static void tap(int key) {
        view.keyPressed(key);
        view.keyReleased(key);
    }

    /** Play -> game mode -> track; the race loads on the game thread, which is then held. */
    static void startRace(int mode, int track) throws Exception {
        choose(midlet.getText(201), 0);
        choose(midlet.getText(61), mode);
        if (mode != 2)
            choose(midlet.getText(60), track);
        waitFor(new Condition() {
            public boolean holds() {
                // The race must be loaded, its first frame ready and the view shown before the
                // thread is stopped.
                return GameView.menuMode == 31 && !view.raceJustStarted && view.frameReady && current() == view;
            }
        });
        hold();
    }

    /**
     * A new race of this mode on this level, begun the way the Tour begins its next race, for the
     * tests of the rules; the game thread stays held.
     */
    static void race(int mode, int level) throws Exception {
        if (view == null) {
            start();
            openMenu();
        }
        hold();
        releaseAll();
        GameView.gameMode = GameView.selectedMode = mode;
        GameView.levelIndex = level;
        // Race tables are 0-7, time trial 8-15 and tour 16; for example mode 1 on level 4 gives
        // table 12.
        GameView.selectedLevel = mode == 2 ? 16 : level + 8 * mode;
        GameView.score = 0;
        GameView.menuOpened = false;
        view.startRequested = true;
        if (current() != view)
            view.showGameScreen();
        waitFor(new Condition() {
            public boolean holds() {
                return current() == view;
            }
        });
        // Two frames let the requested start take effect.
        frame(50);
        frame(50);
    }

    /** Stops the game thread so that the test runs the frames, as hideNotify does. */
    static void hold() throws Exception {
        Thread thread = view.gameThread;
        // Joining makes sure no frame runs on two threads at once.
        view.stopThreads();
        if (thread != null)
            thread.join();
    }

    /** One pass of GameView.gameLoop, ms milliseconds long. */
    static void frame(long ms) {
        // A stop request runs no frame; it changes to the result state with 1 as the previous
        // state.
        if (GameView.stopRequested) {
            view.changeState(view.getResultState());
            view.previousState = 1;
            return;
        }
        view.update(ms);
        // Clearing the pressed keys makes each press count for one frame only.
        view.keyPressedState = 0L;
        view.repaintFrame();
    }

    /** Runs frames of 50 ms until the countdown is over and the race is on. */
    static void countdown() {
        while (GameView.menuMode != 33)
            frame(50);
    }

    /** Runs the frames of the finish until the game leaves the race. */
    static void finish() {
        while (GameView.menuMode == 34)
            frame(50);
        // One more frame lets the game leave the race.
        frame(50);
    }

    /** Holds the throttle and steers toward the road 3 nodes ahead, for one frame. */
    static void drive() {
        RacingCar car = view.playerCar;
        // The car steers at the node 3 ahead of its own.
        JointNode ahead = car.segment.next.next.next;
        float toX = ahead.position[0] - car.position[0], toZ = ahead.position[2] - car.position[2];
        // turning left (key 4) moves forward toward (forward.z, -forward.x)
        float turn = toX * car.forward[2] - toZ * car.forward[0];
        // along is the distance ahead. The band of 0.05 times along, about 3 degrees, keeps the
        // car straight when the target is nearly ahead.
        float along = toX * car.forward[0] + toZ * car.forward[2];
        // the throttle is read only while no steering key is held
        boolean steer = RacingCar.accelerating;
        hold(THROTTLE, true);
        hold(LEFT, steer && turn > 0.05F * along);
        hold(RIGHT, steer && turn < -0.05F * along);
        frame(50);
    }

    static void hold(int key, boolean down) {
        if (down)
            view.keyPressed(key);
        else
            view.keyReleased(key);
    }

    static void releaseAll() {
        // Every key the tests use is released, so nothing stays held into the next race.
        int[] keys = {THROTTLE, BRAKE, LEFT, RIGHT, BOOST, CAMERA, RESET, MENU};
        for (int i = 0; i < keys.length; i++)
            view.keyReleased(keys[i]);
    }
}

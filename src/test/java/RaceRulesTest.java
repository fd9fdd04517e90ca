/*
 * Exercises the race rules end to end through the Phone helper: race starts a race in the given
 * mode and level, keeps the resulting GameView in the static view and runs the countdown, so every
 * test must call it before touching view. Tests then press keys or hold them with keyPressed,
 * advance 50 ms frames, and assert on the player car and on the static GameView fields that the
 * game and tests share.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of a race: driving, walls, boost, camera, reset, checkpoints, laps and the finish. */
public class RaceRulesTest {
    static GameView view;

    static void race(int mode, int level) throws Exception {
        Phone.race(mode, level);
        view = Phone.view;
        Phone.countdown();
    }

    static void driveToTheFinish() {
        // The cap of 20000 drive steps ends the loop even if menuMode never leaves 33; releaseAll
        // afterwards clears the keys for the next race.
        for (int i = 0; i < 20000 && GameView.menuMode == 33; i++)
            Phone.drive();
        Phone.releaseAll();
    }

    @Test
    public void throttleBeforeTenSecondsCancelsTheIdleDemo() throws Exception {
        race(0, 0);
        Phone.press(Phone.THROTTLE);
        Phone.press(Phone.BRAKE);
        // 240 frames of 50 ms make 12 s, past the ten seconds in the test name, with throttle and
        // brake already pressed once.
        for (int i = 0; i < 240; i++)
            Phone.frame(50);
        assertEquals(-1, GameView.effectType);
        assertEquals(0, view.playerCar.state);
        assertEquals(3, view.opponentCount);
    }

    @Test
    public void hidingAnotherScreenLeavesTheGameAlone() throws Exception {
        race(0, 0);
        Phone.press(Phone.MENU);
        Phone.waitForList(Phone.midlet.getText(201));
        // The -1 marker shows whether hideNotify touches resumeState while the list screen, not
        // the game, is showing.
        view.resumeState = -1;
        view.hideNotify();
        assertEquals(-1, view.resumeState);
        view.showNotify();
        assertNull(view.gameThread);
    }

    @Test
    public void theGameLoopsOwnFramesDriveTheCar() throws Exception {
        race(0, 0);
        view.keyPressed(Phone.THROTTLE);
        view.startGameThread();
        // A second of real time lets startGameThread's loop run frames itself; hold stops it
        // before the key is released and speed is read.
        Thread.sleep(1000);
        Phone.hold();
        view.keyReleased(Phone.THROTTLE);
        assertTrue(view.playerCar.speed > 2.0F);
    }

    @Test
    public void throttleBrakeAndReverse() throws Exception {
        race(1, 0);
        for (int i = 0; i < 100; i++)
            Phone.drive();
        // 100 drive steps reach a top speed of about 30.
        assertEquals(30.0F, view.playerCar.speed, 1.5F);
        Phone.releaseAll();
        float top = view.playerCar.speed;
        for (int i = 0; i < 20; i++)
            Phone.frame(50);
        // 20 coasting frames are one second, so coasting loses about 2 per second.
        assertEquals(top - 2.0F, view.playerCar.speed, 0.5F);
        view.keyPressed(Phone.BRAKE);
        float speed = view.playerCar.speed;
        int frames = 0;
        for (; view.playerCar.speed > 0.0F; frames++)
            Phone.frame(50);
        // Braking must shed at least 8 per second: from 28, 28 / 8 / 0.05 gives 70 frames, plus 2
        // frames of slack.
        assertTrue(frames <= speed / 8.0F / 0.05F + 2);
        for (int i = 0; i < 70; i++)
            Phone.frame(50);
        // Holding the brake past zero reverses to 0.3 of maxSpeed, e.g. -9 for a maxSpeed of 30.
        assertEquals(-0.3F * view.playerCar.maxSpeed, view.playerCar.speed, 0.2F);
        view.keyReleased(Phone.BRAKE);
    }

    @Test
    public void theWallsKeepTheCarOnTheRoad() throws Exception {
        race(1, 0);
        view.keyPressed(Phone.THROTTLE);
        Phone.frame(50);
        view.keyPressed(Phone.LEFT);
        float[] push = new float[3];
        for (int i = 0; i < 200; i++) {
            Phone.frame(50);
            // The push that clipToBoundary would still apply must stay under 1 on every one of the
            // 200 frames of steering into the left wall.
            view.trackMap.clipToBoundary(view.playerCar.segment, view.playerCar.position, push, new float[3], new float[3]);
            assertTrue(VectorMath.length(push) < 1.0F);
        }
    }

    @Test
    public void boostNeedsTheMeterAboveTenAndRaisesTopSpeed() throws Exception {
        race(0, 0);
        Phone.press(Phone.BOOST);
        // With the meter low, BOOST leaves boostTime negative.
        assertTrue(GameView.boostTime < 0.0F);
        GameView.speedKmh = 25.0F;
        Phone.press(Phone.BOOST);
        // Boost lifts maxSpeed from 20 to 30 for about 4 s; 90 frames are 4.5 s, after which it is
        // back at 20.
        assertEquals(30.0F, view.playerCar.maxSpeed, 0.0F);
        assertEquals(4.0F, GameView.boostTime, 0.1F);
        for (int i = 0; i < 90; i++)
            Phone.frame(50);
        assertEquals(20.0F, view.playerCar.maxSpeed, 0.0F);
    }

    @Test
    public void theCameraKeyCyclesThreeViews() throws Exception {
        race(1, 0);
        int first = view.cameraIndex;
        Phone.press(Phone.CAMERA);
        Phone.press(Phone.CAMERA);
        Phone.press(Phone.CAMERA);
        assertEquals(first, view.cameraIndex);
        // Unlike the three presses above, the key is held across two frames yet must advance the
        // view only once.
        view.keyPressed(Phone.CAMERA);
        Phone.frame(50);
        Phone.frame(50);
        view.keyReleased(Phone.CAMERA);
        assertEquals((first + 1) % 3, view.cameraIndex);
        assertEquals(view.cameraIndex == 0 ? 0 : 1, view.cameraMode);
    }

    @Test
    public void resetCostsAThousandPointsAndWaitsTwoSeconds() throws Exception {
        race(0, 0);
        GameView.score = 1500;
        // Moving the car 3 sideways gives reset something to undo, checked through trackOffset
        // returning to about 0.
        view.playerCar.moveTo(view.playerCar.position[0] + 3.0F, view.playerCar.position[2]);
        Phone.press(Phone.RESET);
        assertEquals(500, GameView.score);
        assertEquals(0.0F, view.playerCar.trackOffset, 0.5F);
        Phone.press(Phone.RESET);
        // A second reset straight away is ignored; 45 frames are 2.25 s, just past the two-second
        // wait.
        assertEquals(500, GameView.score);
        for (int i = 0; i < 45; i++)
            Phone.frame(50);
        Phone.press(Phone.RESET);
        // 500 minus 1000 would be -500, so the score is floored at 0.
        assertEquals(0, GameView.score);
    }

    @Test
    public void eachHalfLapTurnsTheTimeLeftIntoScore() throws Exception {
        race(1, 0);
        float left = 0.0F;
        while (view.playerCar.segment.index != 0) {
            // timeLeft is read before each step, so left holds the value just before the car
            // reached node 0.
            left = GameView.timeLeft;
            Phone.drive();
        }
        assertTrue(left > 1.0F);
        // Score gains 100 points per second left, within 10; the new allowance is 50 * 0.46 = 23
        // s.
        assertEquals(left * 100.0F, GameView.score, 10.0F);
        assertEquals(50 * 0.46F, GameView.timeLeft, 0.01F);
        assertEquals(1, GameView.checkpointIndex);
        // 17 is 1 | 16, the same bit values TrackTest reads as sectorBits on nodes 99 and 64.
        assertEquals(17, view.lapMask);
    }

    @Test
    public void runningOutOfTimeLosesAndIsNotRecorded() throws Exception {
        race(0, 1);
        Phone.press(Phone.THROTTLE);
        view.keyPressed(Phone.BRAKE);
        // With the brake held the car never gets round, so the loop ends only when the time runs
        // out.
        while (GameView.menuMode == 33)
            Phone.frame(50);
        assertEquals(1, GameView.resultCode);
        assertEquals(0, GameView.raceOutcome);
        assertEquals(0, GameView.unlockedLevels[2]);
        view.keyReleased(Phone.BRAKE);
        Phone.finish();
        Phone.waitForList(Phone.midlet.getText(201));
        // levelCounts[1] staying 0 after the list returns shows nothing was saved for level 1.
        assertEquals(0, Phone.midlet.levelCounts[1]);
    }

    @Test
    public void inTheTourTheScoreDrainsFivePointsASecondOnceTheTimeIsOut() throws Exception {
        race(2, 0);
        GameView.score = 100;
        GameView.timeLeft = 0.0F;
        // 20 frames are one second, draining 100 to 95.
        for (int i = 0; i < 20; i++)
            Phone.frame(50);
        assertEquals(95, GameView.score);
    }

    @Test
    public void timeTrialRecordsTheTimeOnAMirroredTrack() throws Exception {
        race(1, 5);
        // Mode 1 runs with no opponents and a top speed of 30.
        assertEquals(0, view.opponentCount);
        assertEquals(30.0F, view.playerCar.maxSpeed, 0.0F);
        driveToTheFinish();
        assertEquals(2, GameView.resultCode);
        long time = view.raceTimeMs;
        assertTrue(time > 20000);
        Phone.finish();
        assertEquals(3, view.state);
        assertEquals(13, GameView.selectedLevel);
        // The race time saved in row 13 must equal raceTimeMs exactly.
        assertEquals(time, Phone.midlet.levelValues[13][0]);
    }

    @Test
    public void theTourGoesThroughAllEightTracks() throws Exception {
        race(2, 0);
        for (int level = 0; level < 8; level++) {
            assertEquals(level, GameView.levelIndex);
            assertEquals(-1.0F, GameView.idleTimer, 0.0F);
            driveToTheFinish();
            // 3 with time left, 4 without: either way the Tour goes on to the next track
            assertTrue(level < 7 ? GameView.resultCode == 3 || GameView.resultCode == 4 : GameView.resultCode == 6);
            // Frames are stepped while menuMode is 34; a countdown starts every track but the
            // last, which gets one more frame before the table shows.
            while (GameView.menuMode == 34)
                Phone.frame(50);
            if (level < 7)
                Phone.countdown();
            else
                Phone.frame(50);
        }
        Phone.waitForTable();
        assertEquals(16, GameView.selectedLevel);
        // Row 16 of levelValues keeps the Tour's final score.
        assertEquals(GameView.score, Phone.midlet.levelValues[16][0]);
    }
}

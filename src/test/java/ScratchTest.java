import org.junit.Test;
public class ScratchTest {
    @Test public void race() throws Exception {
        GameView v = Phone.start();
        Phone.openMenu();
        System.out.println("menu rows " + java.util.Arrays.toString(Phone.rows(Phone.waitForList(null))));
        Phone.startRace(0, 0);
        System.out.println("track nodes " + v.trackMap.nodeCount + " car at " + v.playerCar.segment.index + " opp " + v.opponentCount);
        Phone.countdown();
        for (int i = 0; i < 2000 && GameView.menuMode == 33; i++) {
            Phone.drive();
            if (i % 40 == 0) System.out.println("t=" + i*0.05 + " node " + v.playerCar.segment.index + " speed " + v.playerCar.speed + " lapMask " + v.lapMask + " lap " + v.lapIndex + " remain " + GameView.remainingDistance + " score " + GameView.score + " clip " + v.trackMap.clipToBoundary(v.playerCar.segment, v.playerCar.position, new float[3], new float[3], new float[3]) + " off " + v.playerCar.trackOffset);
        }
        System.out.println("menuMode " + GameView.menuMode + " result " + GameView.resultCode + " outcome " + GameView.raceOutcome + " unlocked " + GameView.unlockedLevels[1]);
        Phone.releaseAll();
        for (int i = 0; i < 400 && Phone.current() == v; i++) Phone.frame(50);
        System.out.println("after: " + Phone.current() + " " + Phone.current().getTitle() + " state " + v.state);
    }
}

/*
 * Drives 600 frames and checks each of the three opponents on every frame. Each must stay within
 * 14 nodes of the player, measured around the lap by wrapDistance. Each must also be in state 1
 * for more than half of the 1800 car-frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job05TrafficTest {
    @Test
    public void threeCarsDriveTheirLanesAndStayNearThePlayer() throws Exception {
        GameView view = Phone.start();
        Phone.openMenu();
        Phone.startRace(0, 0);
        assertEquals(3, view.opponentCount);
        // The list holds four vehicles: the three opponents and the player's car.
        assertEquals(4, RacingCar.vehicles.size());
        assertEquals(1, view.opponentCars[0].lane);
        Phone.countdown();
        int following = 0;
        for (int i = 0; i < 600; i++) {
            Phone.drive();
            for (int car = 0; car < 3; car++) {
                RacingCar opponent = view.opponentCars[car];
                int gap = view.trackMap.wrapDistance(opponent.segment.index, view.playerCar.segment.index);
                assertTrue("car " + car + " is " + gap + " nodes away", Math.abs(gap) <= 14);
                if (opponent.state == 1)
                    following++;
            }
        }
        assertTrue(following > 3 * 600 / 2);
    }
}

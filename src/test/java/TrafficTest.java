/*
 * Tests the AI cars directly after a fresh mode 0 race, using the player and opponent 1 from the
 * shared view. besidePlayer places the opponent along the player's forward vector on the player's
 * node, so the tests can call collideAll, update and chooseAvoidance as static or per-car steps
 * without running the game loop. Their results are read from car state numbers, speeds and
 * positions, and from GameView's static score and meter.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The AI cars: lane following, collisions, knock-offs, side swipes, respawn and bonus points. */
public class TrafficTest {
    GameView view;
    RacingCar player;
    RacingCar other;

    @Before
    public void race() throws Exception {
        Phone.race(0, 0);
        Phone.countdown();
        view = Phone.view;
        player = view.playerCar;
        other = view.opponentCars[1];
    }

    /** Puts other just ahead of the player, both on the player's node. */
    void besidePlayer(float ahead, boolean sameWay) {
        other.segment = player.segment;
        VectorMath.scale(other.position, player.forward, ahead);
        VectorMath.addInPlace(other.position, player.position);
        VectorMath.scale(other.forward, player.forward, sameWay ? 1.0F : -1.0F);
        // Both cars get lastPosition equal to position, so the move just made leaves no
        // displacement behind.
        VectorMath.copy(other.lastPosition, other.position);
        VectorMath.copy(player.lastPosition, player.position);
        other.state = 1;
        // The opponent starts at rest, so any speed it has after a hit came from the player.
        other.speed = 0.0F;
        // Both orientations are recomputed, because position and forward were written directly.
        other.updateOrientation();
        player.updateOrientation();
    }

    @Test
    public void carsFollowTheirLaneEachWay() {
        for (int lane = 0; lane < 2; lane++) {
            // The car lands on node 30, give or take one.
            other.placeOnTrack(20, 1, lane);
            assertEquals(30, other.segment.index, 1);
            float wanted = other.baseOffset;
            for (int i = 0; i < 60; i++) {
                other.update(0.05F);
                // Over 60 steps of 0.05 s (3 s) the car stays within 3 of its lane's baseOffset.
                assertEquals(wanted, other.trackOffset, 3.0F);
            }
            int moved = view.trackMap.wrapDistance(other.segment.index, 30);
            assertEquals(lane, other.lane);
            // Lane 0 drives at least 3 nodes forward and lane 1 at least 3 back, as signed by
            // wrapDistance.
            assertTrue(lane == 0 ? moved >= 3 : moved <= -3);
        }
    }

    @Test
    public void aCollisionPushesTheCarsApartAndPassesSpeedOn() {
        player.speed = 10.0F;
        besidePlayer(1.5F, true);
        // The gap is measured in x and z only; height is ignored.
        float gap = VectorMath.length(new float[] {other.position[0] - player.position[0], 0, other.position[2] - player.position[2]});
        RacingCar.collideAll(0.05F, false);
        // A hit without boost puts the opponent in state 2 with hitPending, passes some of the
        // player's 10 speed on and widens the gap.
        assertEquals(2, other.state);
        assertTrue(other.hitPending);
        assertTrue(other.speed > 0.0F);
        assertTrue(player.speed < 10.0F);
        float after = VectorMath.length(new float[] {other.position[0] - player.position[0], 0, other.position[2] - player.position[2]});
        assertTrue(after > gap);
        // 45 steps are 2.25 s, after which the car is back in state 1.
        for (int i = 0; i < 45; i++)
            other.update(0.05F);
        assertEquals(1, other.state);
    }

    @Test
    public void carsEitherSideOfTheLapLineCollide() {
        JointNode last = view.trackMap.nodes[99];
        // 0.75 back from node 0 along node 99's direction still lies on node 99, while the
        // opponent sits on node 0 across the lap line.
        player.moveTo(last.next.position[0] - 0.75F * last.direction[0], last.next.position[2] - 0.75F * last.direction[2]);
        assertSame(last, player.segment);
        player.speed = 10.0F;
        besidePlayer(1.5F, true);
        other.segment = last.next;
        RacingCar.collideAll(0.05F, false);
        assertEquals(2, other.state);
    }

    @Test
    public void duringABoostAHitCarFallsOffAndComesBackNearTheCamera() {
        player.speed = 10.0F;
        besidePlayer(1.5F, true);
        int score = GameView.score;
        // With boost on, the hit sends the car into state 7 with an upward speed of 8 and adds
        // score.
        RacingCar.collideAll(0.05F, true);
        assertEquals(7, other.state);
        assertEquals(8.0F, other.velocity[1], 0.0F);
        assertTrue(GameView.score > score);
        for (int i = 0; i < 100 && other.state == 7; i++)
            other.update(0.05F);
        assertEquals(1, other.state);
        // Within 100 steps it returns to state 1 about 10 nodes from cameraNode.
        assertEquals(10, Math.abs(view.trackMap.wrapDistance(other.segment.index, view.cameraNode.index)), 1);
    }

    @Test
    public void aFastHeadOnHitSwipesTheOtherCarAside() {
        // A head-on hit at 15 gives state 8 with full steering, and the next update moves the car.
        player.speed = 15.0F;
        besidePlayer(1.5F, false);
        RacingCar.collideAll(0.05F, false);
        assertEquals(8, other.state);
        assertTrue(other.hitPending);
        assertEquals(1.0F, Math.abs(other.steerInput), 0.0F);
        float[] start = {other.position[0], other.position[1], other.position[2]};
        other.update(0.05F);
        assertFalse(start[0] == other.position[0] && start[2] == other.position[2]);
    }

    @Test
    public void aCarTooFarFromThePlayerIsPlacedTenNodesAway() {
        // A car 20 nodes away is put back 10 nodes from the player, either way.
        other.segment = view.trackMap.nodes[(player.segment.index + 20) % 100];
        other.chooseAvoidance(player);
        assertEquals(1, other.state);
        assertEquals(10, Math.abs(view.trackMap.wrapDistance(other.segment.index, player.segment.index)), 1);
        player.speed = 10.0F;
        // 95 nodes ahead is 5 behind; with the player at speed 10 the car is put 10 ahead in lane
        // 1.
        other.segment = view.trackMap.nodes[(player.segment.index + 95) % 100];
        other.chooseAvoidance(player);
        assertEquals(10, view.trackMap.wrapDistance(other.segment.index, player.segment.index), 1);
        assertEquals(1, other.lane);
    }

    @Test
    public void hitsScoreBonusPointsOnlyWhileRacing() {
        int score = GameView.score;
        float meter = GameView.speedKmh;
        // A bonus of 3 gives 30 points, sets bonusCount to 30 and adds 8 to the meter.
        view.addHitBonus(3.0F);
        assertEquals(score + 30, GameView.score);
        assertEquals(30, GameView.bonusCount);
        assertEquals(meter + 8.0F, GameView.speedKmh, 0.0F);
        GameView.boostTime = 1.0F;
        // During a boost the bonus still scores, 2 giving 20, but the meter stays put; with
        // menuMode at 34 nothing is added.
        view.addHitBonus(2.0F);
        assertEquals(score + 50, GameView.score);
        assertEquals(meter + 8.0F, GameView.speedKmh, 0.0F);
        GameView.menuMode = 34;
        view.addHitBonus(2.0F);
        assertEquals(score + 50, GameView.score);
    }
}

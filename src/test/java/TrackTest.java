/*
 * Checks Track.load and the track queries on the shipped track /t0, loaded once in load as a plain
 * and a mirrored copy, both built on the view from Phone.start. Most tests only read these shared
 * tracks. One test writes its own small track file into target/test-classes, which is on the test
 * classpath, so that load can read it as the resource /t25.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Track.load on the shipped tracks, and the node search, edge clipping and ring distance. */
public class TrackTest {
    static Track plain;
    static Track mirrored;

    @BeforeClass
    public static void load() throws Exception {
        GameView view = Phone.start();
        plain = new Track(view);
        plain.load("/t0", false);
        mirrored = new Track(view);
        mirrored.load("/t0", true);
    }

    @Test
    public void loadsARingOfSectionsWithMeshesObjectsAndSectorBits() {
        // /t0 holds 100 nodes in 10 sections of 10, and halfNodeCount is half of nodeCount.
        assertEquals(100, plain.nodeCount);
        assertEquals(50, plain.halfNodeCount);
        assertEquals(10, plain.sectionCount);
        assertEquals(10, plain.nodesPerSection);
        for (int i = 0; i < 100; i++) {
            assertEquals(i, plain.nodes[i].index);
            // next and prev close the ring: node 99's next is node 0.
            assertSame(plain.nodes[(i + 1) % 100], plain.nodes[i].next);
            assertSame(plain.nodes[i], plain.nodes[(i + 1) % 100].prev);
        }
        for (int section = 0; section < 10; section++) {
            assertNotNull(plain.sectionMeshes[section][0]);
            assertNotNull(plain.sectionMeshes[section][1]);
        }
        assertEquals(3, plain.objectCount);
        assertEquals(1, plain.sectionObjects[0].size());
        assertEquals(1, plain.sectionObjects[4].size());
        assertEquals(1, plain.sectionObjects[7].size());
        // A section with no objects holds null, not an empty list.
        assertNull(plain.sectionObjects[1]);
        assertEquals(1, plain.nodes[99].sectorBits);
        assertEquals(1, plain.nodes[1].sectorBits);
        assertEquals(2, plain.nodes[17].sectorBits);
        assertEquals(0, plain.nodes[18].sectorBits);
        assertEquals(16, plain.nodes[64].sectorBits);
        // Each node's side vector is unit length and perpendicular to its direction.
        assertEquals(0.0F, VectorMath.dot(plain.nodes[5].direction, plain.nodes[5].side), 1e-5F);
        assertEquals(1.0F, VectorMath.length(plain.nodes[5].side), 1e-5F);
    }

    @Test
    public void anObjectPastTheLastFullSectionGoesIntoTheLastSection() throws Exception {
        // 25 nodes on a circle make 2 sections of 12 nodes, and node 24 lies past both
        DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/t25"));
        // The fields are written in the order load reads them; only the node count, the circle of
        // radius 40 and the object's node number 24 vary.
        out.write(new byte[12]);
        out.writeInt(25);
        out.writeByte(0);
        for (int i = 0; i < 25; i++) {
            out.writeFloat((float) (40.0 * Math.cos(i * 2.0 * Math.PI / 25)));
            out.writeFloat(0.0F);
            out.writeFloat((float) (40.0 * Math.sin(i * 2.0 * Math.PI / 25)));
            out.writeFloat(0.5F);
        }
        out.writeInt(1);
        out.write(new byte[9 + 8]);
        for (int i = 0; i < 25 * 5; i++)
            out.writeByte(2);
        out.write(new byte[25 * (4 + 5)]);
        out.writeByte(1);
        out.write(new byte[1 + 6 * 4]);
        // 24 / 12 would be section 2, past the last; load must clamp it to section 1.
        out.writeInt(24);
        out.close();
        Track track = new Track(Phone.view);
        track.load("/t25", false);
        assertEquals(2, track.sectionCount);
        assertEquals(1, track.sectionObjects[1].size());
    }

    @Test
    public void aMirroredTrackRunsTheNodesTheOtherWay() {
        for (int i = 0; i < 100; i++) {
            // Mirrored node i is plain node 99 - i with its direction reversed, so the dot product
            // is -1.
            assertArrayEquals(plain.nodes[99 - i].position, mirrored.nodes[i].position, 0.0F);
            assertEquals(-VectorMath.dot(plain.nodes[99 - i].direction, mirrored.nodes[i].direction), 1.0F, 0.01F);
        }
        // Objects in plain sections 0, 4 and 7 move to section 9 - s: 9, 5 and 2.
        assertEquals(1, mirrored.sectionObjects[9].size());
        assertEquals(1, mirrored.sectionObjects[5].size());
        assertEquals(1, mirrored.sectionObjects[2].size());
    }

    @Test
    public void findNearestNodeWalksToTheNodeWhoseStretchHoldsThePoint() {
        float[] distance = new float[1];
        float[] between = new float[3];
        VectorMath.add(between, plain.nodes[30].position, plain.nodes[31].position);
        VectorMath.scaleInPlace(between, 0.5F);
        // With no start node the search still finds node 30 for the midpoint of 30 to 31, at a
        // distance above 0.
        assertSame(plain.nodes[30], plain.findNearestNode(null, between, distance));
        assertTrue(distance[0] > 0.0F);
        // Starting 5 nodes behind or 6 ahead, the walk reaches node 30 both ways.
        assertSame(plain.nodes[30], plain.findNearestNode(plain.nodes[25], between, distance));
        assertSame(plain.nodes[30], plain.findNearestNode(plain.nodes[36], between, distance));
        // From node 1 the walk crosses the ring's seam back to node 99 and reports a distance of 0
        // at its own position.
        assertSame(plain.nodes[99], plain.findNearestNode(plain.nodes[1], plain.nodes[99].position, distance));
        assertEquals(0.0F, distance[0], 1e-3F);
    }

    @Test
    public void clipToBoundaryPushesAPointBackOverTheEdgeItCrossed() {
        JointNode node = plain.nodes[40];
        float[] push = new float[3], normal = new float[3], edge = new float[3], point = new float[3];
        // A node's own position lies inside the road, so clipToBoundary returns 0.
        assertEquals(0, plain.clipToBoundary(node, node.position, push, normal, edge));
        for (int side = -1; side <= 1; side += 2) {
            // A point 6 along side on either side comes back with a push of about 1.5, putting the
            // edge about 4.5 from the node; the returned sign matches the side crossed.
            VectorMath.scale(point, node.side, side * 6.0F);
            VectorMath.addInPlace(point, node.position);
            int result = plain.clipToBoundary(node, point, push, normal, edge);
            assertEquals(side, result);
            assertEquals(1.5F, VectorMath.length(push), 0.25F);
            assertEquals(0.0F, VectorMath.dot(normal, edge), 1e-5F);
            VectorMath.addInPlace(point, push);
            // Adding the push puts the point back inside the road.
            assertEquals(0, plain.clipToBoundary(node, point, push, normal, edge));
        }
    }

    @Test
    public void wrapDistanceTakesTheShorterWayRound() {
        // wrapDistance(a, b) takes a - b the short way round 100 nodes: 95 - 5 = 90 becomes -10
        // and 5 - 95 = -90 becomes 10; a tie of 50 stays +50.
        assertEquals(-10, plain.wrapDistance(95, 5));
        assertEquals(10, plain.wrapDistance(5, 95));
        assertEquals(7, plain.wrapDistance(57, 50));
        assertEquals(50, plain.wrapDistance(50, 0));
    }
}

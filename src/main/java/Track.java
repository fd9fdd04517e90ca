/*
 * Loads a closed race track from a binary resource and answers geometric queries against it. load
 * reads node positions and, per node, strip widths, edge heights and texture ids. It links the
 * nodes into a ring, gives each node a frame and a vertical cutting plane, and builds up to two
 * meshes per section of consecutive nodes. It then places object models per section and, last,
 * derives boundary lines from the edge points that mesh building records on the nodes.
 * findNearestNode, clipToBoundary, sectionOf and wrapDistance work on that ring, so they need load
 * to have finished.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Track {
    /**
     * Five strips span the track at each node, bounded by the six cross-section points that
     * buildSegment writes. At four vertices per strip, this gives the 60 position shorts and 40
     * texture shorts per node that buildMeshes allocates.
     */
    final short stripCount = 5;
    /**
     * Positions are multiplied by this and truncated to short when meshes are built. A coordinate
     * of 12.34 is stored as 61 and reads back as 12.2, and leftEdge and rightEdge are computed
     * from those rounded values.
     */
    final float vertexScale = 5.0F;
    int sectionCount = 0, nodeCount = 0, halfNodeCount = 0;
    byte trackFlags = 0;
    GameView gameView;
    int nodesPerSection;
    int meshCount = 0;
    /**
     * One row per section, filled at index meshCount in build order. Column 0 holds the strips on
     * surface 0 and column 1 those on surface 1. A column stays null when no strip of that section
     * uses its surface.
     */
    CarModel[][] sectionMeshes;
    RenderStyle primaryStyle;
    RenderStyle secondaryStyle;
    RenderStyle objectStyle;
    /**
     * Four (u, v) corners per texture id. Together with surfaceTypes, primaryStyle and
     * secondaryStyle, it is needed only while meshes are built, and all four are set to null near
     * the end of load.
     */
    byte[][][] textureCoords = null;
    byte[] surfaceTypes = null;
    public byte objectCount = 0;
    CarModel objectModel;
    /**
     * sectionObjects and sectionTransforms are parallel per-section lists: element i of one is
     * placed by element i of the other. A section without objects keeps null in both.
     */
    Vector[] sectionObjects;
    Vector[] sectionTransforms;
    /**
     * Indexed in track order after any mirroring. linkNodes joins them into a ring through prev
     * and next, and each node's index equals its array position.
     */
    JointNode[] nodes;

    public Track(GameView gameView) {
        this.gameView = gameView;
    }

    /**
     * Reads the file strictly in order, so every read below, including values that are skipped or
     * not kept, must stay in place to keep later fields aligned. A missing resource gives a null
     * stream, and the first read then throws NullPointerException.
     */
    public void load(
            String path,
            boolean isMirrored) throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        gameView.setLoadProgress(10);
        stream.readInt();
        stream.readInt();
        stream.readInt();
        gameView.setLoadProgress(20);
        nodeCount = stream.readInt();
        trackFlags = stream.readByte();
        halfNodeCount = nodeCount / 2;
        nodes = new JointNode[nodeCount];
        float centerRatios[] = new float[nodeCount];

        // Mirrored tracks are stored in reverse node order
        if (isMirrored) {
            for (int i = 0; i < nodeCount; i++) {
                // With 50 nodes, record 0 lands in slot 49 and record 49 in slot 0.
                int j = (nodeCount - i) - 1;
                nodes[j] = new JointNode();
                nodes[j].position[0] = stream.readFloat();
                nodes[j].position[1] = stream.readFloat();
                nodes[j].position[2] = stream.readFloat();
                centerRatios[j] = stream.readFloat();
            }

        } else {
            for (int i = 0; i < nodeCount; i++) {
                nodes[i] = new JointNode();
                nodes[i].position[0] = stream.readFloat();
                nodes[i].position[1] = stream.readFloat();
                nodes[i].position[2] = stream.readFloat();
                centerRatios[i] = stream.readFloat();
            }

        }
        // With fewer than 10 nodes, sectionCount is 0 and the next division throws
        // ArithmeticException. With 105 nodes there are 10 sections of 10 nodes, and sectionOf
        // assigns the 5 left-over nodes to section 9.
        sectionCount = nodeCount / 10;
        gameView.setLoadProgress(25);
        int startIndex = 0;
        nodesPerSection = nodeCount / sectionCount;
        int textureCount = stream.readInt();
        // Each texture id gets four (u, v) byte corners and a surface type. The surface type
        // decides which of a section's two meshes that texture's strips go into.
        textureCoords = new byte[textureCount][4][2];
        surfaceTypes = new byte[textureCount];
        byte stripWidths[][] = new byte[nodeCount][stripCount];
        byte edgeHeights[][] = new byte[nodeCount][4];
        byte stripTextures[][] = new byte[nodeCount][stripCount];
        for (int i = 0; i < textureCount; i++) {
            surfaceTypes[i] = stream.readByte();
            byte coords[][] = textureCoords[i];
            coords[0][0] = stream.readByte();
            // v is stored flipped: a file value of 0 becomes 127, and 127 becomes 0.
            coords[0][1] = (byte) (127 - stream.readByte());
            coords[1][0] = stream.readByte();
            coords[1][1] = (byte) (127 - stream.readByte());
            // The third pair read goes to corner 3 and the fourth to corner 2. buildMeshes relies
            // on this corner order when it emits each strip's four vertices.
            coords[3][0] = stream.readByte();
            coords[3][1] = (byte) (127 - stream.readByte());
            coords[2][0] = stream.readByte();
            coords[2][1] = (byte) (127 - stream.readByte());
        }

        int headerValues[] = new int[2];
        headerValues[0] = stream.readInt();
        headerValues[1] = stream.readInt();
        gameView.setLoadProgress(30);
        if (isMirrored) {
            for (int i = 0; i < nodeCount; i++) {
                int target = (nodeCount - i) - 1;
                for (int j = 0; j < stripCount; j++) {
                    // Mirroring swaps the sides of the track, so strip j of a record goes to strip
                    // 4 - j of its new node.
                    int strip = (stripCount - j) - 1;
                    stripWidths[target][strip] = stream.readByte();
                    // Widths are made positive so that buildSegment lays the six points out in
                    // order along side; -3 becomes 3. A byte of -128 stays -128 after the cast
                    // back to byte.
                    if (stripWidths[target][strip] < 0)
                        stripWidths[target][strip] = (byte) -stripWidths[target][strip];
                }

            }

            for (int i = 0; i < nodeCount; i++) {
                int target = (nodeCount - i) - 1;
                // Heights belong to the four outer points, two per side, so mirroring reverses
                // them as well: read j goes to slot 3 - j.
                for (int j = 0; j < 4; j++)
                    edgeHeights[target][(5 - j) - 2] = stream.readByte();

            }

            // A texture row describes the span from a node to its next node, so reversing the ring
            // shifts it by one. The span from old node k to k + 1 becomes the span from new node n
            // - 2 - k, and the modulo sends the last span (k = n - 1) to n - 1. With 10 nodes,
            // read 0 goes to 8, read 8 to 0 and read 9 to 9.
            for (int i = 0; i < nodeCount; i++) {
                int target = ((2 * nodeCount) - i) - 2;
                for (int j = 0; j < stripCount; j++)
                    stripTextures[target % nodeCount][(stripCount - j) - 1] = stream.readByte();

            }

        } else {
            for (int i = 0; i < nodeCount; i++) {
                for (int j = 0; j < stripCount; j++) {
                    stripWidths[i][j] = stream.readByte();
                    if (stripWidths[i][j] < 0)
                        stripWidths[i][j] = (byte) -stripWidths[i][j];
                }

            }

            for (int i = 0; i < nodeCount; i++) {
                for (int j = 0; j < 4; j++)
                    edgeHeights[i][j] = stream.readByte();

            }

            for (int i = 0; i < nodeCount; i++) {
                for (int j = 0; j < stripCount; j++)
                    stripTextures[i][j] = stream.readByte();

            }

        }
        int bit = 1;
        // The frame loop below reads next and prev, including prev of node 0, so the ring must be
        // linked first.
        linkNodes();
        int k = 0;
        JointNode node = nodes[k];
        while (k < nodeCount) {
            // direction points at the next node. side is up crossed with direction, and up is then
            // rebuilt as direction crossed with side: for direction (0, 0, 1), side becomes (1, 0,
            // 0) and up stays (0, 1, 0). A vertical direction makes side the zero vector, which
            // normalize leaves at zero.
            VectorMath.subtract(node.direction, node.next.position, node.position);
            VectorMath.normalize(node.direction);
            node.up[0] = 0.0F;
            node.up[1] = 1.0F;
            node.up[2] = 0.0F;
            VectorMath.cross(node.side, node.up, node.direction);
            VectorMath.cross(node.up, node.direction, node.side);
            VectorMath.normalize(node.side);
            VectorMath.normalize(node.up);
            // Every sixth of the track gets its own sector bit
            if (k % (nodeCount / 6) == 0) {
                node.prev.sectorBits |= bit;
                node.sectorBits |= bit;
                node.next.sectorBits |= bit;
                bit <<= 1;
            }
            k++;
            node = node.next;
        }

        gameView.setLoadProgress(40);
        node = nodes[0];
        for (int i = 0; i < nodeCount; i++) {
            // flatDirection is direction with the height removed. planeOffset puts a vertical
            // plane through the node facing along it, so dotPlusOffset(flatDirection, planeOffset,
            // p) is how far p lies ahead of the node in XZ. findNearestNode walks the ring on this
            // value.
            node.flatDirection[0] = node.direction[0];
            node.flatDirection[1] = 0.0F;
            node.flatDirection[2] = node.direction[2];
            VectorMath.normalize(node.flatDirection);
            node.planeOffset = VectorMath.negativeDot(node.flatDirection, node.position);
            node.slope = slopeOf(node.direction);
            node = node.next;
        }

        primaryStyle = new RenderStyle("_64", GameView.trackStyle + 0);
        secondaryStyle = new RenderStyle("_65", GameView.trackStyle + 0);
        // One row of six cross-section points per node of a section, plus one for the node that
        // closes it, so the section's last quad row reaches the first node of the next section.
        float rows[][][] = new float[nodesPerSection + 1][6][3];
        int row = 0;
        meshCount = 0;
        sectionMeshes = new CarModel[sectionCount][2];
        gameView.setLoadProgress(50);
        int firstNode = 0;
        int nodeInSection = 0;
        if (nodesPerSection == 1) {
            buildSegment(nodes[0], rows[row], centerRatios[0], stripWidths[0], edgeHeights[0]);
            int i = 1;
            for (; i < nodeCount; i++) {
                buildSegment(nodes[i], rows[1 - row], centerRatios[i], stripWidths[i], edgeHeights[i]);
                buildMeshes(i - 1, i - 1, rows, row, stripTextures);
                row = 1 - row;
            }

            int lastRow = 1 - row;
            buildSegment(nodes[0], rows[lastRow], centerRatios[0], stripWidths[0], edgeHeights[0]);
            buildMeshes(i - 1, i - 1, rows, 1 - lastRow, stripTextures);
        } else {
            // Fills rows 0, 1, ... with consecutive nodes. On each section's last node, it adds
            // the following node's row and passes the section to buildMeshes with startRow -1.
            for (int i = 0; i < nodeCount; i++) {
                buildSegment(nodes[i], rows[row], centerRatios[i], stripWidths[i], edgeHeights[i]);
                row++;
                if (nodeInSection == nodesPerSection - 1) {
                    // Wraps so that the last section closes on node 0. With 100 nodes and 10 per
                    // section, node 99 is followed by node 0.
                    int following = (i + 1) % nodeCount;
                    buildSegment(nodes[following], rows[row], centerRatios[following], stripWidths[following], edgeHeights[following]);
                    gameView.setLoadProgress(50 + meshCount);
                    buildMeshes(firstNode, firstNode + nodeInSection, rows, -1, stripTextures);
                    // Setting nodeInSection to -1 lets the increment below bring it back to 0 for
                    // the next section's first node.
                    firstNode += nodeInSection + 1;
                    nodeInSection = -1;
                    row = 0;
                }
                nodeInSection++;
            }

        }
        // Only buildMeshes reads these tables and styles, so it must not run after this point.
        textureCoords = null;
        surfaceTypes = null;
        primaryStyle = null;
        secondaryStyle = null;
        gameView.setLoadProgress(66);
        objectStyle = new RenderStyle("_74", GameView.trackStyle + 9);
        objectModel = new CarModel("_" + Integer.toHexString(144), objectStyle);
        // Each record holds a type byte; position x, y, z and rotations about x, y, z as floats;
        // and a node index as an int, 29 bytes in all.
        objectCount = stream.readByte();
        sectionObjects = new Vector[sectionCount];
        sectionTransforms = new Vector[sectionCount];
        for (int i = 0; i < objectCount; i++) {
            int type = stream.readByte();
            float x = stream.readFloat();
            float y = stream.readFloat();
            float z = stream.readFloat();
            float rotX = stream.readFloat();
            float rotY = stream.readFloat();
            float rotZ = stream.readFloat();
            int nodeIndex = stream.readInt();
            // Records of other types are read in full but not placed, so the stream stays aligned.
            if (type == 0) {
                if (isMirrored)
                    nodeIndex = (nodeCount - nodeIndex) - 1;
                int section = sectionOf(nodeIndex);
                if (sectionObjects[section] == null) {
                    sectionObjects[section] = new Vector();
                    sectionTransforms[section] = new Vector();
                }
                sectionObjects[section].addElement(new CarModel(objectModel, objectStyle));
                sectionTransforms[section].addElement(new MatrixTransform());
                MatrixTransform transform = (MatrixTransform) sectionTransforms[section].lastElement();

                // On a mirrored track the object is turned half a turn about y.
                if (isMirrored)
                    rotY = (float) (rotY + Math.PI);
                // 57.3 approximates 180 / π, so angles stored in radians are passed in degrees: π
                // / 2 becomes about 90.0.
                transform.setEulerAngles(rotX * 57.3F, rotY * 57.3F, rotZ * 57.3F);
                transform.setTranslation(x, y, z);
                transform.scale(1.3F, 1.0F, 1.0F);
            }
        }

        stream.close();
        gameView.setLoadProgress(70);
        // The boundary lines come from leftEdge and rightEdge, which buildMeshes sets, so this
        // must follow mesh building. Each edge direction runs in XZ to the next node's edge point.
        // Its normal is that direction turned 90 degrees about y (-90 on the left), and the offset
        // puts the line through the edge point. clipToBoundary tests points against these lines.
        MatrixTransform rotation = new MatrixTransform();
        rotation.reset();
        rotation.rotateY(90.0F);
        int m = 0;
        JointNode rightNode = nodes[m];
        for (; m < nodeCount; m++) {
            VectorMath.subtract(rightNode.rightEdgeDirection, rightNode.next.rightEdge, rightNode.rightEdge);
            rightNode.rightEdgeDirection[1] = 0.0F;
            VectorMath.normalize(rightNode.rightEdgeDirection);
            VectorMath.copy(rightNode.rightNormal, rightNode.rightEdgeDirection);
            rotation.transformPoint(rightNode.rightNormal);
            rightNode.rightOffset = VectorMath.negativeDot(rightNode.rightNormal, rightNode.rightEdge);
            rightNode = rightNode.next;
        }

        rotation.reset();
        rotation.rotateY(-90F);
        m = 0;
        JointNode leftNode = nodes[m];
        for (; m < nodeCount; m++) {
            VectorMath.subtract(leftNode.leftEdgeDirection, leftNode.next.leftEdge, leftNode.leftEdge);
            leftNode.leftEdgeDirection[1] = 0.0F;
            VectorMath.normalize(leftNode.leftEdgeDirection);
            VectorMath.copy(leftNode.leftNormal, leftNode.leftEdgeDirection);
            rotation.transformPoint(leftNode.leftNormal);
            leftNode.leftOffset = VectorMath.negativeDot(leftNode.leftNormal, leftNode.leftEdge);
            leftNode = leftNode.next;
        }

        gameView.setLoadProgress(80);
    }

    /**
     * Interior nodes are linked to their array neighbours, and node 0 and the last node are then
     * linked to each other separately to close the ring. At least two nodes are needed, since
     * nodes[nodeCount - 2] is read.
     */
    public void linkNodes() {
        int k = 0;
        for (k = 1; k < nodeCount - 1; k++) {
            nodes[k].prev = nodes[k - 1];
            nodes[k].next = nodes[k + 1];
            nodes[k].index = k;
        }

        nodes[0].prev = nodes[nodeCount - 1];
        nodes[0].next = nodes[1];
        nodes[0].index = 0;
        nodes[nodeCount - 1].prev = nodes[nodeCount - 2];
        nodes[nodeCount - 1].next = nodes[0];
        nodes[nodeCount - 1].index = nodeCount - 1;
    }

    /**
     * Writes one cross-section of six points, ordered from -side to +side. Points 2 and 3 bound
     * the centre strip at the node's height and are split around the node by ratio: ratio 0.25
     * with width 8 puts them 2 units before and 6 units after the node along side. Points 1 and 0,
     * and 4 and 5, step outward by the outer widths. Their heights are heights[1], heights[0],
     * heights[2] and heights[3], each added to the node's y.
     */
    public void buildSegment(JointNode node, float points[][], float ratio, byte widths[], byte heights[]) {
        float before = ratio * widths[2];
        float after = (1.0F - ratio) * widths[2];
        points[2][0] = node.position[0] - before * node.side[0];
        points[2][1] = node.position[1];
        points[2][2] = node.position[2] - before * node.side[2];
        points[3][0] = node.position[0] + after * node.side[0];
        points[3][1] = node.position[1];
        points[3][2] = node.position[2] + after * node.side[2];
        for (int k = 4; k < 6; k++) {
            points[k][0] = points[k - 1][0] + widths[k - 1] * node.side[0];
            points[k][1] = node.position[1] + heights[k - 2];
            points[k][2] = points[k - 1][2] + widths[k - 1] * node.side[2];
        }

        for (int k = 1; k >= 0; k--) {
            points[k][0] = points[k + 1][0] - widths[k] * node.side[0];
            points[k][1] = node.position[1] + heights[k];
            points[k][2] = points[k + 1][2] - widths[k] * node.side[2];
        }

    }

    /**
     * Turns the rows for nodes first..last into up to two meshes for section meshCount, one per
     * surface type, then advances meshCount. Each strip on the current surface adds four vertices
     * and four texture corners. It also marks on its node, per surface, bits for strips 1 to 3 in
     * flags and for strip 2 also in mask, and records strip 2's inset edges.
     */
    public void buildMeshes(int first, int last, float rows[][][], int startRow, byte textures[][]) {
        int vertexCount = 0;
        int texCount = 0;
        short vertices[] = new short[60 * nodesPerSection];
        short texCoords[] = new short[40 * nodesPerSection];
        float edgeInset = 1.5F;
        for (int surface = 0; surface < 2; surface++) {
            int nearRow;
            int farRow;
            // startRow -1 means the rows are laid out in node order from row 0, as load passes
            // them; otherwise near and far alternate between rows 0 and 1.
            if (startRow == -1) {
                nearRow = 0;
                farRow = 1;
            } else {
                nearRow = startRow;
                farRow = 1 - startRow;
            }
            vertexCount = 0;
            texCount = 0;
            for (int index = first; index <= last; index++) {
                int nodeIndex;
                if (index < nodeCount)
                    nodeIndex = index;
                else
                    nodeIndex = 0;
                // Bits are numbered by the strip's rank among this node's strips on the current
                // surface, not by strip number. If only strips 1 and 2 are on surface 0, strip 1
                // gets bit 1 and strip 2 gets bit 2 there.
                byte bitIndex = 0;
                for (int strip = 0; strip < stripCount; strip++) {
                    byte texture = textures[nodeIndex][strip];
                    if (surfaceTypes[texture] != surface)
                        continue;
                    byte bit = (byte) (1 << bitIndex);

                    // Each strip emits the far and near points of its +side boundary, then the far
                    // and near points of its -side boundary, where far is the next node's row.
                    vertices[vertexCount + 0] = (short) (vertexScale * rows[farRow][strip + 1][0]);
                    vertices[vertexCount + 1] = (short) (vertexScale * rows[farRow][strip + 1][1]);
                    vertices[vertexCount + 2] = (short) (vertexScale * rows[farRow][strip + 1][2]);
                    // Strips 3 and 4 take corners 2, 3, 0, 1 instead of 0, 1, 2, 3, which mirrors
                    // the texture across the strip's width on that side of the track.
                    if (strip > 2) {
                        texCoords[texCount + 0] = textureCoords[texture][2][0];
                        texCoords[texCount + 1] = textureCoords[texture][2][1];
                    } else {
                        texCoords[texCount + 0] = textureCoords[texture][0][0];
                        texCoords[texCount + 1] = textureCoords[texture][0][1];
                    }
                    vertexCount += 3;
                    texCount += 2;
                    vertices[vertexCount + 0] = (short) (vertexScale * rows[nearRow][strip + 1][0]);
                    vertices[vertexCount + 1] = (short) (vertexScale * rows[nearRow][strip + 1][1]);
                    vertices[vertexCount + 2] = (short) (vertexScale * rows[nearRow][strip + 1][2]);
                    if (strip == 2) {
                        nodes[nodeIndex].flags[surface] |= bit;
                        nodes[nodeIndex].mask[surface] |= bit;
                        // leftEdge is strip 2's +side point (cross-section point 3) moved 1.5
                        // units back toward the centre, and rightEdge below is point 2 moved 1.5
                        // units the other way. For a centre strip from -4 to +4 along side, they
                        // sit at +2.5 and -2.5. Both come from the rounded short values and are
                        // flattened to y = 0.
                        nodes[nodeIndex].leftEdge[0] = vertices[vertexCount + 0] / vertexScale - edgeInset * nodes[nodeIndex].side[0];
                        nodes[nodeIndex].leftEdge[1] = 0.0F;
                        nodes[nodeIndex].leftEdge[2] = vertices[vertexCount + 2] / vertexScale - edgeInset * nodes[nodeIndex].side[2];
                    } else
                    if (strip == 1 || strip == 3)
                        nodes[nodeIndex].flags[surface] |= bit;
                    if (strip > 2) {
                        texCoords[texCount + 0] = textureCoords[texture][3][0];
                        texCoords[texCount + 1] = textureCoords[texture][3][1];
                    } else {
                        texCoords[texCount + 0] = textureCoords[texture][1][0];
                        texCoords[texCount + 1] = textureCoords[texture][1][1];
                    }
                    vertexCount += 3;
                    texCount += 2;
                    vertices[vertexCount + 0] = (short) (vertexScale * rows[farRow][strip][0]);
                    vertices[vertexCount + 1] = (short) (vertexScale * rows[farRow][strip][1]);
                    vertices[vertexCount + 2] = (short) (vertexScale * rows[farRow][strip][2]);
                    if (strip > 2) {
                        texCoords[texCount + 0] = textureCoords[texture][0][0];
                        texCoords[texCount + 1] = textureCoords[texture][0][1];
                    } else {
                        texCoords[texCount + 0] = textureCoords[texture][2][0];
                        texCoords[texCount + 1] = textureCoords[texture][2][1];
                    }
                    vertexCount += 3;
                    texCount += 2;
                    vertices[vertexCount + 0] = (short) (vertexScale * rows[nearRow][strip][0]);
                    vertices[vertexCount + 1] = (short) (vertexScale * rows[nearRow][strip][1]);
                    vertices[vertexCount + 2] = (short) (vertexScale * rows[nearRow][strip][2]);
                    if (strip == 2) {
                        nodes[nodeIndex].rightEdge[0] = vertices[vertexCount + 0] / vertexScale + edgeInset * nodes[nodeIndex].side[0];
                        nodes[nodeIndex].rightEdge[1] = 0.0F;
                        nodes[nodeIndex].rightEdge[2] = vertices[vertexCount + 2] / vertexScale + edgeInset * nodes[nodeIndex].side[2];
                    }
                    if (strip > 2) {
                        texCoords[texCount + 0] = textureCoords[texture][1][0];
                        texCoords[texCount + 1] = textureCoords[texture][1][1];
                    } else {
                        texCoords[texCount + 0] = textureCoords[texture][3][0];
                        texCoords[texCount + 1] = textureCoords[texture][3][1];
                    }
                    vertexCount += 3;
                    texCount += 2;
                    bitIndex++;
                }

                // The next node's quads start where this node's ended: with startRow -1 both rows
                // move down by one, otherwise the two rows swap.
                if (startRow == -1) {
                    nearRow++;
                    farRow++;
                } else {
                    nearRow = 1 - nearRow;
                    farRow = 1 - nearRow;
                }
            }

            // A surface with no strips in this section leaves its sectionMeshes slot null.
            if (vertexCount == 0)
                continue;
            // The scratch buffers are sized for the worst case, so each mesh gets copies of exact
            // length.
            short meshVertices[] = new short[vertexCount];
            short meshTexCoords[] = new short[texCount];
            System.arraycopy(vertices, 0, meshVertices, 0, vertexCount);
            System.arraycopy(texCoords, 0, meshTexCoords, 0, texCount);
            if (surface == 0) {
                sectionMeshes[meshCount][0] = new CarModel(meshVertices, 0.2F, null, null, meshTexCoords, primaryStyle);
            } else {
                sectionMeshes[meshCount][1] = new CarModel(meshVertices, 0.2F, null, null, meshTexCoords, secondaryStyle);
            }
            meshVertices = null;
            meshTexCoords = null;
        }

        // Incremented even when both surfaces were empty, so meshCount stays equal to the index of
        // the next section to build.
        meshCount++;
    }

    /**
     * Nodes past the last full section belong to the last section.
     */
    public int sectionOf(int nodeIndex) {
        // With 105 nodes and 10 per section, node 104 gives 10, which is clamped to section 9.
        return Math.min(nodeIndex / nodesPerSection, sectionCount - 1);
    }

    /**
     * Rise over horizontal run: direction (0, 0.6, 0.8) gives 0.75. A vertical direction divides
     * by zero and yields an infinite or NaN float rather than an exception.
     */
    public float slopeOf(float direction[]) {
        float flat[] = new float[3];
        flat[0] = direction[0];
        flat[1] = 0.0F;
        flat[2] = direction[2];
        return direction[1] / VectorMath.length(flat);
    }

    /**
     * Starting from node, or from nodes[0] when node is null, walks the ring to the node whose
     * plane has the point on or ahead of it while the next node's plane has it behind. The point's
     * distance ahead of the returned node goes into distance[0]. A distance of exactly zero counts
     * as ahead. Each step moves one node, so the cost grows with how far the start node is from
     * the answer.
     */
    public JointNode findNearestNode(JointNode node, float point[], float distance[]) {
        float d = 0.0F;
        if (node == null)
            node = nodes[0];
        d = VectorMath.dotPlusOffset(node.flatDirection, node.planeOffset, point);
        distance[0] = d;
        if (d >= 0.0F) {
            do {
                d = VectorMath.dotPlusOffset(node.next.flatDirection, node.next.planeOffset, point);
                if (d < 0.0F)
                    break;
                node = node.next;
                distance[0] = d;
            } while (true);
        } else {
            // The point is behind the start plane, so step back until some node's plane has it
            // ahead.
            do {
                node = node.prev;
                d = VectorMath.dotPlusOffset(node.flatDirection, node.planeOffset, point);
                distance[0] = d;
            } while (!(d >= 0.0F));
        }
        return node;
    }

    public int clipToBoundary(JointNode node, float point[], float push[], float normal[], float edgeDirection[]) {
        float d = 0.0F;
        float flatPoint[] = new float[4];
        flatPoint[0] = point[0];
        flatPoint[1] = 0.0F;
        flatPoint[2] = point[2];
        flatPoint[3] = 1.0F;
        d = VectorMath.dotPlusOffset(node.rightNormal, node.rightOffset, flatPoint);
        if (d < 0.0F) {
            // -d is how far the point lies past the line, and push is the normal scaled by it: d =
            // -0.5 gives the normal times 0.5.
            VectorMath.scale(push, node.rightNormal, -d);
            VectorMath.copy(normal, node.rightNormal);
            VectorMath.copy(edgeDirection, node.rightEdgeDirection);
            return -1;
        }
        d = VectorMath.dotPlusOffset(node.leftNormal, node.leftOffset, flatPoint);
        if (d < 0.0F) {
            VectorMath.scale(push, node.leftNormal, -d);
            VectorMath.copy(normal, node.leftNormal);
            VectorMath.copy(edgeDirection, node.leftEdgeDirection);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Signed ring distance from - to, folded into -nodeCount/2..nodeCount/2. With 100 nodes, 2 to
     * 98 gives -96 + 100 = 4, and 98 to 2 gives 96 - 100 = -4. A difference of exactly half the
     * ring is left as it is.
     */
    public int wrapDistance(int from, int to) {
        int diff = from - to;
        if (diff > nodeCount / 2)
            diff -= nodeCount;
        else
        if (diff < -(nodeCount / 2))
            diff += nodeCount;
        return diff;
    }
}

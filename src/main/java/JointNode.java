/**
 * Holds one joint's geometry as three-component float vectors and scalar offsets, plus an index,
 * sector bits and two-byte flag and mask arrays. The prev and next links let nodes form a doubly
 * linked chain. evaluate combines flatDirection, planeOffset, slope and the y of position into a
 * height at a given point.
 */
public class JointNode {

	float[] position;
    float[] side;

	float leftNormal[];

    float[] flatDirection;
	float planeOffset;
	float[] rightNormal;
	float leftOffset;

	float[] leftEdge;
    float[] up;

	float slope;

    float[] direction;

	float rightOffset;
	float[] rightEdge;

	float[] rightEdgeDirection;
	float[] leftEdgeDirection;
	int    index;
	int    sectorBits;
	byte[]  flags;
	byte[]  mask;

    /**
     * Both links start null after construction.
     */
    JointNode prev;
    JointNode next;

    /**
     * Each vector field gets its own zeroed three-element array, and flags and mask get two zero
     * bytes each, so no array field is null after construction.
     */
    public JointNode() {
        this.position = new float[3];
        this.side = new float[3];
        this.up = new float[3];
        this.direction = new float[3];
        this.slope = 0.0f;
        this.flatDirection = new float[3];
        this.planeOffset = 0.0f;
        this.rightNormal = new float[3];
        this.rightOffset = 0.0f;

        this.leftNormal = new float[3];
        this.leftOffset = 0.0f;
        this.leftEdge = new float[3];

        this.rightEdge = new float[3];
        this.rightEdgeDirection = new float[3];
        this.leftEdgeDirection = new float[3];
        this.index = 0;
        this.sectorBits = 0;
        this.flags = new byte[2];
        this.mask = new byte[2];
    }

    /**
     * Scales the offset-dot result by slope and adds the y of position; with slope 0 this always
     * returns position[1].
     */
    public float evaluate(float[] point) {
        float result = VectorMath.dotPlusOffset(this.flatDirection, this.planeOffset, point);
        // For example, a dot result of 2 with slope 0.5 and position[1] of 10 gives 10 + 2 * 0.5 =
        // 11.
        result = this.position[1] + result * this.slope;
        return result;
    }
}

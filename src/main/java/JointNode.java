public class JointNode {

	float[] origin;
    float[] baseOffset;

	float offset[];

    float[] center;
	float radius;
	float[] direction;
	float length;

	float[] rotation;
    float[] bias;

	float weight;

    float[] target;

	float speed;
	float[] normal;

	float[] minBound;
	float[] maxBound;
	int    frameIndex;
	int    childCount;
	byte[]  flags;
	byte[]  mask;

    JointNode parent;
    JointNode child;

    /**
     * Every vector field starts as a zero 3-element array, so callers can write into it without
     * allocating.
     */
    public JointNode() {
        this.origin = new float[3];
        this.baseOffset = new float[3];
        this.bias = new float[3];
        this.target = new float[3];
        this.weight = 0.0f;
        this.center = new float[3];
        this.radius = 0.0f;
        this.direction = new float[3];
        this.speed = 0.0f;

        this.offset = new float[3];
        this.length = 0.0f;
        this.rotation = new float[3];

        this.normal = new float[3];
        this.minBound = new float[3];
        this.maxBound = new float[3];
        this.frameIndex = 0;
        this.childCount = 0;
        this.flags = new byte[2];
        this.mask = new byte[2];
    }

    /**
     * Scales the offset-dot result by weight and adds the y of origin; with weight 0 this always
     * returns origin[1].
     */
    public float evaluate(float[] point) {
        float result = VectorMath.dotPlusOffset(this.center, this.radius, point);
        result = this.origin[1] + result * this.weight;
        return result;
    }
}

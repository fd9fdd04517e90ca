/**
 * Static helpers on three-component float vectors held in arrays, returning a result or writing it
 * into a caller-given out array. Only indices 0 to 2 are touched, and the XZ variants also skip
 * index 1, so longer arrays such as four-element points work. In the component-wise methods, out
 * may be the same array as an input. In cross it may not, since a[0] and b[0] are read again after
 * out[0] is written.
 */
public class VectorMath {
    static float[] scratch = new float[16];

    public static int sign(float value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * Maps a direction given by sine and cosine to 0..360 without trigonometry, keeping the order
     * of angles. It is exact on the axes: sine 1 gives 90, sine 0 with cosine -1 gives 180, and
     * sine -1 gives 270. Between the axes it is linear in sine, so sine 0.5 in the first quadrant
     * gives 45 rather than 30.
     */
    public static float pseudoAngle(float sine, float cosine) {
        if (sine >= 0) {
            if (cosine > 0)
                return 90 * sine;
            return 180 - 90 * sine;
        }
        if (cosine < 0)
            return 180 - 90 * sine;
        return 360 + 90 * sine;
    }

    public static float length(float v[]) {
        return (float) Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
    }

    public static float lengthXZ(float v[]) {
        return (float) Math.sqrt(v[0]*v[0] + v[2]*v[2]);
    }

    public static float squaredLengthXZ(float v[]) {
        return v[0]*v[0] + v[2]*v[2];
    }

    public static void normalize(float v[]) {
        float len = VectorMath.length(v);
        float factor = 0.0F;
        // Vectors shorter than 1e-10 become zero instead of being divided by a near-zero length.
        if (len < 1.0E-010F)
            factor = 0.0F;
        else
            factor = 1.0F / len;
        v[0] *= factor;
        v[1] *= factor;
        v[2] *= factor;
    }

    public static void normalizeXZ(float v[]) {
        float len = VectorMath.lengthXZ(v);
        float factor = 0.0F;
        if (len < 1.0E-010F)
            factor = 0.0F;
        else
            factor = 1.0F / len;
        v[0] *= factor;
        v[2] *= factor;
    }

    public static void copy(float dest[], float src[]) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    public static void cross(float out[], float a[], float b[]) {
        out[0] = a[1] * b[2] - a[2] * b[1];
        out[1] = a[2] * b[0] - a[0] * b[2];
        out[2] = a[0] * b[1] - a[1] * b[0];
    }

    public static float dot(float a[], float b[]) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static void addInPlace(float dest[], float v[]) {
        dest[0] += v[0];
        dest[1] += v[1];
        dest[2] += v[2];
    }

    public static void add(float out[], float a[], float b[]) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        out[2] = a[2] + b[2];
    }

    public static void subtractInPlace(float dest[], float v[]) {
        dest[0] -= v[0];
        dest[1] -= v[1];
        dest[2] -= v[2];
    }

    public static void subtract(float out[], float a[], float b[]) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    public static void subtractXZ(float out[], float a[], float b[]) {
        out[0] = a[0] - b[0];
        out[2] = a[2] - b[2];
    }

    public static void scaleInPlace(float v[], float factor) {
        v[0] *= factor;
        v[1] *= factor;
        v[2] *= factor;
    }

    public static void scale(float out[], float v[], float factor) {
        out[0] = v[0] * factor;
        out[1] = v[1] * factor;
        out[2] = v[2] * factor;
    }

    /**
     * For a plane normal n and a point p0 on the plane, negativeDot(n, p0) is the offset that
     * makes dotPlusOffset(n, offset, p) equal n·(p - p0). That is the signed distance from the
     * plane when n has unit length.
     */
    public static float negativeDot(float a[], float b[]) {
        return -dot(b, a);
    }

    public static float dotPlusOffset(float v[], float offset, float point[]) {
        return dot(v, point) + offset;
    }
}

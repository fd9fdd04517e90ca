// Stand-in for the M3G API (JSR 184), which no package registry serves: a 4x4 row-major
// matrix doing the real work, because the game's physics turns vectors through it.
package javax.microedition.m3g;

/**
 * A 4x4 row-major matrix that builds rotations, translations and scales by post-multiplying and
 * applies itself to packed 4-vectors.
 */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++)
                    sum += m[row * 4 + k] * other.m[k * 4 + col];
                r[row * 4 + col] = sum;
            }
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** Angle in degrees about the axis (ax, ay, az), which need not be unit length. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis returns here without a change, whereas M3G throws IllegalArgumentException
        // when the axis is zero and the angle is not.
        if (len == 0.0f)
            return;
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        Transform r = new Transform();
        r.m[0] = t * ax * ax + c;
        r.m[1] = t * ax * ay - s * az;
        r.m[2] = t * ax * az + s * ay;
        r.m[4] = t * ax * ay + s * az;
        r.m[5] = t * ay * ay + c;
        r.m[6] = t * ay * az - s * ax;
        r.m[8] = t * ax * az - s * ay;
        r.m[9] = t * ay * az + s * ax;
        r.m[10] = t * az * az + c;
        postMultiply(r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform r = new Transform();
        r.m[3] = tx;
        r.m[7] = ty;
        r.m[11] = tz;
        postMultiply(r);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform r = new Transform();
        r.m[0] = sx;
        r.m[5] = sy;
        r.m[10] = sz;
        postMultiply(r);
    }

    /** Transforms consecutive 4-component vectors in place. */
    public void transform(float[] vectors) {
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int row = 0; row < 4; row++)
                vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
        }
    }
}

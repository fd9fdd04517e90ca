/*
 * Wraps an M3G Transform as a 4x4 matrix that is built up from post-multiplied rotations,
 * translations, scales and other transforms, then applied to 3D points in place. Because each post
 * operation multiplies on the right, the last one added acts on a point first. setEulerAngles,
 * setRotationY and setRotationZ start from identity. setTranslation only overwrites the
 * translation entries of the current matrix.
 */
import javax.microedition.m3g.Transform;

public class MatrixTransform {

    Transform transform;

    public MatrixTransform() {
        this.transform = new Transform();
    }

    public void reset() {
        this.transform.setIdentity();
    }

    public void transformPoint(float[] v) {
        // The point is extended with w = 1 so the translation part applies; the resulting w is
        // dropped with no divide.
        float[] tmp = {v[0], v[1], v[2], 1.0f};
        this.transform.transform(tmp);
        v[0] = tmp[0];
        v[1] = tmp[1];
        v[2] = tmp[2];
    }

    public void rotateX(float angle) {
        this.transform.postRotate(angle, 1.0f, 0.0f, 0.0f);
    }

    public void rotateY(float angle) {
        this.transform.postRotate(angle, 0.0f, 1.0f, 0.0f);
    }

    public void rotateZ(float angle) {
        this.transform.postRotate(angle, 0.0f, 0.0f, 1.0f);
    }

    public void multiply(MatrixTransform other) {
        this.transform.postMultiply(other.transform);
    }

    public void translate(float x, float y, float z) {
        this.transform.postTranslate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        this.transform.postScale(x, y, z);
    }

    // Row-major matrix: each axis fills one column of the upper-left 3x3 block
    public void setAxes(float[] xAxis, float[] yAxis, float[] zAxis) {
        float[] m = new float[16];
        m[0] = xAxis[0];
        m[1] = yAxis[0];
        m[2] = zAxis[0];
        m[3] = 0.0f;
        m[4] = xAxis[1];
        m[5] = yAxis[1];
        m[6] = zAxis[1];
        m[7] = 0.0f;
        m[8] = xAxis[2];
        m[9] = yAxis[2];
        m[10] = zAxis[2];
        m[11] = 0.0f;
        // Elements 12 to 14 stay zero in the new array, so the result has no translation and any
        // earlier translation is discarded.
        m[15] = 1.0f;
        this.transform.set(m);
    }

    public void setEulerAngles(float rx, float ry, float rz) {
        // Since each rotation is post-multiplied, a point is rotated about Z first, then Y, then
        // X.
        this.reset();
        this.rotateX(rx);
        this.rotateY(ry);
        this.rotateZ(rz);
    }

    public void setRotationY(float angle) {
        this.transform.setIdentity();
        this.transform.postRotate(angle, 0.0f, 1.0f, 0.0f);
    }

    public void setRotationZ(float angle) {
        this.transform.setIdentity();
        this.transform.postRotate(angle, 0.0f, 0.0f, 1.0f);
    }

    // Elements 3, 7 and 11 hold the translation in the row-major matrix
    public void setTranslation(float x, float y, float z) {
        float[] m = new float[16];
        // Reading the current matrix first keeps its rotation and scale; only the last column is
        // replaced.
        this.transform.get(m);
        m[3] = x;
        m[7] = y;
        m[11] = z;
        this.transform.set(m);
    }
}

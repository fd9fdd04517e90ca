// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Camera {
    private float[] perspective = new float[4];

    /**
     * No range checks, unlike M3G.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}

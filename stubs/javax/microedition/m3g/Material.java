// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Material {
    public static final int AMBIENT = 1024;

    private boolean vertexColorTracking;
    private int[] colors = new int[4];

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTracking = enable;
    }

    /** target is one of the M3G colour bits: 1024 ambient, 2048 diffuse, 4096 emissive, 8192 specular. */
    public void setColor(int target, int argb) {
        for (int i = 0; i < 4; i++)
            if ((target & (1024 << i)) != 0)
                colors[i] = argb;
    }
}

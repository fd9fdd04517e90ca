// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;

    private int blending = 68;
    private boolean depthWrite = true;
    private boolean depthTest = true;

    /**
     * Accepts any mode, unlike M3G.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }
}

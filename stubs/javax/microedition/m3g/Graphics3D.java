// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private int hints;
    private Camera camera;
    private Transform cameraTransform;
    private int[] viewport = new int[4];

    public static synchronized Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * M3G throws IllegalStateException on rebinding, but this stub allows it.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null)
            throw new NullPointerException();
        this.target = target;
        this.hints = hints;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    /** Draws nothing: there is no renderer behind this stand-in. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (vertices == null || triangles == null || appearance == null)
            throw new NullPointerException();
    }
}

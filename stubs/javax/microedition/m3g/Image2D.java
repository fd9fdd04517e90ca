// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Image2D {
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /**
     * Accepts any object, unlike M3G.
     */
    public Image2D(int format, Object image) {
        if (image == null)
            throw new NullPointerException();
        this.format = format;
        this.image = image;
    }
}

// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D {
    private final Image2D image;

    /**
     * Skips M3G's size check.
     */
    public Texture2D(Image2D image) {
        if (image == null)
            throw new NullPointerException();
        this.image = image;
    }
}

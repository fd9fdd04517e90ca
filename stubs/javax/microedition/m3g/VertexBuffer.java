// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer {
    private VertexArray positions;
    private VertexArray normals;
    private VertexArray colors;
    private VertexArray[] texCoords = new VertexArray[2];

    /**
     * Scale and bias are ignored, unlike M3G, which keeps them.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }
}

// Stand-in for the M3G API (JSR 184), which no package registry serves: part of the renderer
// stand-in, it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class VertexArray {
    private final int vertexCount;
    private final int componentCount;
    private final Object values;

    /** componentSize is 1 for bytes and 2 for shorts. */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        componentCount = numComponents;
        // No size checks here, unlike M3G; any componentSize but 1 gives shorts.
        if (componentSize == 1)
            values = new byte[numVertices * numComponents];
        else
            values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] source) {
        System.arraycopy(source, 0, (short[]) values, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] source) {
        System.arraycopy(source, 0, (byte[]) values, firstVertex * componentCount, numVertices * componentCount);
    }
}

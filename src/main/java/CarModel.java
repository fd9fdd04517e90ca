import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A mesh of quads, every four vertices one quad drawn as a triangle strip, with its style.
 * Positions are shorts scaled by scale; texture coordinates run from 0 to 127.
 */
public class CarModel
{
	short[] vertices;
	float scale;
	byte[] normals;
	byte[] colors;
	short[] texCoords;
	public RenderStyle style;
	public VertexBuffer vertexBuffer;
	public TriangleStripArray indexBuffer;

	/**
	 * The arrays are kept as given, not copied. build derives the vertex count as vertices.length
	 * / 3, so the normals, colours and texture coordinates must hold that many vertices too.
	 */
	public CarModel(short[] vertices, float scale, byte[] normals, byte[] colors, short[] texCoords, RenderStyle style)
	{
		this.vertices = vertices;
		this.scale = scale;
		this.normals = normals;
		this.colors = colors;
		this.texCoords = texCoords;
		this.style = style;
		build();
	}

	/**
	 * Resource layout: int vertex count n, float scale, 3n shorts of positions, then normals (3n
	 * bytes), colours (3n bytes) and texture coordinates (2n shorts), each after a boolean that
	 * says whether it is there.
	 */
	public CarModel(String name, RenderStyle style) throws IOException
	{
		InputStream in = getClass().getResourceAsStream("/" + name);
		// A missing resource becomes an IOException carrying its name, not a null stream further
		// down.
		if (in == null)
			throw new IOException(name);
		DataInputStream stream = new DataInputStream(in);
		int n = stream.readInt();
		scale = stream.readFloat();
		vertices = new short[3 * n];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = stream.readShort();
		if (stream.readBoolean()) {
			normals = new byte[3 * n];
			stream.readFully(normals);
		}
		if (stream.readBoolean()) {
			colors = new byte[3 * n];
			stream.readFully(colors);
		}
		if (stream.readBoolean()) {
			texCoords = new short[2 * n];
			for (int i = 0; i < texCoords.length; i++)
				texCoords[i] = stream.readShort();
		}
		stream.close();
		this.style = style;
		build();
	}

	public CarModel(CarModel other)
	{
		this(other, other.style);
	}

	/**
	 * Shares the arrays and the built buffers of other without calling build, so the two models
	 * differ only in style.
	 */
	public CarModel(CarModel other, RenderStyle style)
	{
		vertices = other.vertices;
		scale = other.scale;
		normals = other.normals;
		colors = other.colors;
		texCoords = other.texCoords;
		vertexBuffer = other.vertexBuffer;
		indexBuffer = other.indexBuffer;
		this.style = style;
	}

	public void build()
	{
		int n = vertices.length / 3;
		vertexBuffer = new VertexBuffer();
		// Positions are 16-bit components, scaled by scale with no bias.
		VertexArray positions = new VertexArray(n, 3, 2);
		positions.set(0, n, vertices);
		vertexBuffer.setPositions(positions, scale, null);
		if (normals != null) {
			VertexArray array = new VertexArray(n, 3, 1);
			array.set(0, n, normals);
			vertexBuffer.setNormals(array);
		}
		if (colors != null) {
			VertexArray array = new VertexArray(n, 3, 1);
			array.set(0, n, colors);
			vertexBuffer.setColors(array);
		}
		if (texCoords != null) {
			VertexArray array = new VertexArray(n, 2, 2);
			array.set(0, n, texCoords);
			// The scale 1/127 maps stored coordinates 0..127 onto 0..1; for example 64 becomes
			// about 0.504.
			vertexBuffer.setTexCoords(0, array, 1.0F / 127.0F, null);
		}
		// Each quad is one strip of 4 vertices, which is two triangles; n = 12 gives 3 strips.
		// Vertices past the last multiple of 4 are never drawn.
		int[] strips = new int[n / 4];
		for (int i = 0; i < strips.length; i++)
			strips[i] = 4;
		indexBuffer = new TriangleStripArray(0, strips);
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;

/**
 * Draws the game's meshes through M3G into a viewport of width by height pixels, top pixels down
 * the screen, seen from one camera.
 */
public class Renderer3D
{
	Graphics3D graphics3D;
	Camera camera;
	Graphics graphics;
	MatrixTransform cameraTransform = new MatrixTransform();
	MatrixTransform identity = new MatrixTransform();
	MatrixTransform modelTransform = new MatrixTransform();
	int width;
	int height;
	int top;
	int hints;
	float distance;
	float xAxis[] = new float[3];
	float yAxis[] = new float[3];
	float zAxis[] = new float[3];

	public Renderer3D(int width, int height, int top)
	{
		this.width = width;
		this.height = height;
		this.top = top;
		graphics3D = Graphics3D.getInstance();
		camera = new Camera();
	}

	/** Rendering hints handed to bindTarget. */
	public void setMode(int mode)
	{
		hints = mode;
	}

	public void setPerspective(float fovy, float aspect, float near, float far)
	{
		camera.setPerspective(fovy, aspect, near, far);
	}

	public void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public void beginFrame(Graphics g)
	{
		// true asks for a depth buffer. The target stays bound until endFrame, so every beginFrame
		// needs a matching endFrame.
		graphics3D.bindTarget(g, true, hints);
		// The viewport starts top pixels below the top edge of the target.
		graphics3D.setViewport(0, top, width, height);
		graphics3D.setCamera(camera, cameraTransform.transform);
	}

	public void endFrame()
	{
		graphics3D.releaseTarget();
	}

	/** A null section slot draws nothing. */
	public void drawMesh(CarModel model)
	{
		if (model != null)
			drawModel(model, identity);
	}

	public void drawModel(CarModel model, MatrixTransform transform)
	{
		// model.style must not be null.
		graphics3D.render(model.vertexBuffer, model.indexBuffer, model.style.appearance, transform.transform);
	}

	/**
	 * Places the model in the camera's frame, z units in front of the eye, turned by rx, ry and rz
	 * degrees.
	 */
	public void drawModelTransformed(CarModel model, float x, float y, float z, float rx, float ry, float rz)
	{
		modelTransform.reset();
		// Starting from the camera transform puts x, y and z in the camera's frame, not the
		// world's.
		modelTransform.multiply(cameraTransform);
		// The camera looks down its -z axis, so z = 5 puts the model 5 units in front of it.
		modelTransform.translate(x, y, -z);
		// The rotations compose in X, Y, Z order; changing the order changes the final
		// orientation.
		modelTransform.rotateX(rx);
		modelTransform.rotateY(ry);
		modelTransform.rotateZ(rz);
		drawModel(model, modelTransform);
	}

	/** How far behind the eye, along back, the camera is pulled. */
	public void setDistance(float distance)
	{
		this.distance = distance;
	}

	/** Looks along -back from eye, with up as the rough up direction. */
	public void setCamera(float eye[], float back[], float up[])
	{
		VectorMath.copy(zAxis, back);
		VectorMath.normalize(zAxis);
		// up crossed with back gives the right axis. If up is parallel to back, this product is
		// zero and no axis results.
		VectorMath.cross(xAxis, up, zAxis);
		VectorMath.normalize(xAxis);
		// Recomputed so that the three axes are perpendicular even when up was not.
		VectorMath.cross(yAxis, zAxis, xAxis);
		cameraTransform.setAxes(xAxis, yAxis, zAxis);
		// With distance 3 and back (0, 0, 1), the camera sits 3 units from eye along +z.
		cameraTransform.setTranslation(eye[0] + distance * zAxis[0], eye[1] + distance * zAxis[1], eye[2] + distance * zAxis[2]);
	}
}

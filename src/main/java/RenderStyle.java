/*
 * Builds one M3G Appearance from an optional texture name and a bit mask, and keeps the material,
 * compositing and polygon mode in fields. Bit 1 turns on alpha blending, bit 2 turns off depth
 * test and depth write, bit 4 makes the material track vertex colours, and 0x10 turns on
 * perspective correction.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class RenderStyle
{
	public Appearance appearance;
	Material material;
	CompositingMode compositing;
	PolygonMode polygonMode;

	public RenderStyle(String texture, int flags) {
		appearance = new Appearance();
		material = new Material();
		compositing = new CompositingMode();
		polygonMode = new PolygonMode();
		if ((flags & 1) != 0)
			compositing.setBlending(CompositingMode.ALPHA);
		if ((flags & 2) != 0) {
			compositing.setDepthWriteEnable(false);
			compositing.setDepthTestEnable(false);
		}
		if ((flags & 4) != 0)
			material.setVertexColorTrackingEnable(true);
		// The material is attached only when texture is null. If loading /name.png fails, the
		// exception is dropped and the appearance is left without a texture.
		if (texture != null)
			try {
				Image image = Image.createImage("/" + texture + ".png");
				appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGBA, image)));
			} catch(Exception e) {
			}
		else {
			material.setColor(Material.AMBIENT, 0xffffff);
			appearance.setMaterial(material);
		}
		appearance.setCompositingMode(compositing);
		if ((flags & 0x10) != 0) {
			polygonMode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(polygonMode);
		}
	}
}

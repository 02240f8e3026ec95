/*
 * Plain record pairing an image with its name and a byte kind.
 */
import javax.microedition.lcdui.Image;

public final class ImageInfo {
	public String name;
	public Image image;
	public byte kind;
}

package MPEG1;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

public class PictureBuffer {
	
	/**
	 * codedWidth x codedHeight pixels; only width x height of them are shown.
	 */
	public int[]				pixels;
	public MemoryImageSource	imageSource;
	public Image				image;
	
	public PictureBuffer(int width, int height, ColorModel cm,
			int codedWidth, int codedHeight) {
		
		pixels = new int[codedWidth * codedHeight];
		imageSource = new MemoryImageSource(width, height, cm, pixels, 0, codedWidth);
		// Animated, so newPixels() shows what the decoder wrote since.
		imageSource.setAnimated(true);
		image = Toolkit.getDefaultToolkit().createImage(imageSource);
	}
}

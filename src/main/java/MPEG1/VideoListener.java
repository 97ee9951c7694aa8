/*
 * Callbacks a VideoViewer makes when its video starts, stops and changes picture.
 */
package MPEG1;

public interface VideoListener {
	
	public void videoStarted(VideoViewer viewer);
	public void videoStopped(VideoViewer viewer);
	public void pictureChanging(VideoViewer viewer, PictureBuffer picture);
}

/*
 * Plays the MPEG-1 file named by the first argument in an AWT frame that carries that name as its
 * title. The frame is sized to the video and shown only once the video has started. The main
 * thread then waits for playback to end and disposes of the frame.
 */
package MPEG1;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;

/**
 * Plays FILE, an MPEG-1 video stream, in a window the size of the video.
 */
public class Example {
	
	public static void main(String[] args) throws Exception {
		final Frame frame = new Frame(args[0]);
		final VideoViewer viewer = new VideoViewer(new FileInputStream(args[0]));
		frame.add(viewer);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				viewer.stop();
			}
		});
		viewer.addListener(new VideoListener() {
			public void videoStarted(VideoViewer viewer) {
				// Set before pack, so the frame fits the video exactly.
				viewer.setPreferredSize(viewer.getVideoSize());
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						frame.pack();
						frame.setVisible(true);
					}
				});
			}
			public void videoStopped(VideoViewer viewer) {
			}
			public void pictureChanging(VideoViewer viewer, PictureBuffer picture) {
			}
		});
		viewer.start();
		viewer.waitEnd();
		frame.dispose();
	}
}

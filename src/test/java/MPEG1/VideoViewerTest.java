/*
 * Tests VideoViewer against small MPEG-1 clips loaded as class resources: playing to the end,
 * pausing, stopping and replaying, painting, misuse and a double start. A Recorder listener
 * captures the callbacks, and each test checks them after waitEnd.
 */
package MPEG1;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class VideoViewerTest {
	
	/**
	 * Caps each test at 30 seconds, so a playback that never ends fails instead of hanging.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);
	
	/**
	 * Hears a viewer: the video size, the level of each picture shown, how often it stopped, and
	 * the viewer painted while its first picture is shown; stops it there if told to.
	 */
	static class Recorder implements VideoListener {
		Dimension		size;
		/**
		 * A synchronized Vector, because pictures are recorded during playback and read afterwards
		 * by the test thread.
		 */
		List<Integer>	levels = new Vector<Integer>();
		int				stopped;
		/**
		 * Larger than the 40x24 video, so its edges show what the viewer paints around the
		 * picture.
		 */
		BufferedImage	painted = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		/**
		 * Released by videoStarted, so a test can wait for the video to begin.
		 */
		CountDownLatch	started = new CountDownLatch(1);
		boolean			stopAtSecond;
		
		Recorder(VideoViewer viewer) {
			viewer.addListener(this);
		}
		public void videoStarted(VideoViewer viewer) {
			size = viewer.getVideoSize();
			started.countDown();
		}
		public void videoStopped(VideoViewer viewer) {
			stopped++;
		}
		public void pictureChanging(VideoViewer viewer, PictureBuffer picture) {
			// Low byte of the top-left pixel, which is the blue level of an 0xAARRGGBB value.
			levels.add(picture.pixels[0] & 0xFF);
			if (levels.size() == 2) {
				Graphics g = painted.getGraphics();
				g.setColor(Color.WHITE);
				// Filled white first, so only areas the viewer paints can turn black.
				g.fillRect(0, 0, 48, 32);
				g.setClip(0, 0, 48, 32);
				viewer.paint(g);
				if (stopAtSecond)
					viewer.stop();
			}
		}
	}
	
	static InputStream clip(String name) {
		return VideoViewerTest.class.getResourceAsStream(name);
	}
	
	@Test
	public void playsToTheEndInDisplayOrder() throws Exception {
		VideoViewer viewer = new VideoViewer(clip("gray.m1v"));
		Recorder recorder = new Recorder(viewer), removed = new Recorder(viewer);
		viewer.removeListener(removed);
		viewer.start();
		viewer.waitEnd();
		assertEquals(new Dimension(40, 24), recorder.size);
		assertEquals(12, recorder.levels.size());
		// Each level being above the one before shows that the pictures came in display order.
		for (int i = 1; i < 12; i++)
			assertTrue(recorder.levels.toString(), recorder.levels.get(i) > recorder.levels.get(i - 1));
		assertEquals(1, recorder.stopped);
		assertFalse(viewer.isStarted());
		// A listener removed before start hears nothing.
		assertNull(removed.size);
		assertEquals(0, removed.levels.size() + removed.stopped);
	}
	
	@Test
	public void pauseBeforeStartHoldsThePicturesUntilResumed() throws Exception {
		VideoViewer viewer = new VideoViewer(clip("gray.m1v"));
		Recorder recorder = new Recorder(viewer);
		viewer.setPaused(true);
		viewer.start();
		recorder.started.await();
		// Gives the decoder time to deliver pictures, none of which may pass while the viewer is
		// paused.
		Thread.sleep(500);
		assertTrue(viewer.isPaused());
		assertEquals(0, recorder.levels.size());
		viewer.setPaused(false);
		viewer.waitEnd();
		assertEquals(12, recorder.levels.size());
	}
	
	@Test
	public void stopEndsPlaybackAndTheViewerPlaysAnotherStream() throws Exception {
		VideoViewer viewer = new VideoViewer(clip("gray.m1v"));
		Recorder recorder = new Recorder(viewer);
		recorder.stopAtSecond = true;
		viewer.start();
		viewer.waitEnd();
		assertEquals(2, recorder.levels.size());
		assertEquals(1, recorder.stopped);
		recorder.stopAtSecond = false;
		viewer.setStream(clip("gray.m1v"));
		viewer.start();
		viewer.waitEnd();
		// Two pictures from the first run plus twelve from the replay.
		assertEquals(14, recorder.levels.size());
		assertEquals(2, recorder.stopped);
	}
	
	@Test
	public void paintsThePictureAndBlackAroundIt() throws Exception {
		VideoViewer viewer = new VideoViewer(clip("red.m1v"));
		Recorder recorder = new Recorder(viewer);
		viewer.start();
		viewer.waitEnd();
		// The mask keeps each channel's top two bits, so coding error is ignored; the centre must
		// read as strong red with little green or blue.
		assertEquals(0xC00000, recorder.painted.getRGB(20, 12) & 0xC0C0C0);
		// Points right of, below, and beyond the corner of the 40x24 picture must be black.
		for (int[] p : new int[][] { { 44, 5 }, { 5, 28 }, { 44, 28 } })
			assertEquals(0, recorder.painted.getRGB(p[0], p[1]) & 0xFFFFFF);
	}
	
	@Test
	public void misuseThrowsAndATextStreamEndsWithoutPictures() throws Exception {
		VideoViewer viewer = new VideoViewer();
		assertThrows(IllegalStateException.class, viewer::start);
		assertThrows(IllegalStateException.class, viewer::getVideoSize);
		viewer.setStream(new ByteArrayInputStream("Not a video stream\n".getBytes()));
		// A viewer whose stream has not yet been played rejects another one.
		assertThrows(IllegalStateException.class, () -> viewer.setStream(clip("gray.m1v")));
		Recorder recorder = new Recorder(viewer);
		viewer.start();
		viewer.waitEnd();
		// A stream without a sequence header never starts the video, yet it still reports one
		// stop.
		assertEquals(1, recorder.stopped);
		assertNull(recorder.size);
		assertEquals(0, recorder.levels.size());
	}
	
	@Test
	public void startTwicePlaysTheStreamOnce() throws Exception {
		VideoViewer viewer = new VideoViewer(clip("gray.m1v"));
		Recorder recorder = new Recorder(viewer);
		viewer.start();
		viewer.start();
		viewer.waitEnd();
		// The second start adds no second playback.
		assertEquals(12, recorder.levels.size());
		assertEquals(1, recorder.stopped);
	}
}

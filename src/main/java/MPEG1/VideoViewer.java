/*
 * An AWT canvas that plays video as the consumer of a decoder. setStream creates a VideoDecoder
 * and start launches it. The decoder calls sequenceStarted, which allocates a buffer pool and
 * starts a timer; it then takes empty buffers through fetchBuffer and returns filled ones through
 * pictureDecoded. A daemon timer calls tick once per picture period, which shows the head of the
 * queue, returns the previous picture to the pool and repaints. State moves forward from INIT
 * through STREAM, STARTED, PLAYING and UNBUFF and returns to INIT in reset, all under stateMutex.
 */
package MPEG1;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class VideoViewer extends Canvas implements VideoConsumer {
	
	private VideoProducer	producer;
	private int			videoWidth, videoHeight;
	/**
	 * Milliseconds between pictures, set in sequenceStarted and used as the timer period.
	 */
	private long		delay;
	
	private Timer					timer;
												
	private LinkedList<PictureBuffer>	emptyBuffers,
										pictureQueue;
	/**
	 * A producer blocked in fetchBuffer is woken only when the pool grows back to exactly
	 * bufferWatermark; with 8 buffers and an empty pool, that takes four ticks.
	 */
	private int	bufferCount = 8, bufferWatermark = 4;
	
	/**
	 * The numeric order of these states matters, since several checks compare with >= or <.
	 */
	private int		state;
	private Object	stateMutex = new Object();
	private static final int
		STATE_INIT		= 0,
		STATE_STREAM	= 1,
		STATE_STARTED	= 2,
		STATE_PLAYING	= 3,
		STATE_UNBUFF	= 4;
	
	private boolean	paused;
	private PictureBuffer			currentPicture;
	private Object					currentPictureMutex = new Object();
	private Vector<VideoListener>	listeners = new Vector<VideoListener>(2);
	
	public VideoViewer() {
		
		emptyBuffers = new LinkedList<PictureBuffer>();
		pictureQueue = new LinkedList<PictureBuffer>();
		paused = false;
		currentPicture = null;
		state = STATE_INIT;
	}

	public VideoViewer(InputStream stream) {
		this();
		setStream(stream);
	}
	
	public void setStream(InputStream stream) {
		synchronized (stateMutex) {
			if (state != STATE_INIT)
				throw new IllegalStateException("Stream already set");
			else {
				producer = new VideoDecoder(this, stream);
				state = STATE_STREAM;
			}
		}
	}
	public void start() {
		synchronized (stateMutex) {
			if (state == STATE_INIT)
				throw new IllegalStateException("Stream not set");
			else if (state >= STATE_STARTED)
				return;
			else {
				producer.start();
				state = STATE_STARTED;
			}
		}
	}
	public void stop() {
		synchronized (stateMutex) {
			if (state == STATE_INIT)
				return;
			if (state == STATE_STREAM) {
				producer = null;
				state = STATE_INIT;
				return;
			}
			if (state == STATE_STARTED || state == STATE_PLAYING)
				producer.stop();
			// Clearing the queue under its own lock keeps tick from taking a picture while the
			// queue is emptied.
			synchronized(pictureQueue) {
				pictureQueue.clear();
			}
			setPaused(false);
		}
	}
	public boolean isStarted() {
		return state >= STATE_STARTED;
	}
	
	public void setPaused(boolean paused) {
		synchronized(stateMutex) {
			this.paused = paused;
			if (state >= STATE_PLAYING) {
				if (paused)
					stopTimer();
				else
					startTimer();
			}
		}
	}
	public boolean isPaused() {
		return paused;
	}
	/**
	 * Blocks until reset calls notifyAll on stateMutex; wait releases the lock so the decoder and
	 * timer can still take it. Returns at once if playback never started.
	 */
	public void waitEnd() throws InterruptedException {
		synchronized(stateMutex) {
			if (state < STATE_STARTED)
				return;
			stateMutex.wait();
		}
	}
	
	public Dimension getVideoSize() {
		synchronized (stateMutex) {
			if(state < STATE_PLAYING)
				throw new IllegalStateException("Video size unknown");
			return new Dimension(videoWidth, videoHeight);
		}
	}
	
	public void addListener(VideoListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}
	public void removeListener(VideoListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	
	@Override
	public void sequenceStarted(VideoProducer producer) {
		synchronized (stateMutex) {
			if (state != STATE_STARTED)
				throw new IllegalStateException(
						"Unexpected start of sequence");
			
			videoWidth = producer.getWidth();
			videoHeight = producer.getHeight();
			int codedWidth = producer.getCodedWidth();
			int codedHeight = producer.getCodedHeight();
			
			// 24-bit RGB with red, green and blue in consecutive bytes.
			DirectColorModel cm =
				new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
			
			for (int i = 0; i < bufferCount; i++)
				emptyBuffers.add(new PictureBuffer(
						videoWidth, videoHeight,
						cm, codedWidth, codedHeight));
			
			// For example, 25 pictures per second gives round(40.0) = 40 ms.
			delay = Math.round(1000.0 / producer.getPictureRate());
			
			state = STATE_PLAYING;
			for (VideoListener l : listeners)
				l.videoStarted(this);

			if (!paused)
				startTimer();
		}
	}
	@Override
	public void sequenceEnded(VideoProducer producer) {
		
		synchronized(stateMutex) {
			if (state < STATE_STARTED)
				throw new IllegalStateException("Unexpected end of sequence");
			
			// While playing, the end only moves to UNBUFF so the timer can drain queued pictures;
			// tick calls reset once the queue is empty.
			if (state == STATE_PLAYING)
				state = STATE_UNBUFF;
			else
				reset();
		}
	}
	
	@Override
	public void pictureDecoded(VideoProducer producer, PictureBuffer buffer) {
	
		synchronized(pictureQueue) {
			if (state != STATE_PLAYING)
				throw new IllegalStateException("Unexpected picture");
			pictureQueue.add(buffer);
		}
	}
	
	@Override
	public PictureBuffer fetchBuffer(VideoProducer producer)
			throws InterruptedException {
		
		// Called from the decoder; it blocks while the pool is empty until tick hands buffers
		// back.
		synchronized (emptyBuffers) {
			if (emptyBuffers.size() == 0)
				emptyBuffers.wait();
			return emptyBuffers.remove();
		}
	}
	/**
	 * Callers must hold stateMutex, because notifyAll needs it; sequenceEnded and tick both do.
	 */
	private void reset() {
		
		stopTimer();
		
		producer = null;
		
		emptyBuffers.clear();
		pictureQueue.clear();
		currentPicture = null;
		paused = false;
		
		state = STATE_INIT;
		// With currentPicture now null, paint fills this area black.
		repaint(0, 0, videoWidth, videoHeight);
		
		for (VideoListener l : listeners)
			l.videoStopped(this);
		stateMutex.notifyAll();
	}
	private class VideoTimerTask extends TimerTask {
		
		private VideoViewer player;
		
		public VideoTimerTask(VideoViewer player) {
			this.player = player;
		}
		
		@Override
		public void run() {
			player.tick();
		}
	}
	private void stopTimer() {
		if (timer !=null) {
			timer.cancel();
			timer = null;
		}
	}
	private void startTimer() {
		if (timer == null) {
			timer = new Timer("Video Player", true);
			// Starts immediately and repeats every delay ms. The timer thread is a daemon, so it
			// does not keep the JVM running.
			timer.schedule(new VideoTimerTask(this), 0, delay);
		}
	}

	/**
	 * Runs on the timer thread. It locks stateMutex before pictureQueue, the same order stop uses.
	 */
	protected void tick() {
		PictureBuffer nextPicture;

		synchronized (stateMutex) {
			synchronized (pictureQueue) {
				if(pictureQueue.size() == 0) {
					if (state == STATE_UNBUFF)
						reset();
					return;
				}
				nextPicture = pictureQueue.remove();
			}
		}
		for(VideoListener l : listeners)
			l.pictureChanging(this, nextPicture);

		PictureBuffer prevPicture;
		// The swap happens under the mutex paint holds, so a repaint never sees a picture halfway
		// through changing; newPixels pushes the buffer's current pixels to its image.
		synchronized (currentPictureMutex) {
			prevPicture = currentPicture;
			currentPicture = nextPicture;
			currentPicture.imageSource.newPixels();
		}
		if (prevPicture != null) 
			synchronized (emptyBuffers) {
				// addFirst means the most recently shown buffer is the next one fetched.
				emptyBuffers.addFirst(prevPicture);
				if (emptyBuffers.size() == bufferWatermark)
					emptyBuffers.notify();
			}
		
		repaint(0, 0, videoWidth, videoHeight);
	}
	
	@Override
	public void paint(Graphics g) {
		
		// The clip is split into a strip right of the video, a strip below it and the video area
		// copied 1:1. With a 400x300 clip at the origin and 320x240 video, this fills
		// (320,0,80,300), then fills (0,240,320,60), then draws 0..320 by 0..240.
		Rectangle r = g.getClipBounds();
		
		g.setColor(Color.BLACK);
		
		synchronized (currentPictureMutex) {
			
			if (currentPicture != null) {
				if (r.x + r.width > videoWidth) {
					int x = Math.max(r.x, videoWidth);
					g.fillRect(x, r.y, r.x + r.width - x, r.height);
				}
				if (r.x < videoWidth) {
					if (r.y + r.height > videoHeight) {
						int y = Math.max(r.y, videoHeight);
						g.fillRect(r.x, y, videoWidth - r.x, r.y + r.height - y);
					}
					if (r.y < videoHeight) {
						int right = Math.min(r.x + r.width, videoWidth);
						int bottom = Math.min(r.y + r.height, videoHeight);
						g.drawImage(currentPicture.image,
								r.x, r.y, right, bottom,
								r.x, r.y, right, bottom,
								null);
					}
				}
			}
			else
				g.fillRect(r.x, r.y, r.width, r.height);
		}
	}
	
	/**
	 * Skips the default background clear to avoid flicker, because paint covers the whole clip
	 * itself.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}


}

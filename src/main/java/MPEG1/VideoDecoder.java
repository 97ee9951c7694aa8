package MPEG1;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Decodes an MPEG-1 video stream on its own thread; FFmpeg, through JavaCV, decodes the bitstream.
 */
public class VideoDecoder implements VideoProducer, Runnable {
	
	private VideoConsumer	consumer;
	private InputStream		stream;
	private Thread			thread;
	private int				width, height;
	private double			pictureRate;
	
	/**
	 * Pictures per second for the sequence header's picture rate codes 1 to 8.
	 */
	private static final double[] PICTURE_RATES = {
		24000.0 / 1001, 24, 25, 30000.0 / 1001, 30, 50, 60000.0 / 1001, 60 };
	
	public VideoDecoder(VideoConsumer consumer, InputStream stream) {
		this.consumer = consumer;
		this.stream = new BufferedInputStream(stream);
	}
	
	public void start() {
		thread = new Thread(this, "Video Decoder");
		thread.setDaemon(true);
		thread.start();
	}
	/**
	 * Never waits for the thread: the consumer may hold the lock that sequenceEnded needs.
	 */
	public void stop() {
		thread.interrupt();
	}
	
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getCodedWidth() {
		return (width + 15) / 16 * 16;
	}
	public int getCodedHeight() {
		return (height + 15) / 16 * 16;
	}
	public double getPictureRate() {
		return pictureRate;
	}
	
	public void run() {
		FFmpegFrameGrabber grabber = null;
		try {
			// The sequence header: 00 00 01 B3, then 12 bits width, 12 bits height, 4 bits aspect
			// ratio and 4 bits picture rate code. FFmpeg's raw reader says 25 whatever the rate.
			byte[] header = new byte[8];
			stream.mark(header.length);
			new DataInputStream(stream).readFully(header);
			stream.reset();
			if (header[0] != 0 || header[1] != 0 || header[2] != 1 || header[3] != (byte) 0xB3)
				return;
			width = (header[4] & 0xFF) << 4 | (header[5] & 0xFF) >> 4;
			height = (header[5] & 0x0F) << 8 | header[6] & 0xFF;
			pictureRate = PICTURE_RATES[(header[7] & 0x0F) - 1];
			
			// 0: no mark, so the stream is not held in memory.
			grabber = new FFmpegFrameGrabber(stream, 0);
			grabber.setFormat("mpegvideo");
			grabber.setPixelFormat(avutil.AV_PIX_FMT_BGRA);
			grabber.start();
			consumer.sequenceStarted(this);
			
			int codedWidth = getCodedWidth();
			Frame frame;
			// Pictures come in display order.
			while (!Thread.interrupted() && (frame = grabber.grabImage()) != null) {
				PictureBuffer buffer = consumer.fetchBuffer(this);
				// Little-endian BGRA bytes read as ints are 0xAARRGGBB.
				IntBuffer picture = ((ByteBuffer) frame.image[0])
						.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
				int stride = frame.imageStride / 4;
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
						buffer.pixels[y * codedWidth + x] = picture.get(y * stride + x);
				consumer.pictureDecoded(this, buffer);
			}
		}
		catch (InterruptedException e) {
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (grabber != null)
				try {
					grabber.release();
				}
				catch (Exception e) {
				}
			consumer.sequenceEnded(this);
		}
	}
}

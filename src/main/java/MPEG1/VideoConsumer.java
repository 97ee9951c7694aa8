package MPEG1;

public interface VideoConsumer {
	
	public void sequenceStarted(VideoProducer producer);
	public void sequenceEnded(VideoProducer producer);
	public void pictureDecoded(VideoProducer producer, PictureBuffer buffer);
	/**
	 * Blocks until a free buffer is available.
	 */
	public PictureBuffer fetchBuffer(VideoProducer producer)
			throws InterruptedException;
}

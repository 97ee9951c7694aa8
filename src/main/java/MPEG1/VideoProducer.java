package MPEG1;

public interface VideoProducer {
	
	public void start();
	public void stop();
	
	public int getWidth();
	public int getHeight();
	/**
	 * The size rounded up to whole 16x16 macroblocks.
	 */
	public int getCodedWidth();
	public int getCodedHeight();
	/**
	 * Pictures per second.
	 */
	public double getPictureRate();
}

package solvovio.awt.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Delivers the whole image synchronously, on the caller's thread, inside addConsumer or
 * startProduction. It keeps at most one consumer and never keeps a list.
 */
public class MemImageProducer implements	ImageProducer
{
	ImageConsumer consumer;
	int width;
	int height;
	ColorModel colorModel;
	byte pixels[];
	int offset;
	int scanlineStride;
	
	/**
	 * Constructor for MemImageProducer.
	 * Sets up a new ImageProducer that uses the specified set of image
	 * attributes. See the following methods on the ImageConsumer interface for more
	 * information about these attributes:
	 *
	 * ImageConsumer.setPixels
	 * ImageConsumer.setColorModel
	 * ImageConsumer.setDimensions
	 * @param		w				image width
	 * @param		h				image height
	 * @param		model			color model used by pixels array
	 * @param		pixels 			array of pixel values
	 * @param		off				index of first pixel from start of array
	 * @param		scansize		scan size
	 */
	public MemImageProducer(int w, int h, ColorModel model, byte pixels[], int off, int scansize)
	{
		this.width=w;
		this.height=h;
		this.colorModel=model;
		this.pixels=pixels;
		this.offset=off;
		this.scanlineStride=scansize;
	}


	/**
	 * Adds an ImageConsumer to the list of consumers interested in
	 * data for this image.
	 */
	public void addConsumer(ImageConsumer ic)
	{
		startProduction(ic);
	}


	/**
	 * Determines if a specified ImageConsumer is on the list of consumers
	 * currently interested in data for this image.
	 *
	 * @return		<code>true</code> if the specified consumer is on
	 *              this list;
	 *              <code>false</code> otherwise.
	 */
	public boolean isConsumer(ImageConsumer ic)
	{
		// Only true while startProduction is delivering, because consumer is cleared when delivery
		// ends.
		if (consumer!=ic) return false;
		return true;
	}


	/**
	 * Removes the specified ImageConsumer from the list of consumers interested
	 * in data for this image.
	 */
	public void removeConsumer(ImageConsumer ic)
	{
	}


	/**
	 * Requests that a given ImageConsumer have the image data delivered
	 * one more time in top-down, left-right order.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
	//	pixels will already be delivered in a specific order.
	}


	/**
	 * Adds an ImageConsumer to the list of consumers interested in
	 * data for this image, and immediately start delivery of the
	 * image data through the ImageConsumer interface.
	 */
	public void startProduction(ImageConsumer ic)
	{
		consumer=ic;
		consumer.setDimensions(width,height);
		consumer.setColorModel(colorModel);
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME | ImageConsumer.COMPLETESCANLINES);
		// Pixel (x,y) is read from pixels[offset + y*scanlineStride + x]. For example, with off=0
		// and scansize=10, pixel (2,3) is at index 32.
		consumer.setPixels(0,0,width,height,colorModel,pixels,offset,scanlineStride);
		consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);

		// Cleared so that the producer holds no reference after the single pass.
		consumer=null;
	}
}

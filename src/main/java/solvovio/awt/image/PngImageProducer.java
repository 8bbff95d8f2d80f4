/*
 * Decodes a PNG from a URL or an input stream on its own thread and delivers it row by row to any
 * number of ImageConsumers. startProduction registers a consumer and starts the thread if none is
 * producing; run calls decodeStream, whose readChunks checks the signature and chunk CRCs, reads
 * the header and palette, then inflates and unfilters the IDAT data, sending each row once it is
 * ready. A consumer that joins partway first receives the header calls and every earlier row. The
 * consumer arrays and the producing flag are guarded by lock, and the decoded rows stay in memory
 * to serve later consumers.
 */
package solvovio.awt.image;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import solvovio.util.zip.CRCInputStream;
import solvovio.util.zip.InflateException;
import solvovio.util.zip.Inflater;

public class PngImageProducer implements ImageProducer, Runnable
{
	private static final boolean debug=false;


	private URL url;
	private InputStream inputStream;

	private Object lock = new Object();


	/**
	 * Parallel arrays; entries at and past consumerCount are unused, and consumerDone[i] becomes
	 * true once consumer i has received its header calls and earlier rows.
	 */
	private ImageConsumer[] consumers = new ImageConsumer[10];
	private boolean[] consumerDone = new boolean[10];
	private int consumerCount;
	/**
	 * Set while a decode thread is active; readChunks and decodeImage also stop their loops when
	 * it is false.
	 */
	private boolean producing;
	/**
	 * The latest decode thread; after idling, run checks it still owns the cached rows before
	 * dropping them.
	 */
	private Thread thread;


	/**
	 * Compared with the four-byte chunk type that nextChunk reads with readInt.
	 */
	private static final int CHUNK_IHDR = 0x49484452;
	private static final int CHUNK_PLTE = 0x504c5445;
	private static final int CHUNK_IDAT = 0x49444154;
	private static final int CHUNK_IEND = 0x49454e44;

	private static final int COLOR_TYPE_GRAY = 0;
	private static final int COLOR_TYPE_RGB = 2;
	private static final int COLOR_TYPE_PALETTE = 3;
	private static final int COLOR_TYPE_GRAY_ALPHA = 4;
	private static final int COLOR_TYPE_RGBA = 6;

	/**
	 * Indexed by colorType, e.g. RGB (2) gives 3 samples, so 8-bit RGB has 24 bits per pixel.
	 */
	private int[] SAMPLES_PER_PIXEL = {
		1, 0, 3, 1, 2, 0, 4
	};

	private static final int INTERLACE_NONE = 0;
	private static final int INTERLACE_ADAM7 = 1;

	private static final int BIT_DEPTH_16 = 16;
	private static final int BIT_DEPTH_8 = 8;

	private static final int PIXEL_FLAG_NONE = 0;

	private static final int MASK_RED = 0xff0000;
	private static final int MASK_GREEN = 0xff00;
	private static final int MASK_BLUE = 0xff;

	private static final int FILTER_NONE = 0;
	private static final int FILTER_SUB = 1;
	private static final int FILTER_UP = 2;
	private static final int FILTER_AVERAGE = 3;
	private static final int FILTER_PAETH = 4;


	// Stream decoding variables.
	private DataInputStream dataIn;
	/**
	 * Its running CRC covers every byte read since the last resetCRC, so it must sit below dataIn.
	 */
	private CRCInputStream crcIn;
	private int chunkType;
	/**
	 * For IDAT chunks inflateInto decrements this as it reads, so it holds the bytes still unread
	 * in the current chunk.
	 */
	private int chunkLength;

	// Headers.
	private int width;
	private int height;
	private int bitDepth;
	private int colorType;
	private int compressionMethod;
	private int filterMethod;
	private int interlaceMethod;
	private int bitsPerPixel;
	private int bytesPerPixel;

	// Image decoding.
	private ColorModel colorModel;
	/**
	 * Only one of these is filled per decode, depending on colorType; both are kept afterwards so
	 * later consumers can be served without decoding again.
	 */
	private byte[][] byteRows;
	private int[][] intRows;
	/**
	 * Once true, run finishes new consumers from the stored rows instead of reading the stream
	 * again.
	 */
	private boolean finished;

	private static final int IDLE_TIMEOUT_MILLIS = 10000;


	private Inflater inflater;
	/**
	 * Caps each read from a data chunk at 1024 bytes.
	 */
	private byte[] readBuffer = new byte[1024];
	private byte[] oneByte = new byte[1];
	private static Hashtable properties = new Hashtable(1);


	public PngImageProducer(URL url)
	{
		this.url = url;
	}

	public PngImageProducer(InputStream is)
	{
		inputStream = is;
	}

	/**
	 * Snapshots are taken under lock so consumer callbacks run without holding it.
	 */
	private ImageConsumer[] copyConsumers()
	{
		ImageConsumer[] consumersCopy = new ImageConsumer[consumerCount];
		System.arraycopy(consumers, 0, consumersCopy, 0, consumerCount);
		return consumersCopy;
	}

	private boolean[] copyConsumerDone()
	{
		boolean[] consumersDoneCopy = new boolean[consumerCount];
		System.arraycopy(consumerDone, 0, consumersDoneCopy, 0, consumerCount);
		return consumersDoneCopy;
	}

	public void addConsumer( ImageConsumer ic )
	{
		synchronized (lock)
		{
			// Already have this image producer/consumer pair.
			for (int i = 0 ; i<consumerCount ; i++)
			{
				// A consumer added twice is kept once.
				if (consumers[i] == ic) return;
			}

			if (consumerCount >= consumers.length)
			{
				// Capacity doubles when full, e.g. 10 slots grow to 20.
				ImageConsumer[] newConsumers = new ImageConsumer[consumers.length*2];
				System.arraycopy(consumers, 0, newConsumers, 0, consumerCount);
	
				boolean[] newDone = new boolean[consumers.length*2];
				System.arraycopy(consumerDone, 0, newDone, 0, consumerCount);

				consumers = newConsumers;
				consumerDone = newDone;
			}

			consumers[consumerCount] = ic;
			consumerDone[consumerCount] = false;
			consumerCount++;
			lock.notify();
		}
	}

	public boolean isConsumer( ImageConsumer ic )
	{
		synchronized (lock)
		{
			for (int i = 0; i<consumerCount; i++)
			{
				if (consumers[i] == ic)
				{
					return true;
				}
			}
			return false;
		}
	}

	public void removeConsumer( ImageConsumer ic )
	{
		synchronized (lock)
		{
			for (int i = 0; i<consumerCount; i++)
			{
				if (consumers[i] == ic)
				{
					// Moves the last entry into the freed slot, so consumer order is not kept.
					consumers[i] = consumers[consumerCount-1];
					consumerDone[i] = consumerDone[consumerCount-1];
					consumerCount--;
					return;
				}
			}
		}
	}

	public void requestTopDownLeftRightResend( ImageConsumer ic )
	{
		// We already deliver the image in this order.
		startProduction( ic );
	}

	public void startProduction( ImageConsumer ic )
	{
		synchronized (lock)
		{
			// addConsumer takes the same lock, which is reentrant.
			addConsumer(ic);
			if (!producing)
			{
				thread = new Thread(this);
				thread.start();
				// Set before the lock is released, so a concurrent startProduction cannot start a
				// second thread.
				producing = true;
			}
		}
	}

	private void debugPrint(String s)
	{
		// Taken modulo 1001 only to keep ids in log lines short.
		int threadId = Math.abs(Thread.currentThread().hashCode()) % 1001;
		int producerId = Math.abs(hashCode()) % 1001;
		System.err.println(producerId + " " + threadId + ": " + s );
	}

	public void run()
	{
		while (true)
		{
			synchronized (lock)
			{
				// Every pass ends with finishConsumers removing the consumers it saw, so the loop
				// repeats only for consumers that joined meanwhile.
				if (consumerCount == 0)
				{
					producing = false;
					break;
				}
			}
			// Consumers that join after a full decode get the stored rows here.
			if (finished)
			{
				finishConsumers(ImageConsumer.STATICIMAGEDONE);
				continue;
			}

			try
			{
				decodeStream();
			}
			catch (IOException e)
			{
				finishConsumers(ImageConsumer.IMAGEERROR);
				continue;
			}
			catch (ThreadDeath death)
			{
				// ThreadDeath comes from Thread.stop; consumers are told the image was aborted.
				finishConsumers(ImageConsumer.IMAGEABORTED);
				synchronized (lock)
				{
					producing = false;
				}
				return;
			}
		}

		// A plain input stream can't be read again, so keep its decoded rows.
		if (url == null) return;

		try
		{
			Thread.sleep(IDLE_TIMEOUT_MILLIS);
		}
		catch (InterruptedException e) { }

		// Drop the decoded image unless new consumers arrived or
		// another thread took over while idling.
		synchronized (lock)
		{
			// A different thread means startProduction began a new decode while this one slept,
			// and that thread now uses the rows.
			if (thread == Thread.currentThread())
			{
				if (consumerCount == 0)
				{
					byteRows = null;
					intRows = null;
					finished = false;
				}
			}
		}
	}


	private void decodeStream() throws IOException
	{
		// Open the connection.
		InputStream in;
		if (url != null)
		{
			in = url.openStream();
		}
		else
		{
			in = inputStream;
		}
		// dataIn reads through crcIn, so every header and data byte enters the CRC.
		crcIn = new CRCInputStream(in);
		dataIn = new DataInputStream(crcIn);

		// Read and decode the chunks.
		try
		{
			readChunks();
		}
		finally
		{
			// The stream is closed even when it was passed to the constructor.
			in.close();
		}
	}

	private void readChunks()
		throws IOException
	{
		checkSignature();
		boolean done = false;
		// The first chunk has no earlier CRC to check; each later chunk goes through nextChunk.
		readFirstChunk();

		// iHDR, PLTE, (bKGD | cHRM | gAMA | hIST | pHYs | sBIT | tRNS | sPLT)*, IDAT+, IEND
		// beforePLTE = (bKGD | cHRM | gAMA | sBIT /* | sRGB */)*
		// uses:  tEXt, tIME, zTXt, iCCP
		while (producing && ( ! done ) )
		{
			switch (chunkType)
			{
			case CHUNK_IHDR:
				readHeader();
				nextChunk();
				break;
			case CHUNK_PLTE:
				readPalette();
				nextChunk();
				break;
			case CHUNK_IDAT:
				// Called with zero rows, this only sends header calls to consumers already
				// registered and marks them done.
				sendHeaders();
				decodeImage();

				// Skip any remaining data chunks.
				while (chunkType == CHUNK_IDAT)
				{
					// decodeImage stops inflating once every row is filled; any bytes left in the
					// data chunks are skipped.
					dataIn.skipBytes( chunkLength );
					nextChunk();
				}
				break;
			case CHUNK_IEND:
				done = true;
				break;
			default:
				dataIn.skipBytes( chunkLength );
				nextChunk();
				break;
			}
		}

		// Rows are complete here, so any consumer not yet set up receives all of them before
		// imageComplete.
		finishConsumers(ImageConsumer.STATICIMAGEDONE);
		finished = true;
	}

	private void checkSignature() throws IOException
	{
		// Reads the eight-byte PNG signature; any mismatch, or end of stream returning -1, fails.
		if (!(dataIn.read() == 137 &&
			  dataIn.read() == 80 &&
			  dataIn.read() == 78 &&
			  dataIn.read() == 71 &&
			  dataIn.read() == 13 &&
			  dataIn.read() == 10 &&
			  dataIn.read() == 26 &&
			  dataIn.read() == 10))
		{
			throw new IOException("bad signature");
		}
	}

	private void nextChunk() throws IOException
	{
		// Checks the CRC of the chunk just consumed, then resets it before the type is read so the
		// next CRC covers type and data.
		verifyCrc();
		chunkLength = dataIn.readInt();

		crcIn.resetCRC();
		chunkType = dataIn.readInt();
	}

	private void readFirstChunk() throws IOException
	{
		chunkLength = dataIn.readInt();

		crcIn.resetCRC();
		chunkType = dataIn.readInt();
	}

	private void verifyCrc() throws IOException
	{
		int computedCrc = crcIn.getCRC();
		int crc = dataIn.readInt();

		if (crc != computedCrc)
			throw new IOException("bad CRC " + Integer.toHexString(crc) +
									", expected " + Integer.toHexString(computedCrc));
	}

	void readHeader() throws IOException
	{
		// Width and height take 4 bytes each plus five one-byte fields, 13 in all.
		if (chunkLength != 13)
			throw new IOException("PNG: bad IHDR len");

		width = dataIn.readInt();
		height = dataIn.readInt();
		bitDepth = dataIn.readByte();
		colorType = dataIn.readByte();
		compressionMethod = dataIn.readByte();
		filterMethod = dataIn.readByte();
		interlaceMethod = dataIn.readByte();

		bitsPerPixel = SAMPLES_PER_PIXEL[colorType] * bitDepth;
		// Rounds up to whole bytes, e.g. 24 bits give 3 bytes and 8 bits give 1.
		bytesPerPixel = ( bitsPerPixel + 7 ) / 8;
	}

	private void readPalette() throws IOException
	{
		// Each entry is 3 bytes and at most 256 are allowed, e.g. 48 bytes give 16 entries.
		if (((chunkLength % 3) != 0) || (chunkLength / 3 > 256))
			throw new IOException("PNG: bad palette len");

		byte[] rgb = new byte[chunkLength];
		dataIn.readFully( rgb );
		colorModel = new IndexColorModel( 8, chunkLength / 3, rgb, 0, false );
	}

	private boolean decodeImage() throws IOException
	{
		if (interlaceMethod != INTERLACE_NONE)
			throw new IOException("PNG: unsupported interlace");

		if (bitDepth != BIT_DEPTH_8)
			throw new IOException("PNG: unsupported color depth");

		// Pick a color model.
		if (colorType == COLOR_TYPE_RGB)
		{
			colorModel = new DirectColorModel( 24,
											   MASK_RED,
											   MASK_GREEN,
											   MASK_BLUE );
			// The color model from readPalette is replaced for RGB, so a palette before RGB data
			// has no effect.
			intRows = new int[ height ][];
		}
		else if (colorType == COLOR_TYPE_PALETTE)
		{
			if (colorModel == null)
				throw new IOException("PNG: missing palette");

			byteRows = new byte[ height ][];
		}
		else
			throw new IOException("PNG: unsupported color type");

		// Install the decompressor.
		initInflater();

		// Prepare filter buffers.
		int rowBytes = width * bytesPerPixel;
		// Starts all zero, so the first row's Up, Average and Paeth filters see a zero row above.
		byte[] lastRow = new byte[ rowBytes + bytesPerPixel ];

		// Note:  rows are read at an offset of bytesPerPixel, so the
		// x-1 case works for x=0.
		byte[] row = new byte[ rowBytes + bytesPerPixel ];

		// Read the rows.
		for (int y = 0; producing && y < height; y++)
		{
			// Read row.
			int filterType = readFilterType();
			// A nonzero result means the compressed data ran out before the row was full.
			if (inflateInto( row, bytesPerPixel, row.length-bytesPerPixel ) != 0)
				throw new IOException("PNG: image data ends early");

			// Undo filtering.
			switch (filterType)
			{
			case FILTER_SUB:
				// Byte addition wraps modulo 256, as unfiltering needs.
				for (int x = bytesPerPixel; x < row.length; x++)
					row[x] += row[x-bytesPerPixel];
				break;
			case FILTER_UP:
				for (int x = bytesPerPixel; x < row.length; x++)
					row[x] += lastRow[x];
				break;
			case FILTER_AVERAGE:
				for (int x = bytesPerPixel; x < row.length; x++)
					row[x] += ((row[x-bytesPerPixel] & 0xff) + (lastRow[x] & 0xff)) / 2;
				break;
			case FILTER_PAETH:
				for (int x = bytesPerPixel; x < row.length; x++)
				{
					byte val = (byte) paethPredictor( row[x-bytesPerPixel] & 0xff,
														   lastRow[x] & 0xff,
														   lastRow[x-bytesPerPixel] & 0xff );
					row[x] += val;
				}
				break;
			}

			// Convert to packed pixel row.
			switch (colorType)
			{
			case COLOR_TYPE_RGB:
				// Slot 0 is left unused, matching offset 1 in sendPixelRow; width 100 gives 101
				// ints, pixels at 1 through 100.
				int[] pixelRow = new int[ width + 1 ];
				int i = 1;
				intRows[ y ] = pixelRow;

				for (int x = bytesPerPixel; x < row.length; x += 3)
				{
					// Each byte is sign-extended before shifting, and the mask keeps only its 8
					// bits, e.g. byte -1 yields 0xff0000 in the red position.
					pixelRow[ i++ ] = (row[ x + 0 ] << 16 & MASK_RED)
									| (row[ x + 1 ] << 8 & MASK_GREEN)
									| (row[ x + 2 ] & MASK_BLUE);
				}

				// RGB rows are copied into ints, so the two byte buffers can be swapped and the
				// row just decoded becomes lastRow.
				byte[] saveRow = lastRow;
				lastRow = row;
				// Swap the row buffers.
				row = saveRow;
				break;

			case COLOR_TYPE_PALETTE:
				// The stored row keeps its leading pad byte, which offset 1 in sendPixelRow skips;
				// since it is kept, a fresh buffer is needed.
				byteRows[ y ] = row;
				lastRow = row;
				// Allocate a new row buffer.
				row = new byte[ rowBytes + bytesPerPixel ];
				break;

			default:
				break;
			}

			// Send the row down the pipe.
			sendRow( y );
		}

		return true;
	}

	private int paethPredictor( int a, int b, int c )
	{
		// Example: a=10, b=20, c=15 give p=15 and distances 5, 5, 0, so c is chosen; ties favour
		// a, then b.
		int p = a + b - c;

		int pa = Math.abs( p - a );
		int pb = Math.abs( p - b );
		int pc = Math.abs( p - c );

		return ( pa <= pb && pa <= pc ) ? a : ( pb <= pc ? b : c );
	}


	////////////////////////////////////////////////////////////////////
	// Methods to deal with zip decompression.

	private void initInflater()
	{
		inflater = Inflater.getInflater();
	}

	private int readFilterType()
		throws IOException
	{
		// Filter types 0 to 4 are handled; any other value leaves the row as inflated.
		inflateInto( oneByte, 0, 1 );
		return oneByte[ 0 ];
	}

	/**
	 * Returns how many of the len bytes could not be filled; 0 means the range is complete.
	 */
	private int inflateInto( byte[] buf, int offset, int len )
		throws IOException
	{
		int end = offset + len;
		int p = offset;

		readLoop:
		while (p < end)
		{
			int bytesInflated;
			try
			{
				bytesInflated = inflater.inflate( buf, p, end - p );
			}
			catch (InflateException e)
			{
				e.printStackTrace();
				throw new IOException("PNG: compression error");
			}

			if (bytesInflated > 0)
			{
				p += bytesInflated;
				continue;
			}

			// Stops when the stream has ended or the inflater holds input yet produces nothing.
			if (inflater.finished() || !inflater.needsInput())
			{
				break;
			}

			// Feed the inflater from the data chunks; stop when they run out.
			while (true)
			{
				if (chunkLength == 0)
				{
					// Verifies the finished chunk's CRC and reads the next header; a non-IDAT type
					// ends the data, leaving readChunks to handle that chunk.
					nextChunk();
					if (chunkType != CHUNK_IDAT)
						break;
				}
				else
				{
					// Never reads past the chunk's data, so the CRC that follows is left for
					// nextChunk.
					int readCount = Math.min( readBuffer.length, chunkLength );
					readCount = dataIn.read( readBuffer, 0, readCount );
					if (readCount <= 0)
					{
						// Need more data, but there is none.
						break;
					}
					chunkLength -= readCount;
					inflater.setInput( readBuffer, 0, readCount );
					// New input is in place, so inflation is retried.
					continue readLoop;
				}
			}
			break;
		}

		return( end - p );
	}


	////////////////////////////////////////////////////////////////////
	// Methods to deal with the image consumers.

	private boolean sendHeaders()
	{
		ImageConsumer[] consumersCopy;

		synchronized (lock)
		{
			if (consumerCount == 0)
				return false;

			consumersCopy = copyConsumers();
		}

		for (int i = 0; i < consumersCopy.length; i++)
			sendRowsTo( consumersCopy[ i ], 0 );

		return true;
	}

	private void initConsumer( ImageConsumer ic )
	{
		ic.setHints( ImageConsumer.TOPDOWNLEFTRIGHT |
									   ImageConsumer.COMPLETESCANLINES |
									   ImageConsumer.SINGLEFRAME |
									   ImageConsumer.SINGLEPASS );
		ic.setDimensions( width, height );
		ic.setProperties( properties );
		ic.setColorModel( colorModel );
	}

	/**
	 * A consumer not yet set up first gets its header calls and rows 0 to y-1, so every consumer
	 * receives row y in order.
	 */
	private boolean sendRow( int y )
	{
		ImageConsumer[] consumersCopy;
		boolean[] consumersDoneCopy;

		synchronized (lock)
		{
			if (consumerCount == 0)
				return false;

			consumersCopy = copyConsumers();
			consumersDoneCopy = copyConsumerDone();
		}

		for (int i = 0; i < consumersCopy.length; i++)
		{
			if (! consumersDoneCopy[ i ])
				sendRowsTo( consumersCopy[ i ], y );

			sendPixelRow( consumersCopy[ i ], y );
		}

		return true;
	}

	private void sendPixelRow( ImageConsumer ic, int y )
	{
		// intRows is set only for RGB images; either way offset 1 skips the leading pad slot.
		if (intRows != null)
			ic.setPixels( 0, y, width, 1, colorModel, intRows[ y ], 1, width );
		else
			ic.setPixels( 0, y, width, 1, colorModel, byteRows[ y ], 1, width );
	}

	private void finishConsumers( int status )
	{
		ImageConsumer[] consumersCopy;
		boolean[] consumersDoneCopy;

		synchronized (lock)
		{
			if (consumerCount == 0)
				return;

			consumersCopy = copyConsumers();
			consumersDoneCopy = copyConsumerDone();
		}

		for (int i = 0; i < consumersCopy.length; i++)
		{
			// If we didn't abort or error, make sure the consumers get
			// up-to-date before they're shut down.
			if (! consumersDoneCopy[ i ] && status == ImageConsumer.STATICIMAGEDONE)
				sendRowsTo( consumersCopy[ i ], height );

			consumersCopy[i].imageComplete( status );
			// removeConsumer takes lock itself, so this runs outside the snapshot lock.
			removeConsumer( consumersCopy[i] );
		}
	}

	/**
	 * Sends header calls and rows 0 to rowCount-1, then marks the consumer done if it is still
	 * registered.
	 */
	private void sendRowsTo( ImageConsumer ic, int rowCount )
	{
		initConsumer( ic );
		for (int y = 0; y < rowCount; y++)
			sendPixelRow( ic, y );

		synchronized (lock)
		{
			for (int i = 0; i < consumerCount; i++)
			{
				if (consumers[ i ] == ic)
				{
					consumerDone[ i ] = true;
					break;
				}
			}
		}
	}
}

package app.prefs;

import java.util.Arrays;

public abstract class BaseNCodec {

	public static class Context2 {

		/**
		 * Buffer for streaming.
		 */
		public byte[] buffer;

		/**
		 * Position where the next byte is written in the buffer.
		 */
		public int pos;

		/**
		 * Position where the next byte is read from the buffer.
		 */
		public int readPos;

		/** Placeholder for the bits we currently work with. */
		public int ibitWorkArea;

		/**
		 * Flag to indicate the end of input has been reached.
		 */
		public boolean eof;

		/**
		 * Number of characters written to the current line.
		 */
		public int currentLinePos;

		public int modulus;

		@Override
		public String toString() {
			// The lbitWorkArea field in the output is always printed as 0.
			return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]",
					Context2.class.getSimpleName(), Arrays.toString(this.buffer), this.currentLinePos, this.eof, this.ibitWorkArea, 0L, this.modulus,
					this.pos, this.readPos);
		}
	}

	/**
	 * Value returned when the end of input has been reached
	 */
	protected static final int EOF = -1;

	/**
	 * The Pad byte "="
	 */
	public final byte padByte;

	/**
	 * Number of bytes in each full block of unencoded data
	 */
	public final int unencodedBlockSize;

	/**
	 * Number of bytes in each full block of encoded data
	 */
	public final int encodedBlockSize;

	/**
	 * Chunksize for encoding. A value of zero implies no chunking of the encoded data. Rounded down to nearest multiple
	 * of encodedBlockSize.
	 */
	public final int lineLength;

	/**
	 * Size of chunk separator.
	 */
	public final int chunkSeparatorLength;

	/**
	 * Note {@code lineLength} is rounded down to the nearest multiple of the encoded block size. If {@code chunkSeparatorLength} is zero, then chunking
	 * is disabled.
	 *
	 * @param unencodedBlockSize
	 *          the size of an unencoded block
	 * @param encodedBlockSize
	 *          the size of an encoded block
	 * @param lineLength
	 *          if {@code > 0}, then the line length is rounded down to the nearest multiple of {@code encodedBlockSize}, to define chunks of line
	 *          length. Otherwise when {@code <= 0} the line length is ignored and encoding is not chunked.
	 * @param chunkSeparatorLength
	 *          the chunk separator length, if relevant
	 */
	public BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize, final int lineLength, final int chunkSeparatorLength) {
		this.unencodedBlockSize = unencodedBlockSize;
		this.encodedBlockSize = encodedBlockSize;
		final boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
		// Rounding down to a multiple of the block size: with 76 and 4 the line length stays 76,
		// and with 77 and 4 it becomes 76.
		this.lineLength = useChunking ? lineLength / encodedBlockSize * encodedBlockSize : 0;
		this.chunkSeparatorLength = chunkSeparatorLength;
		this.padByte = '=';
	}

	/**
	 * Ensure that the buffer has room for <code>size</code> bytes
	 *
	 * @param size
	 *          minimum spare space required
	 * @param context
	 *          the context to be used
	 * @return the buffer
	 */
	public byte[] ensureBufferSize(final int size, final Context2 context) {
		// The buffer only grows when it is missing or lacks room after pos; the contents up to pos
		// are kept.
		if (context.buffer == null || context.buffer.length < context.pos + size) {
			return resizeBuffer(context);
		}
		return context.buffer;
	}

	/**
	 * Creates the buffer or doubles its size
	 * 
	 * @param context
	 *          the context to be used
	 */
	private byte[] resizeBuffer(final Context2 context) {
		if (context.buffer == null) {
			// A new buffer resets pos and readPos, so any leftover positions from a previous
			// buffer are discarded.
			context.buffer = new byte[8192];
			context.pos = 0;
			context.readPos = 0;

		} else {
			// A single doubling may still be smaller than the requested size, because size is not
			// rechecked after resizing.
			final byte b[] = new byte[context.buffer.length * 2];
			System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
			context.buffer = b;
		}
		return context.buffer;
	}

	/**
	 * Copy as much data we can from the buffer into the supplied array.
	 * <p>
	 * Any remaining unread bytes are kept in the context's buffer.
	 *
	 * @param b
	 *          the buffer to receive the inbound data
	 * @param bPos
	 *          position in the buffer to place data
	 * @param bAvail
	 *          amount of space available in the supplied buffer
	 * @param context
	 *          the context to be used
	 *
	 * @return The number of bytes effectively copied to the supplied buffer or <code>EOF</code> if end of input has been reached and all remaining
	 *         buffered data has been supplied
	 */
	public int readResults(final byte[] b, final int bPos, final int bAvail, final Context2 context) {

		if (context.buffer != null) {

			// Number of remaining bytes in the buffer
			final int available = Math.min(context.pos - context.readPos, bAvail);

			System.arraycopy(context.buffer, context.readPos, b, bPos, available);

			context.readPos += available;
			if (context.readPos >= context.pos) {
				// Once everything has been read, the buffer is dropped, so the next write
				// allocates a new buffer.
				context.buffer = null;
			}
			return available;
		}
		// A context with no buffer returns EOF only after eof has been set, and 0 otherwise.
		return context.eof ? EOF : 0;
	}
}

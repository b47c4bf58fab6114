/*
 * Encodes a string, or an int as its decimal digits, into a caller-supplied ByteBuffer, and keeps
 * in _length how many bytes the most recent encoding produced.
 */
package app.cache;

import app.logging.LoggerProvider;

import app.util.FormatHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Takes an ascii input string and puts its bytes into a buffer. You
 * have to provide the buffer to put the results into.
 */
public class AsciiBufferWriter {
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AsciiBufferWriter.class.getName());

	public final ByteBuffer _buffer;
	public int _length = 0;

	public AsciiBufferWriter(ByteBuffer buffer) {
		_buffer = buffer;
	}

	public void putValue(int value) throws UnsupportedEncodingException {
		if (logger.isDebugEnabled())
			logger.debug("putValue(value = " + value + ")");

		putString((String.valueOf(value)), "US-ASCII");
	}

	public void putString(String string, String encoding) throws UnsupportedEncodingException {
		if (logger.isDebugEnabled())
			logger.debug("putValue(value = " + string + ", encoding = " + encoding + ")");

		byte[] stringBytes = string.getBytes(encoding);
		// _length is set before the size check, so it holds the encoded size even when nothing
		// gets written; e.g. putValue(-42) encodes "-42" as 3 bytes.
		_length = stringBytes.length;

		// Bytes are written only when the buffer's capacity is at least the encoded length;
		// otherwise the buffer is left untouched.
		if (_buffer.capacity() >= _length) {
			if (logger.isDebugEnabled())
				logger.debug(FormatHelper.builder("putting ").append(_length).append(" bytes into _buffer").toString());

			_buffer.put(stringBytes);
		}
	}
}

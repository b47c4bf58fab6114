/*
 * Serves a response body stored in a file, which is opened read-only once at construction and read
 * through its FileChannel at absolute positions. Existence, length and name are taken from the
 * File on each call, so they reflect the file as it is then.
 */
package app.cache;

import app.logging.LoggerProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;

public class FileResponseBody implements ResponseBody {

	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(FileResponseBody.class.getName());
	public final File file;
	public final RandomAccessFile randomAccessFile;

	public FileResponseBody(File file) {
		this.file = file;
		RandomAccessFile tmpRandomAccessFile = null;
		try {
			// A missing file leaves randomAccessFile null; the finally block assigns the final
			// field on both paths.
			tmpRandomAccessFile = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			// leave resulting randomAccessFile null
		} finally {			
			this.randomAccessFile = tmpRandomAccessFile;
		}
	}

	@Override
	public String getLocation() {
		return file.getAbsolutePath();
	}

	@Override
	public boolean hasContent() {
		return this.file.exists();
	}

	@Override
	public long getLength() {
		return this.file.length();
	}			

	@Override
	public void close() {
		if (randomAccessFile != null) {
			try {
				this.randomAccessFile.close();
			} catch (IOException e) {
				logger.warn("ResponseBodyFile.close", e);
			}
		}
	}

	@Override
	public void readInto(ByteBuffer target, int sourcePosition) {		
		// Reads only when the position is before the end of the file and the file was opened;
		// otherwise target is unchanged.
		if (this.file.length() > sourcePosition && randomAccessFile != null) {
			FileChannel source = this.randomAccessFile.getChannel();
			try {
				// A positional read does not move the channel's own position and fills at most
				// target.remaining() bytes. The byte count is discarded, so callers see progress
				// only through target's position.
				source.read(target, sourcePosition);
			} catch (IOException e) {
				logger.warn("ResponseBodyFile.read", e);
			}
		}		
	}

	@Override
	public String getName() {
		return this.file.getName();
	}


}

package app.di.component;

import com.velledex.cacheengine.vpn.VPNHelper;

import net.ixvevel.codec.OnesComplementChecksum;
import app.logging.LoggerProvider;

import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * When the buffer is direct use the faster native onesSum method,
 * else fall back to the default implementation (for non direct byte buffers)
 */
public class ChecksumCalculator extends OnesComplementChecksum {

	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ChecksumCalculator.class.getSimpleName());

	/**
	 * Direct buffers go to the native sum. Heap buffers use the Java implementation.
	 */
	@Override
	public long accumulate(long sum, ByteBuffer buffer, int offset, int length) {

		// The guard avoids String.format work when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("checksum start: pos=%d rem=%d sum=%x",
					buffer.position(),
					buffer.remaining(),
					sum));
		}

		if(buffer.isDirect()) {
			long tmpSum = VPNHelper.onesSum(sum, buffer, offset, length);
			// The native call signals a bad buffer or range with -1, which is turned into an
			// exception instead of being returned as a sum.
			if (tmpSum == -1) {
				throw new IllegalArgumentException("Not a direct buffer or invalid range");
			}
			return tmpSum;
		} else {
			return super.accumulate(sum, buffer, offset, length);
		}
	}
}

package net.ixvevel.codec;

public class TlsPacketUtils {

	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] data, int start, int len) {

		StringBuilder sb = new StringBuilder();

		for (int i = start; i < len; i++) {
			sb.append("");
			int v = data[i] & 0xFF;
			sb.append(HEX_DIGITS[v >>> 4]);
			sb.append(HEX_DIGITS[v & 0x0F]);
			sb.append(", ");
		}

		return sb.toString();
	}

	// TLS application data record
	public static boolean isApplicationData(TcpHeaderParser packet) {
		return packet.packet.buffer.get(packet.getHeaderEnd()) == 23;
	}

	// TLS handshake record
	public static boolean isHandshake(TcpHeaderParser packet) {
		return packet.packet.buffer.get(packet.getHeaderEnd()) == 22;
	}

	public static int parseSni(byte[] data, int offset, int len, StringBuilder sb) {
		if (len < 5) {
			return -1;
		}

		// if bit 8 is set, and 3rd byte = 1 => client hello
		if ((data[offset + 0] & 0x80) > 0 && data[offset + 2] == 0x01) {
			// old v2 hellos
			return -2;
		}

		// new ones start with 0x16 for handshake,
		// followed by the two version bytes

		if (data[offset + 0] != 0x16) {
			// we only want hello (22)
			return -3;
		}

		String version = data[offset + 1] + "";
		version += "." + data[offset + 2];

		// major version byte
		if (data[1 + offset] < 3) {
			// not even ssl3
			return -2;
		}

		// record layer length is the next two bytes
		int end = offset + Math.min(len, ((data[3 + offset] & (int) 0xFF) << 8) + (data[4 + offset] & (int) 0xFF) + 5);

		if (5 + offset + 1 > end) {
			// handshake type not present
			return -1;
		}

		// handshake type = 1 ClientHello
		byte hstype = data[5 + offset];
		if (hstype != 1) {
			// not hello, nothing to care for
			return -3;
		}

		int start = 5 + 38 + offset;

		if (start + 1 > end) {
			// session id length not present
			return -1;
		}

		int sessIdLen = (data[start] & (int) 0xFF) + 1; // 1 length byte

		start += sessIdLen;

		if (start + 2 > end) {
			// cipher suites len not present
			return -1;
		}

		// 2 bytes for length with len(uint16)
		int cipherSuiteLen = ((data[start] & (int) 0xFF) << 8) + (data[start + 1] & (int) 0xFF) + 2;

		start += cipherSuiteLen;

		if (start + 1 > end) {
			// compression data length not present
			return -1;
		}

		// only one byte for compression
		int compDataLen = (data[start] & (int) 0xFF) + 1; // 1 length byte
		start += compDataLen;

		if (start == end && version.equals("3.0")) {
			// SSLv3 without extensions
			return -2;
		}

		// extensions
		if (start + 2 > end) {
			// extension length not present
			return -1;
		}

		int extensionsLen = ((data[start] & (int) 0xFF) << 8) + (data[start + 1] & (int) 0xFF);
		int extensionsStart = start + 2;

		if (extensionsStart < 0 || extensionsLen < 0) {
			return -1;
		}

		int extensionsEnd = extensionsStart + extensionsLen;

		int extPos = extensionsStart;

		while (extPos + 4 - extensionsStart <= extensionsLen) {
			// we need 2 2-byte uints ^^
			if (extPos + 4 > end) {
				return -1;
			}
			int extType = ((data[extPos] & (int) 0xFF) << 8) + (data[extPos + 1] & (int) 0xFF);
			int extLen = ((data[extPos + 2] & (int) 0xFF) << 8) + (data[extPos + 3] & (int) 0xFF);
			extPos += 4;

			// if this is a SNI extension
			if (extType == 0x00) {
				// check if the length makes sense
				if (extPos + extLen > end || extPos < 0 || extLen < 0) {
					return -1;
				}

				// extract SNI
				int pos = extPos + 2;
				while (pos + 3 - extPos < extLen) {
					int serverNameLen = ((data[pos + 1] & (int) 0xFF) << 8) + (data[pos + 2] & (int) 0xFF);
					if (pos + 3 + serverNameLen > end) {
						return -1;
					}
					if (data[pos] == 0x00) {
						// great we found hostname
						sb.append(new String(data, pos + 3, serverNameLen));

						return sb.length();
					} else {
						pos += 3 + serverNameLen;
					}
				}
				if (pos != extPos + extLen) {
					return -1;
				}
				return 0;
			} else {
				extPos += extLen;
			}
		}
		if (extPos != extensionsEnd) {
			return -1;
		}
		return 0;
	}
}

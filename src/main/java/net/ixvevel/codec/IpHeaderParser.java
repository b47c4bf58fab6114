/*
 * Reads the fixed IP header at the start of a heap-backed buffer and exposes the version,
 * addresses, protocol and lengths as public fields. Versions other than 4 and 6 leave every field
 * but the version at its default, so the addresses stay null and the lengths stay 0.
 */
package net.ixvevel.codec;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class IpHeaderParser {
	public int version;
	public InetAddress source;
	public InetAddress destination;
	public int headerLength;
	public int payloadLength;
	public int protocol;
	public ByteBuffer buffer;
	public static final byte[] IPV6_EXTENSION_TYPES;
	public static final int ICMPv4 = 1;
	public static final int TCP = 6;
	public static final int UDP = 17;
	public static final int ICMPv6 = 58;

	public IpHeaderParser(ByteBuffer buffer) {
		this.buffer = buffer;
		// The version is the high nibble of byte 0, e.g. 0x45 gives 4.
		this.version = buffer.get(0) >> 4;
		switch (this.version) {
			case 4:
				try {
					byte[] addressBytes = new byte[4];
					System.arraycopy(buffer.array(), 12, addressBytes, 0, 4);
					this.source = InetAddress.getByAddress(addressBytes);
					System.arraycopy(buffer.array(), 16, addressBytes, 0, 4);
					this.destination = InetAddress.getByAddress(addressBytes);
					// The header length is the low nibble counted in 4-byte words, e.g. 0x45 gives
					// 5 * 4 = 20.
					this.headerLength = 4 * (buffer.get(0) & 15);
					// Read as a signed byte, so protocol numbers above 127 come out negative; the
					// constants below are all in range.
					this.protocol = buffer.get(9);
					// Total length minus header length, e.g. 60 - 20 = 40 payload bytes.
					this.payloadLength = (buffer.getShort(2) & '\uffff') - this.headerLength;
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				break;
			case 5:
			default:
				break;
			case 6:
				try {
					byte[] addressBytes = new byte[16];
					System.arraycopy(buffer.array(), 8, addressBytes, 0, 16);
					this.source = InetAddress.getByAddress(addressBytes);
					System.arraycopy(buffer.array(), 24, addressBytes, 0, 16);
					this.destination = InetAddress.getByAddress(addressBytes);
					// A next header that appears in the extension table becomes -1; the table is
					// empty, so the next header is kept as the protocol.
					byte nextHeader = buffer.get(6);
					byte[] extensionTypes = IPV6_EXTENSION_TYPES;
					int count = extensionTypes.length;

					for (int index = 0; index < count; ++index) {
						byte extensionType = extensionTypes[index];
						if (extensionType == nextHeader) {
							nextHeader = -1;
							break;
						}
					}

					this.protocol = nextHeader;
					this.headerLength = 40;
					// The IPv6 payload length already leaves out the fixed 40-byte header.
					this.payloadLength = buffer.getShort(4) & '\uffff';
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
		}

		this.payloadLength = this.payloadLength;
	}

	static {
		IPV6_EXTENSION_TYPES = new byte[]{};
	}
}

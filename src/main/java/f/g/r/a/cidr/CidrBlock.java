package f.g.r.a.cidr;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CidrBlock {
    public final String cidr;
    public InetAddress address;
    public final int prefixLength;
    public InetAddress networkAddress;
    public InetAddress broadcastAddress;

    public CidrBlock(String cidr) throws UnknownHostException {
        this.cidr = cidr;
        // Input without a slash is rejected before any parsing, and a non-numeric prefix makes
        // parseInt throw NumberFormatException.
        if (!cidr.contains("/")) {
            throw new IllegalArgumentException("not an valid CIDR format!");
        }
        int idx = cidr.indexOf("/");
        String addressPart = cidr.substring(0, idx);
        String networkPart = cidr.substring(idx + 1);
        // parse address
        this.address = InetAddress.getByName(addressPart);
        this.prefixLength = Integer.parseInt(networkPart);
        ByteBuffer maskBuffer;
        int targetSize ;
        if (address.getAddress().length == 4) {
            targetSize = 4;
            maskBuffer = ByteBuffer.allocate(targetSize).putInt(-1);
        } else {
            targetSize = 16;
            maskBuffer = ByteBuffer.allocate(targetSize).putLong(-1L).putLong(-1L);
        }
        BigInteger mask = (new BigInteger(1, maskBuffer.array())).not().shiftRight(this.prefixLength);
        ByteBuffer buffer = ByteBuffer.wrap(address.getAddress());
        BigInteger ipVal = new BigInteger(1, buffer.array());
        BigInteger startIp = ipVal.and(mask);
        BigInteger endIp = startIp.add(mask.not());
        byte[] startIpArr = toFixedLength(startIp.toByteArray(), targetSize);
        byte[] endIpArr = toFixedLength(endIp.toByteArray(), targetSize);
        this.networkAddress = InetAddress.getByAddress(startIpArr);
        this.broadcastAddress = InetAddress.getByAddress(endIpArr);
    }

    public boolean contains(String ipAddress) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(ipAddress);
        BigInteger start = new BigInteger(1, this.networkAddress.getAddress());
        BigInteger end = new BigInteger(1, this.broadcastAddress.getAddress());
        BigInteger target = new BigInteger(1, address.getAddress());
        int st = start.compareTo(target);
        int te = target.compareTo(end);
        // compareTo yields -1, 0 or 1, so this accepts start <= target <= end, with both bounds
        // included.
        return (st == -1 || st == 0) && (te == -1 || te == 0);
    }

    /**
     * Keeps the last toSize bytes of src and pads the front with zeros. For example, [0, ff, ff,
     * ff, ff] to 4 becomes [ff, ff, ff, ff], and [1] becomes [0, 0, 0, 1].
     */
    public final byte[] toFixedLength(byte[] src, int toSize) {
        List<Byte> list = new ArrayList<>();
        for (int i = 0; i < toSize; i++) {
            if (src.length - 1 - i >= 0) {
                list.add(0, src[src.length - 1 - i]);
            }
        }
        int delta = toSize - list.size();
        for (int i = 0; i < delta; i++) {
            list.add(0, (byte) 0);
        }
        byte[] ret = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }
}

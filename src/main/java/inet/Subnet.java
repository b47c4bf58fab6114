package inet;

/**
 * An IPv4 address with its dotted netmask, written back as network/prefix.
 */
public class Subnet {
    public final String address;
    public final String netmask;

    public Subnet(String address, String netmask) {
        this.address = address;
        this.netmask = netmask;
    }

    /** The number of one bits in the dotted netmask. */
    public static int prefixLength(Subnet subnet, String mask) {
        return Integer.bitCount(toInt(mask));
    }

    /** The network address (address masked by the netmask) followed by "/prefix". */
    public static String toCidrNotation(Subnet subnet, int prefix) {
        int network = toInt(subnet.address) & toInt(subnet.netmask);
        // The unsigned shift and the 0xff mask keep octets above 127 from printing as negative
        // numbers.
        return ((network >>> 24) & 0xff) + "." + ((network >>> 16) & 0xff) + "."
                + ((network >>> 8) & 0xff) + "." + (network & 0xff) + "/" + prefix;
    }

    static int toInt(String dotted) {
        String[] parts = dotted.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
        }
        int value = 0;
        for (String part : parts) {
            // A part that is empty or not a number throws NumberFormatException.
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
            }
            value = (value << 8) | b;
        }
        return value;
    }
}

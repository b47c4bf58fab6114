package inet.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validator for IP ADDRESS.
 */
public class InetAddressValidator implements Serializable {

    /**
     * Four dot-separated groups of one to three digits; range and leading zeros are checked in
     * isValidInet4Address, not by the pattern.
     */
    public final RegexValidator ipv4Validator = new RegexValidator("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
        

    public static final InetAddressValidator INSTANCE = new InetAddressValidator();
 
    public boolean isValidInet4Address(String ipv4) {

        // groups captured by the first matching pattern
        String[] groups = null;
        if (ipv4 != null) {
            for (Pattern pattern : ipv4Validator.patterns) {
                Matcher matcher = pattern.matcher(ipv4);
                if (matcher.matches()) {
                    int count = matcher.groupCount();
                    groups = new String[count];
                    for (int j = 0; j < count; j++) {
                        groups[j] = matcher.group(j + 1);
                    }
                    break;
                }
            }
        }

        if (groups == null) {
            return false;
        }

        // A group of at most three digits always parses, so the NumberFormatException branch is
        // only a guard.
        for (String ipSegment : groups) {
            if (ipSegment == null || ipSegment.isEmpty()) {
                return false;
            }

            int iIpSegment = 0;

            try {
                iIpSegment = Integer.parseInt(ipSegment);
            } catch (NumberFormatException e) {
                return false;
            }

            if (iIpSegment > 255) {
                return false;
            }

            // Rejects leading zeros such as "01" while still allowing a single "0".
            if (ipSegment.length() > 1 && ipSegment.startsWith("0")) {
                return false;
            }

        }

        return true;

    }
 
    /**
     * Accepts an optional "/prefix" of 0..128 and an optional "%zone" suffix. Throws
     * NullPointerException on null input, unlike the IPv4 check.
     */
    public boolean isValidInet6Address(String inet6Address) {
        
        // remove prefix size. e.g. 5555:5555:5555:5555:5555:5555:5555:5555/60
        String[] parts = inet6Address.split("/", -1);
        if (parts.length > 2) {
            return false; // can only have one prefix specifier
        }
        if (parts.length == 2 && !parts[1].matches("\\d{1,3}")) {
            return false; // not a valid number
        }

        int prefixSize = 0;
        if (parts.length == 2) {
            prefixSize = Integer.parseInt(parts[1]);
            if (prefixSize < 0 || prefixSize > 128) {
                return false; // invalid prefix size
            }
        }

        // split off ipv6 zone identifiers
        parts = parts[0].split("%", -1);
        if (parts.length > 2) {
            return false; // can only have one zone identifier
        } else if (parts.length == 2 && !parts[1].matches("[^\\s/%]+")) {
            return false; // invalid zone identifier
        }

        String ipv6 = parts[0];

        boolean doubleColon = ipv6.contains("::");
        if (doubleColon && ipv6.indexOf("::") != ipv6.lastIndexOf("::")) {
            return false; // cannot have more than one double colon in ipv6 address
        }

        if ((ipv6.startsWith(":") && !ipv6.startsWith("::"))
                || (ipv6.endsWith(":") && !ipv6.endsWith("::"))) {
            return false; // cannot start or end with a single colon
        }

        // Without a limit, split drops trailing empties, and a leading "::" yields two empty
        // strings, e.g. "::1" gives ["", "", "1"].
        String[] ipv6Segments = ipv6.split(":");
        if (doubleColon) {
            List<String> joined = new ArrayList<>(Arrays.asList(ipv6Segments));
            if (ipv6.endsWith("::")) {
                joined.add(""); // because split removes empty values at the end
            } else if (ipv6.startsWith("::") && !joined.isEmpty()) {
                // Dropping one leading empty leaves a single empty entry for the "::", which the
                // loop below counts once.
                joined.remove(0);
            }
            ipv6Segments = joined.toArray(new String[0]);
        }

        // should only have 8 segments of 4 hex digits
        if (ipv6Segments.length > 8) {
            return false;
        }

        int validOctets = 0;
        int adjacentColons = 0;
        for (int index = 0; index < ipv6Segments.length; index++) {
            String segment = ipv6Segments[index];
            if (segment.isEmpty()) {
                // this may only occur if there was a double colon
                adjacentColons++;
                if (adjacentColons > 1) {
                    return false;
                }
            } else if (index == ipv6Segments.length - 1 && segment.contains(".")) {
                // ipv6 can contain an ipv4 suffix, but only at the end: e.g. 1:2::3.4
                if (!isValidInet4Address(segment)) {
                    return false;
                }
                // it is a valid ipv4 suffix, which accounts for two ipv6 segments
                validOctets += 2;
                adjacentColons = 0;
                continue;
            } else {
                if (segment.length() > 4) {
                    return false;
                }
                try {
                    int parsedValue = Integer.parseInt(segment, 16);
                    if (parsedValue < 0 || parsedValue > 0xFFFF) {
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    return false;
                }
                adjacentColons = 0; // because we have 1+ digits other than :: since last loop
            }
            validOctets++;
        }
        // we should have filled in 8 segments (16 bytes)
        return validOctets <= 8 && (validOctets >= 8 || doubleColon);
    }
}

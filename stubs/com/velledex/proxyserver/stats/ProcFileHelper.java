// Stand-in for the native /proc socket-table reader of the proxy server library (not available):
// finds the owner uid of a local port in a /proc/net/{tcp,tcp6,udp,udp6} table, in plain Java.
package com.velledex.proxyserver.stats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class ProcFileHelper {

    private ProcFileHelper() {
    }

    /**
     * The uid owning the socket bound to the local port, or -1 when the table has no such socket
     * or cannot be read. The table's columns are found by whitespace, so the two column offsets
     * that the callers pass (local port, uid) are only checked to be in order.
     */
    public static int readFile(String path, int port, int portColumn, int uidColumn) {
        if (portColumn >= uidColumn) {
            throw new IllegalArgumentException("uid column must follow the port column");
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // sl, local_address, rem_address, st, tx:rx, tr:when, retrnsmt, uid, ...
                if (fields.length < 8) {
                    continue;
                }
                String local = fields[1];
                int colon = local.lastIndexOf(':');
                if (colon < 0) {
                    continue;
                }
                try {
                    if (Integer.parseInt(local.substring(colon + 1), 16) == port) {
                        return Integer.parseInt(fields[7]);
                    }
                } catch (NumberFormatException e) {
                    // not a socket line
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }
}

/*
 * Starts the server stand-ins (activation/authorization, management console with the licence
 * server, safe-web lookup) on the loopback ports that the app's config (assets/mobo_config.yml)
 * names; they stop by themselves after the given number of minutes (default 10).
 * Usage: java -cp <classes> server.standin.StandIns [minutes] [entitlement-code...]
 */
package server.standin;

import java.util.Arrays;

public final class StandIns {
    public static final int CAS_PORT = 18081;
    public static final int CONSOLE_PORT = 18080;
    public static final int LOOKUP_PORT = 18082;

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        long minutes = args.length > 0 ? Long.parseLong(args[0]) : 10;
        long lifetime = minutes * 60_000L;
        LoopbackServer cas = new LoopbackServer(CAS_PORT, lifetime);
        CasStandIn casStandIn = new CasStandIn(cas);
        if (args.length > 1) {
            casStandIn.entitlements.addAll(Arrays.asList(args).subList(1, args.length));
        }
        LoopbackServer console = new LoopbackServer(CONSOLE_PORT, lifetime);
        new ConsoleStandIn(console);
        new LicenceStandIn(console);
        new SafeWebLookupStandIn(new LoopbackServer(LOOKUP_PORT, lifetime));
        System.out.println("stand-ins on 127.0.0.1:" + CAS_PORT + " (activation), :" + CONSOLE_PORT
                + " (console, licence), :" + LOOKUP_PORT + " (lookup) for " + minutes + " min");
        Thread.sleep(lifetime);
    }
}

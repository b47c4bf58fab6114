/*
 * Releases a DNS reply that the response handler held back for a filtered domain. It removes the
 * held message for its domain name, finds the pending query by the message's current ID, and puts
 * that query's routeId back into the header. It can also reset A and AAAA answer TTLs to the
 * temporary TTL before handing the wire bytes to the manager. The domain is released in
 * blockedDomains at the end, whether or not a message was waiting.
 */
package app.dns2;

import app.net.dns.heartbeat.PendingQueries;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/** Sends a held DNS response once its domain is allowed, optionally rewriting the answer TTLs. */
public class AllowedResponseTask implements Runnable {

    public final DnsManager manager;
    public final String name;
    public final boolean rewriteTtl;

    public AllowedResponseTask(DnsManager r, String name, boolean rewriteTtl) {
        this.manager = r;
        this.name = name;
        this.rewriteTtl = rewriteTtl;
    }

    @Override
    public void run() {
        Message m;
        synchronized (manager.onConnected) {
            // Removed, not read, under the same onConnected lock the response handler uses to
            // store it, so a held reply is taken by at most one task.
            m = manager.pendingBlockedMessages.remove(name);
        }
        if (m != null) {
            int rid = m.getHeader().getID();
            // replace id with original
            PendingQueries.PendingQuery entry = manager.routeTable.remove(rid);
            // With no pending query for this ID the message is not sent, but the domain is still
            // released below.
            if (entry == null) {
                // drop
            } else {
                m.getHeader().setID(entry.routeId);
                if (rewriteTtl) {
                    Record[] rec = m.getSectionArray(Section.ANSWER);
                    if (rec != null) {
                        // Iterates the array fetched before the loop, so removing and adding
                        // records does not disturb it. Each rebuilt record is appended to the end
                        // of the answer section, and any other record type keeps its original TTL.
                        for (Record r : rec) {
                            DnsManager.log.warn("allowing: " + r.getName().toString(true)+" old TTL="+r.getTTL()+" new TTL="+manager.blockedDomains.temporaryTtl);

                            if (r instanceof ARecord) {
                                Record nr = new ARecord(r.getName(), r.getDClass(), manager.blockedDomains.temporaryTtl, ((ARecord)r).getAddress());
                                m.removeRecord(r, Section.ANSWER);
                                m.addRecord(nr, Section.ANSWER);
                            } else if (r instanceof AAAARecord) {
                                Record nr = new AAAARecord(r.getName(), r.getDClass(), manager.blockedDomains.temporaryTtl, ((AAAARecord)r).getAddress());
                                m.removeRecord(r, Section.ANSWER);
                                m.addRecord(nr, Section.ANSWER);
                            }
                        }
                    }
                }
                manager.sendDnsResponse(entry, m.toWire());
            }
        }
        manager.blockedDomains.release(name);
    }

}

/*
 * Predicates that decide which connection statistics records are kept, each paired with the
 * columns it relies on. The stats collector applies ALL first and then its configured filter;
 * NameFilter wraps another filter and adds a check on the stat source.
 */
package app.datausage.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.Diagnostics;
import app.util.StringUtils;
import app.cache.stats2.ConnectionStatsView;

/**
 * Filters stats records by stats source or connection type.
 *
 */
public interface StatsFilter {

  String[] getColumns();

  boolean matches(ConnectionStatsView stats);

  StatsFilter ALL = new StatsFilter() {
    @Override
    public String[] getColumns() {
      return new String[0];
    }

    @Override
    public boolean matches(ConnectionStatsView stats) {
      // Null records and records without a referrer domain are rejected, so later steps can rely
      // on a domain being present.
      if (stats == null) {
        return false;
      }
      if (StringUtils.isEmpty(stats.getReferrerDomain())) {
        return false;
      }
      return true;
    }
  };

  StatsFilter CELLULAR_OR_ROAMING = new StatsFilter() {
    @Override
    public String[] getColumns() {
      return new String[] { "connection_type" };
    }

    @Override
    public boolean matches(ConnectionStatsView stats) {
      // Only cellular and roaming connections pass; wifi and any other type are rejected.
      return stats.getConnType() == ConnectionType.CELLULAR
          || stats.getConnType() == ConnectionType.ROAMING;
    }
  };

  StatsFilter WIFI_ONLY = new StatsFilter() {
    @Override
    public String[] getColumns() {
      return new String[] { "connection_type" };
    }

    @Override
    public boolean matches(ConnectionStatsView stats) {
      return stats.getConnType() == ConnectionType.WIFI;
    }
  };

  StatsFilter BLOCKED = new StatsFilter() {
    @Override
    public String[] getColumns() {
      return new String[] { "requests_blocked" };
    }

    @Override
    public boolean matches(ConnectionStatsView stats) {
      // A record passes only if at least one request was blocked; zero or negative counts are
      // rejected.
      return stats.getRequestsBlocked() > 0;
    }
  };

  StatsFilter DNS_LOOKUPS = new StatsFilter() {
    @Override
    public String[] getColumns() {
      return new String[] { "dns_lookups" };
    }

    @Override
    public boolean matches(ConnectionStatsView stats) {
      return stats.getUncompressedBytes() > 0;
    }
  };

  public static class NameFilter implements StatsFilter {

    public final String name;
    public final StatsFilter delegate;

    public NameFilter(String name, StatsFilter delegate) {
      this.name = name;
      this.delegate = delegate;
    }

    @Override
    public String[] getColumns() {
      // A missing delegate, or one returning null, yields an empty column list instead of null.
      if (delegate == null || delegate.getColumns() == null) return new String[0];
      return delegate.getColumns();
    }

    @Override
    public boolean matches(ConnectionStatsView stats) {
      if (stats == null) return false;
      // The delegate is checked first; a null delegate imposes no condition.
      if (delegate != null && !delegate.matches(stats)) {
        return false;
      }
      boolean nameMatch = name != null && name.equals(stats.getStatSource());
      // Records whose stat source equals the name are dropped unless debug diagnostics are on, in
      // which case every record the delegate accepts passes.
      return Diagnostics.debugEnabled || !nameMatch;
    }
  }
}

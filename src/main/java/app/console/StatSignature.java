/*
 * Builds a value key from seven fields of a ConnectionMetrics entry, so stat buckets that share
 * all seven map to one entry in a hash-based collection. Equality and hashing cover the same
 * fields, which keeps the equals and hashCode contract.
 */
package app.console;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.stats2.ConnectionMetrics;
import app.util.EqualsBuilder;
import app.util.HashBuilder;

/**
 * Acts like a primary key for StatBuckets that allows
 * lookup by the fields used to organize the stats for
 * display in the UI.
 * 
 */
public class StatSignature
{
   public final ConnectionType connectionType;
   public final String userId;
   public final boolean active;
   public final String statKeyName;
   public final ConnectionType secondaryConnectionType;
   public final int primaryCount;
   public final int secondaryCount;

   /**
    * Copies the entry's fields under different names; for example, serverHost becomes userId and
    * dnsLookups becomes primaryCount. The entry must not be null, since every field is read from
    * it.
    */
   @SuppressWarnings("PMD.LawOfDemeter")
   public StatSignature(ConnectionMetrics entry)
   {
      this.connectionType = entry.connType;
      this.userId = entry.serverHost;
      this.active = entry.cacheEnabled;
      this.statKeyName = entry.serverRegion;
      this.secondaryConnectionType = entry.connectionType;
      this.primaryCount = entry.dnsLookups;
      this.secondaryCount = entry.optimizationLevel;

   }

   /**
    * 
    * {@inheritDoc}
    * @see Object#equals(Object)
    */
   @Override
   @SuppressWarnings("PMD.LawOfDemeter")
   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      if (obj == this)
      {
         return true;
      }
      // Exact class comparison means an instance of any subclass never equals a StatSignature,
      // which keeps equality symmetric.
      if (obj.getClass() != StatSignature.class)
      {
         return false;
      }
      StatSignature rhs = (StatSignature) obj;
      // All seven fields take part, the same set that hashCode uses.
      EqualsBuilder builder = new EqualsBuilder();
      builder.appendObject(this.connectionType, rhs.connectionType);
      builder.appendObject(this.userId, rhs.userId);
      builder.appendBoolean(this.active, rhs.active);
      builder.appendObject(this.statKeyName, rhs.statKeyName);
      builder.appendObject(this.secondaryConnectionType, rhs.secondaryConnectionType);
      builder.appendInt(this.primaryCount, rhs.primaryCount);
      builder.appendInt(this.secondaryCount, rhs.secondaryCount);
      return builder.isEqual;
   }

   /**
    * 
    * {@inheritDoc}
    * @see Object#hashCode()
    */
   @Override
   @SuppressWarnings("PMD.LawOfDemeter") 
  
   public int hashCode()
   {
      // Hashes the same seven fields in the same order that equals compares them, so equal
      // signatures get equal hash codes, as hash lookups need.
      HashBuilder builder = new HashBuilder(17, 37);
      builder.appendObject(this.connectionType);
      builder.appendObject(this.userId);
      builder.appendBoolean(this.active);
      builder.appendObject(this.statKeyName);
      builder.appendObject(this.secondaryConnectionType);
      builder.appendInt(this.primaryCount);
      builder.appendInt(this.secondaryCount);
      return builder.total;
   }
}

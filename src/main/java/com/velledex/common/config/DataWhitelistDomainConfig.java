/*
 * Domain whitelist whose described entries carry regular expressions as names, kept alongside a
 * compiled pattern list used for lookups. setDomains and validate both recompile that list, and
 * isWhitelistedDomain matches a host, given directly or taken from the request's Host header,
 * against it. Entries whose names fail to compile are left out of the pattern list but stay in
 * domains, so they still count in equals, hashCode and getDescriptions.
 */
package com.velledex.common.config;

import app.util.EqualsBuilder;
import app.util.HashBuilder;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataWhitelistDomainConfig extends DataWhitelistConfig
{
  private DataWhitelistDescribedItem domains[] = new DataWhitelistDescribedItem[0];
  private final Object domainsLock = new Object();
  private final List<Pattern> domainPatterns = new ArrayList<Pattern>();

  public DataWhitelistDomainConfig()
  {
  }

  /**
   * Compiles into a local list first, so domainsLock is held only for the final swap.
   */
  private void initializePatterns()
  {
    final List<Pattern> patterns = new ArrayList<Pattern>();

    if (domains != null)
    {
      for (final DataWhitelistDescribedItem domain : domains)
      {
        // An invalid regular expression is skipped without an error, so its entry can never match.
        try
        {
          Pattern pattern = Pattern.compile(domain.getName());
          patterns.add(pattern);
        }
        catch (PatternSyntaxException e)
        {
        }
      }
    }

    synchronized (domainsLock)
    {
      domainPatterns.clear();
      domainPatterns.addAll(patterns);
    }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DataWhitelistDomainConfig))
      return false;

    if (o == this)
      return true;

    DataWhitelistDomainConfig c = (DataWhitelistDomainConfig) o;

    EqualsBuilder builder = new EqualsBuilder();
    boolean superEquals = super.equals(o);
    if (builder.isEqual)
      builder.isEqual = superEquals;
    builder.appendArray(domains, c.domains);

    return builder.isEqual;
  }
  
  public List<String> getDescriptions()
  {
    final List<String> descriptions = new ArrayList<String>();
    if (domains != null)
    {
      for (final DataWhitelistDescribedItem domain : domains)
      {
        descriptions.add(domain.getDescription());
      }
    }
    return descriptions;
  }

  public DataWhitelistDescribedItem[] getDomains()
  {
    return domains;
  }

  public int hashCode()
  {
    HashBuilder builder = new HashBuilder(17, 31);
    builder.appendSuper(super.hashCode());
    builder.appendArray(domains);

    return builder.total;
  }

  public boolean isWhitelistedDomain(String domain, HttpRequest request)
  {
    // if domain hasn't been specified, try to find it in the request
    String lookupDomain = domain;
    // An explicit domain wins even when the request carries a different Host; a null domain with a
    // null request or no headers ends as false.
    if (lookupDomain == null && request != null)
    {
      Headers headers = request.headers;
      if (headers != null)
      {
        lookupDomain = headers.getFirstValue(Headers.HeaderName.HOST);
      }
    }

    if (lookupDomain != null)
    {
      // This list is read under domainsLock, as initializePatterns swaps it under that lock.
      synchronized (domainsLock)
      {
        for (Pattern pattern : domainPatterns)
        {
          // matches() needs the whole host to fit, so a name of .*\.example\.com matches
          // cdn.example.com but not example.com.
          if (pattern.matcher(lookupDomain).matches())
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  public void setDomains(DataWhitelistDescribedItem domains[])
  {
    this.domains = domains;
    // Keeps lookups in step with the new array without waiting for validate.
    initializePatterns();
  }

  public void validate() throws IllegalArgumentException
  {
    super.validate();

    if (domains != null)
    {
      for (DataWhitelistDescribedItem domain : domains)
      {
        domain.validate();
      }
    }

    // initialize all patterns
    initializePatterns();
  }
}

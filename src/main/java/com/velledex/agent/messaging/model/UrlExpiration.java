/*
 * Mutable value holder that pairs a URL pattern with an expiration mode, period and time, set
 * through setters and compared by value. equals and hashCode both cover all four fields in the
 * same way. Each null field counts as equal only to null and hashes to 0, so two instances with
 * the same settings match in hash-based collections.
 */
package com.velledex.agent.messaging.model;

import app.util.FormatHelper;

import java.io.Serializable;

/**
 * This class is used to contain URL patterns and their associated
 * expiration settings.
 */
public class UrlExpiration implements Serializable {

  private static final long serialVersionUID = 1L;
  private String urlPattern;
  private ExpirationMode expirationMode;
  private ExpirationPeriod expirationPeriod;
  /**
   * Boxed so it can be left unset; equals and hashCode both treat null as a legitimate value.
   */
  private Long expirationTime;

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final UrlExpiration other = (UrlExpiration) obj;
    // Mode and period are compared by reference with !=, so they match only when both sides hold
    // the same instance or both are null.
    if (expirationMode != other.expirationMode) {
      return false;
    }
    if (expirationPeriod != other.expirationPeriod) {
      return false;
    }
    if (expirationTime == null) {
      if (other.expirationTime != null) {
        return false;
      }
    } else if (!expirationTime.equals(other.expirationTime)) {
      return false;
    }
    if (urlPattern == null) {
      if (other.urlPattern != null) {
        return false;
      }
    } else if (!urlPattern.equals(other.urlPattern)) {
      return false;
    }
    return true;
  }

  public ExpirationMode getExpirationMode() {
    return expirationMode;
  }

  public ExpirationPeriod getExpirationPeriod() {
    return expirationPeriod;
  }

  public Long getExpirationTime() {
    return expirationTime;
  }

  public String getUrlPattern() {
    return urlPattern;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each step multiplies the running total by 31 before adding the next field's hash, so field
    // order matters. Every field here is mutable, so changing one through a setter changes the
    // hash of an instance already stored in a HashSet or used as a HashMap key, where it may no
    // longer be found.
    result =
        prime * result + ((expirationMode == null) ? 0 : expirationMode.hashCode());
    result =
        prime * result + ((expirationPeriod == null) ? 0 : expirationPeriod
            .hashCode());
    result =
        prime * result + ((expirationTime == null) ? 0 : expirationTime.hashCode());
    result = prime * result + ((urlPattern == null) ? 0 : urlPattern.hashCode());
    return result;
  }

  public void setExpirationMode(ExpirationMode expirationMode) {
    this.expirationMode = expirationMode;
  }

  public void setExpirationPeriod(ExpirationPeriod expirationPeriod) {
    this.expirationPeriod = expirationPeriod;
  }

  public void setExpirationTime(Long expirationTime) {
    this.expirationTime = expirationTime;
  }

  public void setUrlPattern(String urlPattern) {
    this.urlPattern = urlPattern;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = FormatHelper.startBuilder("UrlExpiration[urlPattern=");
    sb.append(urlPattern);
    sb.append(", expirationMode=").append(expirationMode);
    sb.append(", expirationPeriod=").append(expirationPeriod);
    sb.append(", expirationTime=").append(expirationTime);
    sb.append("]");
    return sb.toString();
  }

}

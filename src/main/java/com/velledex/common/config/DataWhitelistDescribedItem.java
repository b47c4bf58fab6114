/*
 * A name and description pair used as one whitelist entry; equals and hashCode both cover the two
 * fields, so equal items give equal hashes.
 */
package com.velledex.common.config;

import app.util.EqualsBuilder;
import app.util.HashBuilder;

public class DataWhitelistDescribedItem implements MoboConfigBase
{
  /**
   * The domain whitelist compiles this as a regular expression and matches hosts against it, while
   * the app whitelist returns it unchanged from getApps.
   */
  private String name;
  private String description;
  
  public DataWhitelistDescribedItem()
  {
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DataWhitelistDescribedItem))
      return false;

    if (o == this)
      return true;

    DataWhitelistDescribedItem a = (DataWhitelistDescribedItem) o;
    EqualsBuilder builder = new EqualsBuilder();

    builder.appendObject(name, a.name);
    builder.appendObject(description, a.description);

    return builder.isEqual;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public int hashCode()
  {
    HashBuilder builder = new HashBuilder(17, 31);
    builder.appendObject(name);
    builder.appendObject(description);
    return builder.total;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // Only null is rejected here; an empty name or description passes.
    if (name == null) {
      throw new IllegalArgumentException("Name must be specified");
    }
    if (description == null) {
      throw new IllegalArgumentException("Description must be specified");
    }
  }

}

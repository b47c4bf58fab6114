package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.TextUtils2;
import app.cache.error.WrappedException;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Routes connections to the data compression proxy by connection type, and installs a fixed
 * interstitial prompt for retried non-secure requests.
 */
public class DataCompressionProxyForwardingAlternateConfig extends
  DataCompressionProxyForwardingConfig
{
  private static final long                   serialVersionUID = -714036687780465469L;
  private ConfigurationConnectionType         configurationConnectionTypes[];

  public static class ConfigurationConnectionType implements MoboConfigBase
  {
    private static final long serialVersionUID                = -590554042676608268L;

    public String             connectionTypeName;
    /* if this is specified as false then all connections supplied by the
     * connectionType are forwarded through the DCP */
    public boolean            nonSecureOnly                   = true;
    /* list of security types that are to be treated as non-secure */
    private String            securityTypesConsideredNonSecure[];

    public ConfigurationConnectionType()
    {
    }

    public String getConnectionTypeName()
    {
      return connectionTypeName;
    }

    public String[] getSecurityTypesConsideredNonSecure()
    {
      return securityTypesConsideredNonSecure;
    }

    /**
     * A null type is compared as the empty string, so it matches only a configured empty entry. A
     * null flag throws here, before the list is checked.
     */
    public boolean isConsideredNonSecure(String type, String flag)
    {
      /* a flag of "0" is never considered non-secure */
      if (flag.equals("0"))
        return false;

      /* if no security types are specified then this can never return true */
      if (securityTypesConsideredNonSecure != null)
      {
        // This charset is read but never used in the comparison below.
        Charset charset = TextUtils2.UTF8;
        String checkType = type;

        if (checkType == null)
          checkType = "";

        for (String t : securityTypesConsideredNonSecure)
        {
          if (t.equalsIgnoreCase(checkType))
            return true;
        }
      }

      return false;
    }

    /**
     * Only a secured connection consults the security type list, so a type-only entry (null list,
     * nonSecureOnly true) matches unsecured connections alone.
     */
    public boolean isMatch(ConnectionType connectionType, boolean isSecure,
      String securityType, String flag)
    {
      /* a null connection type cannot be matched */
      if (connectionType == null)
        return false;

      /* if the connection type names are not the same return false */
      if (!connectionTypeName.equalsIgnoreCase(connectionType.name()))
        return false;

      /* connection type matches - if nonSecureOnly is false then every
       * connection of this type matches */
      if (!nonSecureOnly)
        return true;

      /* an unsecured connection always matches, a secured one only if its
       * security type is considered non-secure */
      return (!isSecure || isConsideredNonSecure(securityType, flag));
    }

    public boolean isNonSecureOnly()
    {
      return nonSecureOnly;
    }

    public void setConnectionTypeName(String s)
    {
      connectionTypeName = s;
    }

    public void setNonSecureOnly(boolean b)
    {
      nonSecureOnly = b;
    }

    public void setSecurityTypesConsideredNonSecure(String s[])
    {
      securityTypesConsideredNonSecure = s;
    }

    /**
     * Names are compared to ConnectionType without case, the same way isMatch compares them, so
     * "wifi" passes as WIFI.
     */
    public void validate() throws IllegalArgumentException
    {
      if (connectionTypeName == null || connectionTypeName.isEmpty())
        throw new IllegalArgumentException("Invalid connectionTypeName");

      boolean found = false;
      for (ConnectionType connectionType : ConnectionType.values())
      {
        if (connectionType.name().equalsIgnoreCase(connectionTypeName))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        throw new IllegalArgumentException("Invalid connectionTypeName: " + connectionTypeName);
      }
    }

    public ConfigurationConnectionType(String connectionTypeName,
      boolean nonSecureOnly,
      String securityTypesConsideredNonSecure[])
    {
      this.connectionTypeName = connectionTypeName;
      this.nonSecureOnly = nonSecureOnly;
      this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
    }
  }

  /**
   * Copy constructor. The array is copied shallowly, so both configs share the same
   * ConfigurationConnectionType objects.
   */
  public DataCompressionProxyForwardingAlternateConfig(DataCompressionProxyForwardingAlternateConfig config)
  {
    super(config);

    try
    {
      /* test for any configured connection types defined */
      int length = config.getConfigurationConnectionTypes().length;
      ConfigurationConnectionType list[] = new ConfigurationConnectionType[length];
      configurationConnectionTypes = list;

      System.arraycopy(config.configurationConnectionTypes, 0, list, 0, length);
    }
    catch (WrappedException we)
    {
      /* the source config has no connection types to copy */
    }

    // Rebuilds the prompt rather than copying it, so any retry prompt set on the source is
    // replaced by the fixed one.
    setInterstitialPrompt();
  }

  /**
   * Throws instead of returning null or empty, so callers must catch WrappedException. The copy
   * constructor relies on this to skip copying.
   */
  public ConfigurationConnectionType[] getConfigurationConnectionTypes()
    throws WrappedException
  {
    if (configurationConnectionTypes == null ||
      configurationConnectionTypes.length == 0)
      throw new WrappedException("No configurationConnectionTypes");

    return configurationConnectionTypes;
  }

  /**
   * True when any configured entry matches. A null array never matches.
   */
  public boolean isMatch(ConnectionType connectionType, boolean isSecure,
    String securityType, String flag)
  {
    if (configurationConnectionTypes != null)
    {
      /* iterate through each connection type and check if the connection type
       * matches or not */
      for (ConfigurationConnectionType cct : configurationConnectionTypes)
      {
        if (cct.isMatch(connectionType, isSecure, securityType, flag))
          return true;
      }
    }

    return false;
  }

  public void setConfigurationConnectionTypes(ConfigurationConnectionType[] s)
  {
    configurationConnectionTypes = s;
  }

  /**
   * Replaces nonSecureRetryRequests with one prompt that matches only requests whose headers carry
   * an Android browser user-agent (mozilla/5.0 plus applewebkit) and an Accept of text/html.
   */
  public void setInterstitialPrompt()
  {
    NonSecureDCPRetryPromptConfig promptConfig = new NonSecureDCPRetryPromptConfig();
    RequestMatcherConfig matcherConfig = new RequestMatcherConfig();
    // (?s) lets .* cross lines, and [^\r]* keeps each lookahead within one header line, so every
    // user-agent token must sit on the same line as "user-agent:".
    matcherConfig.setHeaders("(?si)(?=.*user-agent:[^\r]*(?=[^\r]*android)(?=[^\r]*mozilla/5.0)(?=[^\r]*applewebkit).*\r.*)(?=.*accept:[^\r]*text/html).*");

    promptConfig.setRetryableRequests(new RequestMatcherConfig[]
    {
      matcherConfig
    });

    NonSecureDCPRetryPromptHtmlConfig htmlConfig = new NonSecureDCPRetryPromptHtmlConfig();
    htmlConfig.setStatus(200);
    // The %%BYPASS_COOKIE%% placeholder is left as is here. The page sets it as a cookie and
    // reloads the same URL. The page's address is shown as text, never written in as markup.
    htmlConfig.setBody(" <html> <head> <script> function proceedAnyway() { document.cookie=\"%%BYPASS_COOKIE%%\"; window.location.href=document.location.href; } </script> <noscript> <style type='text/css'> .scripton {display:none;} </style> </noscript> <style type=\"text/css\"> .myButton { -moz-box-shadow:inset 0px 34px 0px -15px #ffffff; -webkit-box-shadow:inset 0px 34px 0px -15px #ffffff; box-shadow:inset 0px 34px 0px -15px #ffffff; background-color:#ffffff; border:1px solid #000000; display:inline-block; cursor:pointer; color:#000000; font-family:Arial; font-size:15px; font-weight:bold; padding:9px 23px; text-decoration:none; text-shadow:0px -1px 0px #ffffff; } .myButton:hover { background-color:#ffffff; } .myButton:active { position:relative; top:1px; } </style> </head> <body> <img style='padding:30px;' src=\"http://internal-handler.assets.example/assets/wifi_security_icon.png\" /> <div class='scripton' style='padding:30px;width:80%;max-width:600px;font-color:#333;font-family:Segoe UI, Tahoma, sans-serif;font-size:large;'><h2>Secure Wi-Fi is unable to secure this web site</h2>The web site, <b id='site'></b><script>document.getElementById('site').textContent=document.location.href;</script> does not allow Secure Wi-Fi to establish a private connection on the public Wi-Fi network.<br/><br/><br/> <div id='buttons'><input action=\"action\" type=\"button\" class=\"myButton\" value=\"Go Back\" onclick=\"history.go(-1);\" />&nbsp;<input action=\"action\" type=\"button\" value=\"Proceed\" class=\"myButton\" onclick=\"javascript:proceedAnyway();\" /></div> </div> <noscript> <div class='scriptoff'><i><b>Javascript is disabled</b></i><br/>To continue browsing this website, javascript must be enabled.</div> </noscript> </body> </html>");
    // The header block ends with a blank line (CRLF CRLF), which closes the HTTP header section
    // before the body.
    htmlConfig.setHeaders("Cache-control: no-cache\r\nContent-type: text/html\r\nConnection: close\r\n\r\n");
    promptConfig.setPromptHtml(htmlConfig);

    nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[]
    {
      promptConfig
    };
  }

  public void validate() throws IllegalArgumentException
  {
    super.validate();

    if (configurationConnectionTypes != null)
    {
      for (ConfigurationConnectionType cct : configurationConnectionTypes)
      {
        cct.validate();
      }
    }
  }

  /**
   * Defaults: proxy on port 443 over SSL, with WIFI as the only forwarded type. With a null
   * security type list, only unsecured WIFI matches.
   */
  public DataCompressionProxyForwardingAlternateConfig()
  {
    setProxyPort(443);
    setUseSSL(true);

    /* configure WIFI to be sent via the DCP */
    ArrayList<ConfigurationConnectionType> configurationConnectionTypes = new ArrayList<ConfigurationConnectionType>();
    configurationConnectionTypes.add(new ConfigurationConnectionType(
      ConnectionType.WIFI.name(),
      true,
      null));
    this.configurationConnectionTypes = configurationConnectionTypes.toArray(new ConfigurationConnectionType[0]);

    /* set the interstitial page up */
    setInterstitialPrompt();
  }
}

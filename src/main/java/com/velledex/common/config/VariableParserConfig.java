package com.velledex.common.config;

import app.util.StringUtils;
import app.net.callbacks.HttpRequest;
import app.cache.error.WrappedException;
import app.cache2.CachedBody;
import proxy.model.Endpoint;
import proxy.model.RouteMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds route templates whose names and endpoint fields carry %%name%% placeholders, and the
 * variable definitions that fill them from a request.
 */
public class VariableParserConfig implements MoboConfigBase {
  /** The delimiters. */
  private static final String DELIM = "%%";
  /** The serial version UID. */
  private static final long serialVersionUID = 6271807399273149521L;

  /**
   * Extract string variable values.
   *
   * @param vars the vars
   * @param url the url
   * @param request the request
   * @param flowId the flow ID
   * @return the map
   */
  public static Map<String, String> extractStringVariableValues(
      Iterable<WriteRequestConfig.ParsedRequestValue> vars,
      String url, final HttpRequest request, int flowId) {
    // Variables that fail to parse or yield a non-string value are left out, so a later
    // replaceVars on a template using them throws for an unassigned variable.
    final Map<String, String> map = new HashMap<>();

    for (WriteRequestConfig.ParsedRequestValue v : vars) {
      final String v2 = v.getName();

      try {
        final Object vv = v.parse(url, request, flowId);

        if (vv instanceof String) {
          map.put(v2, (String) vv);
        }

        // A CachedBody result is cleaned up here because nothing keeps a reference to it once this
        // method returns.
        if (vv instanceof CachedBody) {
          ((CachedBody) vv).cleanup();
        }
      } catch (final WrappedException e) {
        // continue
      }
    }

    // Callers get a read-only view; an empty map means no variable could be extracted.
    return Collections.unmodifiableMap(map);
  }

  /**
   * Replace vars.
   *
   * @param url the url
   * @param map the map
   * @return the string
   * @throws WrappedException the wrapped exception
   */
  public static String replaceVars(String url, Map<String, String> map)
      throws WrappedException {
    // A null template is treated as empty, so endpoints with a null address or host come out as
    // empty strings rather than failing.
    if (url == null) {
      url = "";
    }

    for (Map.Entry<String, String> e : map.entrySet()) {
      final String k = e.getKey();
      String v = e.getValue();

      if (v == null) {
        v = "";
      }

      // The key is placed into a regex unquoted, so a name with regex metacharacters may not match
      // its placeholder. The value is quoted so that "$" or "\" in it are inserted literally.
      url = url.replaceAll(DELIM + k + DELIM, Matcher.quoteReplacement(v));
    }

    // After all substitutions, any %%...%% still present means a placeholder had no value.
    // Example: "a%%x%%b" with map {y=1} throws naming "x". With two leftovers, the greedy groups
    // report the text between the last pair.
    final Pattern p = Pattern.compile(".*" + DELIM + "(.*)" + DELIM + ".*");
    final Matcher m = p.matcher(url);

    if (m.matches()) {
      final String g = m.group(1);
      throw new WrappedException("Defined variable not assigned a value: " + g);
    }

    return url;
  }

  /** The broadcast sync. */
  private boolean broadcastSync = true;

  /** The sequences. */
  private RouteMessage[] sequences;

  /** The vars. */
  private WriteRequestConfig.ParsedRequestValue[] vars;

  /**
   * Gets the sequences.
   *
   * @return the sequences
   */
  public RouteMessage[] getSequences() {
    return sequences;
  }

  /**
   * Gets the vars.
   *
   * @return the vars
   */
  public WriteRequestConfig.ParsedRequestValue[] getVars() {
    return vars;
  }

  /**
   * Checks if is broadcast sync.
   *
   * @return true, if is broadcast sync
   */
  public boolean isBroadcastSync() {
    return broadcastSync;
  }

  /**
   * Parses the sequences.
   *
   * @param method the method
   * @param url the url
   * @param version the version
   * @param body the body
   * @param flowId the flow ID
   * @return the list
   * @throws ParseException the parse exception
   */
  public List<RouteMessage> parseSequences(String method, String url,
      String version, byte[] body, int flowId)
          throws ParseException {
    return parseSequences(url,
        new HttpRequest(method, url, version, body), flowId);
  }

  /**
   * Sets the broadcast sync.
   *
   * @param broadcastSync the new broadcast sync
   */
  public void setBroadcastSync(boolean broadcastSync) {
    this.broadcastSync = broadcastSync;
  }

  /**
   * Sets the sequences.
   *
   * @param sequences the new sequences
   */
  public void setSequences(RouteMessage[] sequences) {
    this.sequences = sequences;
  }

  /**
   * Sets the vars.
   *
   * @param vars the new vars
   */
  public void setVars(final WriteRequestConfig.ParsedRequestValue[] vars) {
    // Stores a copy of the array so later changes to the caller's array do not alter this config.
    // A null argument throws.
    this.vars = vars.clone();
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (vars != null) {
      for (WriteRequestConfig.ParsedRequestValue var : vars) {
        var.validate();
      }
    }
  }

  /**
   * Parses the sequences.
   *
   * @param url the url
   * @param request the request
   * @param flowId the flow ID
   * @return the list
   * @throws ParseException the parse exception
   */
  public List<RouteMessage> parseSequences(
      final String url, final HttpRequest request, int flowId)
          throws ParseException {
    // A missing vars or sequences array yields an empty list, not an error.
    if (vars == null || sequences == null) {
      return new ArrayList<>(0);
    }

    final List<RouteMessage> seqList = new ArrayList<>(vars.length);
    final Map<String, String> map = extractStringVariableValues(
        Arrays.asList(vars), url, request, flowId);

    // With no extracted values, no sequence is built, even those without placeholders.
    if (map.size() < 1) {
      System.err.println("No variable definitions extractable from request.");
      return new ArrayList<>(0);
    }

    // Each sequence is handled on its own: a blank name or an unresolved name skips only that
    // sequence.
    for (RouteMessage s : sequences) {
      String str = s.name;

      if (str == null) {
        str = "";
      }

      str = str.trim();

      if (StringUtils.isEmpty(str)) {
        System.err.println("A sequence was specified with no startUrl.");
        continue;
      }

      try {
        str = replaceVars(str, map);
      } catch (final WrappedException e) {
        System.err.println("startUrl variable template not completely "
            + "substituted: " + str);
        continue;
      }

      // Any delimiter left means an unresolved variable
      int i = str.indexOf(DELIM);

      // Any remaining "%%" left after replaceVars aborts the whole parse, with the offset of the
      // first occurrence.
      if (i != -1) {
        throw new ParseException(str, i);
      }

      Endpoint[] actions = s.actions;

      if (actions == null) {
        actions = new Endpoint[0];
      }

      final List<Endpoint> actionList = new ArrayList<>(actions.length);

      // An endpoint whose address or host cannot be fully substituted is dropped while its
      // sequence is kept. Aliases are shared with the template, not copied.
      for (Endpoint a : actions) {
        try {
          final Endpoint ca = new Endpoint();
          ca.address = replaceVars(a.address, map);
          ca.host = replaceVars(a.host, map);
          ca.aliases = a.aliases;
          actionList.add(ca);
        } catch (final WrappedException o) {
          System.err.println("Crawl action template not completely "
              + "substituted: " + o.getMessage());
        }
      }

      // The template's actions are passed in and then replaced at once by the substituted list.
      RouteMessage seq = new RouteMessage(str,
          s.data, s.type, s.actions);
      seq.actions = actionList.toArray(new Endpoint[0]);
      seqList.add(seq);
    }

    return seqList;
  }
}

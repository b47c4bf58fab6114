/*
 * Configures a domain test from exactly one of three string fields: a regex, a suffix or an exact
 * domain. The first matches call, and every validate call, turns the set field into a
 * ConfigMatcher and stores it. validate then checks the built matcher. Regex and suffix matching
 * are case-sensitive, the regex must cover the whole domain, and exact matching ignores case.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Domain matcher configuration to be used anywhere a domain matching is done. */
public class DomainMatcherConfig implements MoboConfigBase {

  public interface ConfigMatcher {
    boolean matches(String s);
    void validate() throws IllegalArgumentException;
  }

  /** Simple string matcher. */
  public class ExactMatcher implements ConfigMatcher {
    private String domain;

    public ExactMatcher(String domain) {
      this.domain = domain;
    }

    @Override
    public boolean matches(String s) {
      // Null input never matches.
      return (s != null && s.equalsIgnoreCase(domain));
    }

    @Override
    public void validate() throws IllegalArgumentException {
      if (domain == null || domain.length() == 0) {
        throw new IllegalArgumentException("Exact domain is empty");
      }
    }
  }

  private String exact;

  private ConfigMatcher matcher;

  /** Regex matcher. */
  public class RegexMatcher implements ConfigMatcher {
    private String originalRegex; // for error messages
    private Pattern pattern;

    public RegexMatcher(String regex) {
      // A null regex leaves the pattern unset; validate reports it.
      if (regex != null) {
        originalRegex = regex;
        try {
          // An invalid pattern leaves pattern null, so matches returns false and validate throws
          // with the original text.
          pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
          // Do nothing here, proper error message will be reported in validate method.
        }
      }
    }

    @Override
    public boolean matches(String s) {
      return (pattern != null && pattern.matcher(s).matches());
    }

    @Override
    public void validate() throws IllegalArgumentException {
      if (pattern == null) {
        throw new IllegalArgumentException("Bad regex: " + (originalRegex == null ? "null" : originalRegex));
      }
    }
  }

  private String regex;
  private String suffix;

  public DomainMatcherConfig() {}

  public DomainMatcherConfig(String mangledDomain) {
    // The single argument fills the regex field.
    regex = mangledDomain;
  }

  private void createMatcher() {
    // Exactly one of regex, suffix and exact must be set.
    boolean regexPresent = (regex != null) ? true : false;
    boolean suffixPresent = (suffix != null) ? true : false;
    boolean exactPresent = (exact != null) ? true : false;

    int presentFieldsCount = 0;

    // Each set field adds one to the count. With regex and suffix both set the count is 2; with
    // none set it is 0; either case throws.
    if (regexPresent) {
      matcher = new RegexMatcher(regex);
      presentFieldsCount++;
    }

    if (suffixPresent) {
      matcher = new SuffixMatcher(this.suffix);
      presentFieldsCount++;
    }

    if (exactPresent) {
      matcher = new ExactMatcher(exact);
      presentFieldsCount++;
    }

    if (presentFieldsCount != 1) {
      throw new IllegalArgumentException("More than one or none matcher field is present. Possible fields: [regex, suffix, equals]");
    }
  }

  public String getExact() {
    return exact;
  }

  public String getRegex() {
    return regex;
  }

  public String getSuffix() {
    return suffix;
  }

  public boolean matches(String domain) {
    // Built lazily and cached. The setters do not clear it, so a change to regex, suffix or exact
    // after the first call is not seen here.
    if (matcher == null) {
      createMatcher();
    }
    return this.matcher.matches(domain);
  }

  public void setExact(String domain) {
    this.exact = domain;
  }

  public void setRegex(String regex) {
    this.regex = regex;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Always rebuilds, so validate uses the current fields and replaces any cached matcher.
    createMatcher();
    matcher.validate();
  }

  /** Simple suffix matcher. */
  public class SuffixMatcher implements ConfigMatcher {
    private String suffix;

    public SuffixMatcher(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public boolean matches(String s) {
      // Plain endsWith, so the suffix "example.com" also matches "badexample.com".
      return this.suffix != null && s.endsWith(this.suffix);
    }

    @Override
    public void validate() throws IllegalArgumentException {
      if (suffix == null || suffix.length() == 0) {
        throw new IllegalArgumentException("Suffix is empty");
      }
    }
  }
}

/*
 * Decides whether a string passes a set of exclude and include regular expressions. The raw
 * expression arrays are set through the setters and compiled into Pattern arrays lazily, on the
 * first isItemIncluded call that finds the cache empty, and the compiled patterns are reused from
 * then on. A malformed expression therefore throws PatternSyntaxException on that first check
 * rather than when it is set.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;

/**
 * Configuration for including or excluding items by regular expression.
 */
public class SearchConfig implements MoboConfigBase {
    private static final long serialVersionUID = 7265007065615698343L;
    
    /**
     * Raw expressions as set; each paired Pattern array stays null until first use, and stays null
     * for good when its string array is null.
     */
    private String[] filterExcludes;
    private Pattern[] filterExcludePatterns;
    private String[] filterIncludes;
    private Pattern[] filterIncludePatterns;
    
    /**
     * Compiles every exclude expression in one pass; the ignoreCaseHint of that first call is
     * fixed into the patterns, so later calls with a different hint reuse them unchanged.
     */
    private Pattern[] getFilterExcludePatterns(boolean ignoreCaseHint){
        if (filterExcludePatterns == null && filterExcludes != null) {
            filterExcludePatterns = new Pattern[filterExcludes.length];
            for (int i = 0; i < filterExcludes.length; i++) {
                filterExcludePatterns[i] = ignoreCaseHint
                        ? Pattern.compile(filterExcludes[i],Pattern.CASE_INSENSITIVE)
                        : Pattern.compile(filterExcludes[i]);
            }
        }
        return filterExcludePatterns;
    }
    
    /**
     * Same compile-once behavior as the exclude side; a null include array makes this return null,
     * which isItemIncluded reads as no include filter.
     */
    private Pattern[] getFilterIncludePatterns(boolean ignoreCaseHint) {
        if (filterIncludePatterns == null && filterIncludes != null) {
            filterIncludePatterns = new Pattern[filterIncludes.length];
            for (int i = 0; i < filterIncludes.length; i++) {
                filterIncludePatterns[i] =
                        ignoreCaseHint ? Pattern.compile(filterIncludes[i], Pattern.CASE_INSENSITIVE)
                                : Pattern.compile(filterIncludes[i]);
            }
        }
        return filterIncludePatterns;
    }
    
    public String[] getFilterExcludes() {
        return filterExcludes;
    }

    public String[] getFilterIncludes() {
        return filterIncludes;
    }
    
    /**
     * Excludes are tested first and win, and Matcher.matches needs the whole item to match. With
     * excludes {"guest.*"} and includes {"corp.*"}: "guest1" is false, "corpA" is true, "home" is
     * false; with no includes, "home" is true. An empty include array counts as present, so it
     * rejects every item that is not excluded.
     */
    public boolean isItemIncluded(String item, boolean ignoreCaseHint) {
        Pattern[] excludePatterns = getFilterExcludePatterns(ignoreCaseHint);
        if (excludePatterns != null){
            for (Pattern pattern: excludePatterns){
                if (pattern.matcher(item).matches()){
                    // item matches exclude pattern. Exclude!
                    return false;
                }    
            }
        }

        Pattern[] includePatterns = getFilterIncludePatterns(ignoreCaseHint);
        if (includePatterns != null){
            for (Pattern pattern: includePatterns){
                if (pattern.matcher(item).matches()){
                    // item matches include pattern. Include!
                    return true;
                }    
            }
            // item matched no inclusion pattern. Exclude!
            return false;
        }
        // there were no include filters. This item shall be included!
        return true;
    }
    
    public void setFilterExcludes(String[] filterExcludes) {
        this.filterExcludes = filterExcludes;
    }
    
    public void setFilterIncludes(String[] filterIncludes) {
        this.filterIncludes = filterIncludes;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}

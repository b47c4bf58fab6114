/*
 * Matches a path against the regular expression in subPath, compiling it on first use and caching
 * the result in subPathPattern.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SubPathConfigAbstract
implements MoboConfigBase {
    private static final long serialVersionUID = -1463682072646993042L;
    public String subPath;
    public Pattern subPathPattern;

    public String getSubPath() {
        return this.subPath;
    }

    /**
     * A null subPath matches every path. The case-insensitive flag (2 is Pattern.CASE_INSENSITIVE)
     * comes from the call that compiles the pattern, and later pathIsLowerCase values have no
     * effect. matches() needs the whole path to match. A bad regex is logged and returns false,
     * and the pattern stays null, so compiling is tried again on the next call.
     */
    public boolean isMatch(String path, boolean pathIsLowerCase) {
        if (this.subPath == null) {
            return true;
        }
        synchronized (this.subPath) {
            if (this.subPathPattern == null) {
                try {
                    this.subPathPattern = pathIsLowerCase ? Pattern.compile(this.subPath, 2) : Pattern.compile(this.subPath);
                }
                catch (PatternSyntaxException ex) {
                    System.err.println("Invalid eventable path, skipping it: subpath=" + this.subPath + " : " + ex.getMessage());
                    return false;
                }
            }
        }
        try {
            if (this.subPathPattern == null || path == null) {
                return false;
            }
            return this.subPathPattern.matcher(path).matches();
        }
        catch (Exception e) {
            return false;
        }
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    @Override
    public void validate() {
    }
}

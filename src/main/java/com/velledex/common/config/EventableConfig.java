/*
 * Describes one configured page interaction: how to find the target elements (a selector string or
 * an XPath, exactly one of them), which events to fire on them, and options for weighting,
 * waiting, restoring and comparing. The nested CompareTypes enum maps compare names to internal
 * prefixed keys. validate() checks the raw fields and derives the transient helpers, a compiled
 * text regex and a parsed compare list, from them. Getters for optional settings with no default
 * throw WrappedException while unset. getEventablesHelper filters an array of configs by the
 * inherited sub-path match against an href.
 */
package com.velledex.common.config;

import app.cache.error.WrappedException;
import app.util.FormatHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class EventableConfig extends SubPathConfigAbstract {
    /**
     * Each constant stores an internal name built from the prefix and its lowercased constant
     * name, so XPATH becomes "_Mobo_xpath". It also carries a flag saying whether it joins the
     * default compare list.
     */
    public static enum CompareTypes {
        INFO(true),
        BROWSERURL(true),
        DOCURL(false),
        XPATH(true),
        TAG(true),
        FRAME(true);

        /**
         * This is a compile-time constant, which is why the enum constructor may read it; an enum
         * constructor cannot refer to other static fields of its own enum.
         */
        private static final String INTERNAL_PREFIX = "_Mobo_";
        private static final List<String> DEFAULT_COMPARES;

        private final String name;
        private final boolean isDefault;

        static {
            // Runs after every constant has been built. It collects the internal names of the
            // flagged types in declaration order: five entries, with DOCURL left out.
            DEFAULT_COMPARES = new LinkedList<String>();

            for (final CompareTypes type : CompareTypes.values()) {
                if (type.isDefault) {
                    DEFAULT_COMPARES.add(type.toString());
                }
            }
        }

        private CompareTypes(final boolean isDefault) {
            this.name = FormatHelper.startBuilder(CompareTypes.INTERNAL_PREFIX).append(this.name().toLowerCase()).toString();
            this.isDefault = isDefault;
        }

        /**
         * A name is valid when lookup finds a type for it; the WrappedException from a failed
         * lookup is turned into false.
         */
        public static boolean isValid(final String test) {
            try {
                lookup(test);
                return true;
            }
            catch (final WrappedException e) {
                return false;
            }
        }

        /**
         * Known names are replaced by their internal key and unknown ones are kept as given, so
         * {"Tag", "href"} gives ["_Mobo_tag", "href"].
         */
        public static List<String> parse(final String[] inputs) {
            final List<String> result = new LinkedList<String>();
            for (final String item : inputs) {
                try {
                    final CompareTypes type = lookup(item);
                    result.add(type.toString());
                }
                catch (final WrappedException e) {
                    result.add(item);
                }
            }

            return result;
        }

        /**
         * Returns the first type in declaration order whose name matches, or throws
         * WrappedException. A null input throws NullPointerException at toLowerCase.
         */
        public static CompareTypes lookup(final String input) throws WrappedException {
            final String toTest = input.toLowerCase();
            for (final CompareTypes type : CompareTypes.values()) {
                if (type.isMatch(toTest)) {
                    return type;
                }
            }

            throw new WrappedException("No match");
        }

        // Compares the input against this type's name without the internal prefix
        public boolean isMatch(final String input) {
            // Only input.length() characters after the six-character prefix are compared, ignoring
            // case. A leading part such as "xp" therefore matches XPATH, and input longer than the
            // suffix never matches.
            return this.name.regionMatches(true, INTERNAL_PREFIX.length(), input, 0, input.length());
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    private static final long serialVersionUID = 7519599388811788329L;

    /**
     * A null array gives an immutable empty list. Otherwise the configs whose inherited isMatch
     * accepts href are returned in array order.
     */
    public static List<EventableConfig> getEventablesHelper(
            final EventableConfig[] source, final String href,
            final boolean reportFailure) {
        if (source == null) {
            return Collections.emptyList();
        }

        final List<EventableConfig> result = new LinkedList<EventableConfig>();
        for (final SubPathConfigAbstract item : source) {
            if (item.isMatch(href, reportFailure)) {
                result.add((EventableConfig) item);
            }
        }

        return result;
    }

    public static final List<String> DEFAULT_COMPARES;

    static {
        // Copies the enum's five default keys and adds the three plain attribute names, giving an
        // unmodifiable list of eight entries.
        final List<String> temp = new LinkedList<String>(
                CompareTypes.DEFAULT_COMPARES);
        temp.addAll(Arrays.asList("class", "id", "onclick"));

        DEFAULT_COMPARES = Collections.unmodifiableList(temp);
    }

    private String[] events = new String[0];
    private String selector;
    private String xpath;
    /**
     * Transient derived values are not serialized. The XPath is compiled on demand, and the regex
     * and compare list are rebuilt by validate().
     */
    private transient XPathExpression xpathParsed;

    /**
     * Must not be negative; both setWeight and validate enforce this.
     */
    private int weight = 1;
    private boolean waitQuiesced = false;
    private boolean waitBrowserReady = true;
    private boolean infoUnique = true;
    private boolean fireOnRestore = true;
    private boolean ignoreAfterFire = false;
    /**
     * Null means unset, and getIsNav throws in that case.
     */
    private Boolean isNav;

    private boolean async = false;
    private String textMatch = null;
    private transient Pattern textMatcher;

    private String[] compare = null;
    private transient List<String> compareParsed = null;
    /**
     * Null means unset, and getDepthCount throws in that case.
     */
    private Integer depthCount;
    /**
     * Integer.MIN_VALUE marks an unset timeout, and getTimeout throws while it holds. That value
     * therefore cannot be stored as a real timeout.
     */
    private int timeout = Integer.MIN_VALUE;
    private String name;
    private String frame;

    private boolean ignoreBeforeNav = false;

    private boolean isRestartOnError = false;

    private boolean isCompareByAttrs = true;

    private boolean restoreToBrowserUrl = false;
    private String restoreMode;
    private String excludeSubselector;

    private boolean domChanged = false;

    private boolean forceReloadAfterFire = false;
    
    @SuppressWarnings("unused")
    private void readObject(final ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Restores only the non-transient fields. textMatcher and compareParsed stay null until
        // validate() runs again.
        in.defaultReadObject();
    }

    /**
     * Leaves every field at its default and does not validate, so the caller must call validate()
     * once the fields are set.
     */
    public EventableConfig() {
    }

    public EventableConfig(final String path, final String selector,
            final String[] events,
            final String textMatch, final String[] compare,
            final Integer depth, final Integer timeout, final Integer weight, final Boolean async,
            final Boolean waitQuiesced, final Boolean waitForReady,
            final Boolean fireOnRestore, final Boolean infoUnique, final Boolean ignoreAfterFire) {
        if (path == null) {
            // A null path is replaced by ".*".
            this.setSubPath(".*");
        }
        else {
            this.setSubPath(path);
        }
        // Each argument that is null keeps the field's declared default.
        if (selector != null) {
            this.selector = selector;
        }
        if (events != null) {
            this.events = events;
        }
        if (textMatch != null) {
            this.textMatch = textMatch;
        }
        if (compare != null) {
            this.compare = compare;
        }
        if (depth != null) {
            this.depthCount = depth;
        }
        if (timeout != null) {
            this.timeout = timeout;
        }
        if (weight != null) {
            this.weight = weight;
        }
        if (async != null) {
            this.async = async;
        }
        if (waitForReady != null) {
            this.waitBrowserReady = waitForReady;
        }
        if (waitQuiesced != null) {
            this.waitQuiesced = waitQuiesced;
        }
        if (fireOnRestore != null) {
            this.fireOnRestore = fireOnRestore;
        }
        if (infoUnique != null) {
            this.infoUnique = infoUnique;
        }
        if (ignoreAfterFire != null) {
            this.ignoreAfterFire = ignoreAfterFire;
        }
        // The constructor never sets xpath, so a null selector makes this throw
        // IllegalArgumentException.
        this.validate();
    }

    public String[] getCompare() {
        return this.compare;
    }

    /**
     * Null until validate() has run with a non-null compare array. A later setCompare has no
     * effect here until validate() runs again.
     */
    public synchronized List<String> getCompareParsed() {
        return this.compareParsed;
    }

    public int getDepthCount() throws WrappedException {
        if (this.depthCount == null) {
            throw new WrappedException("Depth count unset");
        }
        return this.depthCount;
    }

    public String[] getEvents() {
        return this.events;
    }

    public String getExcludeSubselector() {
        return this.excludeSubselector;
    }

    public String getFrame() {
        return this.frame;
    }

    public boolean getIsNav() throws WrappedException {
        if (this.isNav == null) {
            throw new WrappedException();
        }
        return this.isNav.booleanValue();
    }

    public String getName() throws WrappedException {
        if (this.name == null) {
            throw new WrappedException("No name is specified");
        }
        return this.name;
    }

    public String getRestoreMode() throws WrappedException {
        if (this.restoreMode == null) {
            throw new WrappedException("Restore mode not set");
        }
        return this.restoreMode;
    }

    /**
     * Tries the selector first, then the XPath, and returns "" when neither is set.
     */
    public String getSearcher() {
        try {
            return this.getSelector();
        }
        catch (final WrappedException e) {
            try {
                return this.getXpath();
            }
            catch (final WrappedException e2) {
                return "";
            }
        }
    }

    public String getSelector() throws WrappedException {
        if (this.selector == null) {
            throw new WrappedException("Selector not set");
        }
        return this.selector;
    }

    public String getTextMatch() {
        return this.textMatch;
    }

    /**
     * Holds the pattern compiled by the last validate(). A later setTextMatch has no effect here
     * until validate() runs again.
     */
    public Pattern getTextMatcher() {
        return this.textMatcher;
    }

    public int getTimeout() throws WrappedException {
        if (this.timeout == Integer.MIN_VALUE) {
            throw new WrappedException();
        }
        return this.timeout;
    }

    public int getWeight() {
        return this.weight;
    }

    public String getXpath() throws WrappedException {
        if (this.xpath == null) {
            throw new WrappedException("Xpath not set");
        }
        return this.xpath;
    }

    /**
     * Compiles the XPath once with a new XPathFactory and caches it under this object's lock. A
     * malformed XPath throws XPathExpressionException; no XPath throws WrappedException.
     */
    public synchronized XPathExpression getXpathParsed()
            throws XPathExpressionException, WrappedException {
        if ((this.xpathParsed == null) && (this.xpath != null)) {
            this.xpathParsed = XPathFactory.newInstance().newXPath()
                    .compile(this.xpath);
        }

        if (this.xpathParsed == null) {
            throw new WrappedException("No xpath set");
        }
        return this.xpathParsed;
    }

    public boolean isAsync() {
        return this.async;
    }

    public boolean isCompareByAttrs() {
        return this.isCompareByAttrs;
    }

    public boolean isDomChanged() {
        return this.domChanged;
    }

    public boolean isFireOnRestore() {
        return this.fireOnRestore;
    }

    public boolean isForceReloadAfterFire() {
        return this.forceReloadAfterFire;
    }

    public boolean isIgnoreAfterFire() {
        return this.ignoreAfterFire;
    }

    public boolean isIgnoreBeforeNav() {
        return this.ignoreBeforeNav;
    }

    public boolean isInfoUnique() {
        return this.infoUnique;
    }

    public boolean isRestartOnError() {
        return this.isRestartOnError;
    }

    public boolean isRestoreToBrowserUrl() {
        return this.restoreToBrowserUrl;
    }

    public boolean isWaitBrowserReady() {
        return this.waitBrowserReady;
    }

    public void setAsync(final boolean async) {
        this.async = async;
    }

    public void setCompare(final String[] compare) {
        this.compare = compare;
    }

    public void setCompareByAttrs(final boolean isCompareByAttrs) {
        this.isCompareByAttrs = isCompareByAttrs;
    }

    public void setDepthCount(final int depthCount) {
        this.depthCount = depthCount;
    }

    public void setDomChanged(final boolean domChanged) {
        this.domChanged = domChanged;
    }

    public void setEvents(final String[] events) {
        this.events = events;
    }

    public void setExcludeSubselector(final String excludeSubselector) {
        this.excludeSubselector = excludeSubselector;
    }

    public void setFireOnRestore(final boolean fireOnRestore) {
        this.fireOnRestore = fireOnRestore;
    }

    public void setForceReloadAfterFire(final boolean forceReloadAfterFire) {
        this.forceReloadAfterFire = forceReloadAfterFire;
    }

    public void setFrame(final String frame) {
        this.frame = frame;
    }

    public void setIgnoreAfterFire(final boolean ignoreAfterFire) {
        this.ignoreAfterFire = ignoreAfterFire;
    }

    public void setIgnoreBeforeNav(final boolean ignoreBeforeNav) {
        this.ignoreBeforeNav = ignoreBeforeNav;
    }

    public void setInfoUnique(final boolean infoUnique) {
        this.infoUnique = infoUnique;
    }

    public void setIsNav(final boolean isNav) {
        this.isNav = isNav;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setRestartOnError(final boolean isRestartOnError) {
        this.isRestartOnError = isRestartOnError;
    }

    public void setRestoreMode(final String restoreMode) {
        this.restoreMode = restoreMode;
    }

    public void setRestoreToBrowserUrl(final boolean restoreToBrowserUrl) {
        this.restoreToBrowserUrl = restoreToBrowserUrl;
    }

    public void setSelector(final String selector) {
        this.selector = selector;
    }

    public void setTextMatch(final String textMatch) {
        this.textMatch = textMatch;
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public void setWaitBrowserReady(final boolean waitForBrowserReady) {
        this.waitBrowserReady = waitForBrowserReady;
    }

    public void setWaitQuiesced(final boolean waitQuiesced) {
        this.waitQuiesced = waitQuiesced;
    }

    public void setWeight(final int weight) {
        // Zero is accepted; only negative weights are rejected.
        if (weight < 0) {
            throw new IllegalArgumentException("Weight cannot be negative");
        }
        this.weight = weight;
    }

    public void setXpath(final String xpath) {
        this.xpath = xpath;
    }

    @Override
    public String toString() {
        // Builds name(searcher)[events]: a name "login", selector "#btn" and events {"click"} give
        // "login(#btn)[click]". The name part is omitted when unset.
        final StringBuilder result = new StringBuilder();

        if (this.name != null) {
            result.append(this.name);
        }

        result.append('(').append(this.getSearcher()).append(')');
        result.append(Arrays.toString(this.events));

        return result.toString();
    }

    @Override
    public void validate() {
        // The superclass checks run first, before any checks of this class.
        super.validate();

        // Exactly one of selector and xpath must be set; none or both throws.
        if (this.selector == null) {
            if (this.xpath == null) {
                throw new IllegalArgumentException("Selector/Xpath not set");
            }
        }
        else {
            if (this.xpath != null) {
                throw new IllegalArgumentException(
                        "Both selector and Xpath not set");
            }
        }
        // A null array is rejected, but an empty array passes.
        if (this.events == null) {
            throw new IllegalArgumentException("Event(s) not set");
        }
        if (this.weight < 0) {
            throw new IllegalArgumentException("Weight cannot be negative");
        }
        if (this.textMatch != null) {
            // Compiles the regex here so a bad pattern fails at validation, with the
            // PatternSyntaxException kept as the cause. When textMatch is null, any earlier
            // textMatcher is left in place.
            try {
                this.textMatcher = Pattern.compile(this.textMatch);
            }
            catch (final PatternSyntaxException e) {
                throw new IllegalArgumentException(
                        "Invalid regex for textMatch", e);
            }
        }
        if (this.compare != null) {
            // Parsed into internal keys only when compare is set; otherwise any earlier parsed
            // list is kept.
            this.compareParsed = CompareTypes.parse(this.compare);
        }
    }

    /**
     * Accessor for the waitQuiesced flag, which defaults to false.
     */
    public boolean waitQuiesced() {
        return this.waitQuiesced;
    }

}

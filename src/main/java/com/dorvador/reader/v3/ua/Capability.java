/*
 * Holds one user-agent pattern from an INI configuration, in which ? stands for one character and
 * * for any run of characters. The constructor derives a literal prefix and a case-insensitive
 * regex from the id. matches tests a user-agent against those after cheaper prefix and thumbprint
 * checks. parse lazily reads the browser, version, platform and device flags, following the Parent
 * chain for missing keys, so those getters return null until parse runs.
 */
package com.dorvador.reader.v3.ua;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;

public class Capability {

    private INIConfiguration cfg;
    private String id;
    private boolean parsed;
    private Pattern regex;
    // start of id string without wildcard
    // helps eliminating needless regex matching when checking UA
    private String leftMatcher;

    private String browser;
    private String version;
    private String platform;
    private String parent;
    private Boolean isMobile;
    private Boolean isTablet;

    /**
     * Literal fragment that a user-agent must contain before the regex is tried; it is set from
     * outside, and matches needs it for any user-agent that is not an exact id.
     */
    private String thumbprint;

    Capability(INIConfiguration cfg, String id) {
        this.cfg = cfg;
        setId(id);
    }

    /**
     * An exact id match needs no thumbprint. The wildcard path checks the cheap literal prefix and
     * thumbprint, ignoring case as the regex does, before running the regex, and it needs
     * setThumbprint called first, because toLowerCase of null throws NullPointerException.
     */
    public boolean matches(String ua) {
        return ua != null
                && (ua.equals(id)
                || (ua.regionMatches(true, 0, leftMatcher, 0, leftMatcher.length())
                && ua.toLowerCase(Locale.ROOT).contains(thumbprint.toLowerCase(Locale.ROOT)) && regex != null && regex.matcher(ua).matches())
        );
    }

    /**
     * Runs once and later calls return early. A key missing from this section and all its parents
     * stays null, and Boolean.valueOf makes a flag true only for the text true, in any case.
     */
    void parse() {
        if (parsed) return;
        this.browser = value(id, "Browser");
        this.version = value(id, "Version");
        this.platform = value(id, "Platform");
        this.parent = value(id, "Parent");
        String isMobileDeviceValue = value(id, "isMobileDevice");
        this.isMobile = null != isMobileDeviceValue ? Boolean.valueOf(isMobileDeviceValue) : null;
        String isTabletValue = value(id, "isTablet");
        this.isTablet = null != isTabletValue ? Boolean.valueOf(isTabletValue) : null;
        this.parsed = true;
    }

    /**
     * Falls back to the section named by this section's Parent key, recursively, so the nearest
     * ancestor that defines the key wins.
     */
    private String value(String sectionName, String property) {
        SubnodeConfiguration section = cfg.getSection(sectionName);
        String v = section.getString(property);
        if (v != null) return v;
        String parentName = section.getString("Parent");
        if (null != parentName) {
            return value(parentName, property);
        } else {
            return null;
        }
    }

    private String idToRegex(String identifier) {
        if (null == identifier) return null;
        // Example: Mozilla/5.0* becomes (?i)Mozilla/5\Q.\E0.*?, so the dot is literal and the star
        // covers any remaining text under matches().
        return "(?i)" + identifier
                // \Q begins quoting of special chars until \E (every regex metachar but the
                // wildcards), $0 means whole matched group expression
                .replaceAll("[\\\\^$.|+()\\[\\]{}]", "\\\\Q$0\\\\E")
                .replaceAll("\\?", ".")
                .replaceAll("\\*", ".*?");
    }

    private void setId(String id) {
        this.id = id;
        this.leftMatcher = leftMatcher(id);
        this.regex = Pattern.compile(idToRegex(id));
    }

    private String leftMatcher(String id) {
        // This pattern always matches, possibly empty. Mozilla/5.0 (*Linux* yields Mozilla/5.0 (
        // and an id starting with * yields an empty prefix, which regionMatches accepts for any
        // user-agent.
        Pattern matchLeft = Pattern.compile("^[^?*]*");
        Matcher matcher = matchLeft.matcher(id);
        if (matcher.find()) return matcher.group();
        return "";
    }

    public String getBrowser() {
        return browser;
    }

    public Boolean isMobile() {
        return isMobile;
    }

    /**
     * A later first call to parse replaces this with the configured value.
     */
    void setMobile(boolean mobile) {
        this.isMobile = mobile;
    }

    public Boolean isTablet() {
        return isTablet;
    }

    /**
     * browser is set only by parse, so these checks need parse to have run first; any name
     * beginning Chrom counts.
     */
    public boolean isChrome() {
        return browser.startsWith("Chrom");
    }

    public boolean isIE() {
        return browser.startsWith("IE");
    }

    // collects the distinct parts of the id lying between wildcards
    Set<String> getLongestNonWildcards() {
        Set<String> thumbPrintsLocal = new HashSet<String>();
        // find also returns empty matches between adjacent wildcards, and the length check drops
        // them. Example: Mozilla/5.0 (*Windows NT 6.1*)* yields Mozilla/5.0 ( and Windows NT 6.1,
        // while ) is dropped as a single character.
        Pattern matchWildCards = Pattern.compile("[^?*]*");
        Matcher matcher = matchWildCards.matcher(id);
        while (matcher.find()) {
            // skip parts shorter than 2 non-blank chars and duplicates
            if (matcher.group().trim().length() < 2 || thumbPrintsLocal.contains(matcher.group())) {
                continue;
            } else {
                thumbPrintsLocal.add(matcher.group());
            }
        }
        return thumbPrintsLocal;
    }

    public String getParent() {
        return parent;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    String getThumbprint() {
        return thumbprint;
    }

    void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    @Override
    public String toString() {
        return "Capability{" +
                "browser='" + browser + '\'' +
                ", version='" + version + '\'' +
                ", platform='" + platform + '\'' +
                ", isMobile=" + isMobile +
                ", isTablet=" + isTablet +
                '}';
    }
}

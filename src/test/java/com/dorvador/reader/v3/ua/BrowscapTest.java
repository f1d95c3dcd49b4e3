/*
 * Exercises user-agent lookup end to end: one Browscap instance maps each agent string to a
 * Capability, and the test checks that Capability's browser name, platform and mobile, tablet and
 * Chrome flags. The second test builds Capability objects directly from an empty INIConfiguration,
 * which keeps them apart from the ini data. It then checks that ids with regex metacharacters
 * still match.
 */
package com.dorvador.reader.v3.ua;

import org.apache.commons.configuration2.INIConfiguration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shipped browscap.ini, looked up as a caller does. */
public class BrowscapTest {

    @Test
    public void desktopChromeMobileSafariAndUnknownAgents() {
        // The same instance answers all four lookups, so the Chrome, Safari, curl and null cases
        // all resolve against one loaded set of entries.
        Browscap b = Browscap.instance();
        Capability chrome = b.lookup("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        assertEquals("Chrome", chrome.getBrowser());
        assertTrue(chrome.isChrome());
        assertFalse(chrome.isMobile());
        assertEquals("Desktop", chrome.getPlatform());

        Capability safari = b.lookup("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 "
                + "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1");
        assertEquals("Safari", safari.getBrowser());
        assertTrue(safari.isMobile());
        assertFalse(safari.isTablet());
        assertFalse(safari.isChrome());

        // anything else falls to the catch-all pattern and its parent's defaults
        Capability other = b.lookup("curl/8.5.0");
        assertEquals("Default Browser", other.getBrowser());
        assertFalse(other.isMobile());
        // A null agent gives null, not the default capability that the unmatched curl agent got.
        assertNull(b.lookup(null));
    }

    /** Ids with regex metachars other than the wildcards, as bot agents have, match literally. */
    @Test
    public void idsWithRegexMetachars() {
        Capability bot = new Capability(new INIConfiguration(), "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)*");
        bot.setThumbprint("");
        // The id's '(', '+', ';' and '.' must match themselves, while the trailing '*' takes up
        // the extra " x".
        assertTrue(bot.matches("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html) x"));
        Capability braces = new Capability(new INIConfiguration(), "Bot/{x} [1|2] $*");
        braces.setThumbprint("");
        // Here '{', '}', '[', '|', ']' and '$' match literally, and '*' takes up " 2.0".
        assertTrue(braces.matches("Bot/{x} [1|2] $ 2.0"));
    }
}

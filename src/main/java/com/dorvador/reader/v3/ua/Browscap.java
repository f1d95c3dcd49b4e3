package com.dorvador.reader.v3.ua;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browscap INI on the class path, one Capability per section, whose name is the user-agent
 * pattern ("*" and "?" wildcards). Longer patterns, being more specific, are tried first.
 */
public class Browscap {

    private static Logger log = LoggerFactory.getLogger(Browscap.class);

    private static final String INI = "/browscap.ini";

    private static final Browscap INSTANCE = new Browscap();

    // longest pattern first
    private final List<Capability> capabilities = new ArrayList<Capability>();

    private Browscap() {
        INIConfiguration cfg = new INIConfiguration();
        InputStream in = Browscap.class.getResourceAsStream(INI);
        if (in == null) {
            log.warn("Not found {}", INI);
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            cfg.read(reader);
        } catch (ConfigurationException | IOException e) {
            log.error(e.getMessage(), e);
            return;
        }
        List<String> sections = new ArrayList<String>();
        for (String section : cfg.getSections()) {
            if (section != null) sections.add(section);// null is the global section
        }
        sections.sort(Comparator.comparingInt(String::length).reversed());
        for (String section : sections) {
            Capability c = new Capability(cfg, section);
            // the longest literal part of the pattern, checked before the regex
            String thumbprint = "";
            for (String s : c.getLongestNonWildcards()) {
                if (s.length() > thumbprint.length()) thumbprint = s;
            }
            c.setThumbprint(thumbprint);
            capabilities.add(c);
        }
        log.info("Loaded {} user agent patterns", capabilities.size());
    }

    public static Browscap instance() {
        return INSTANCE;
    }

    /**
     * The Capability of the longest pattern that matches the user agent, parsed; null when none
     * matches.
     */
    public Capability lookup(String ua) {
        for (Capability c : capabilities) {
            if (c.matches(ua)) {
                synchronized (c) {
                    c.parse();
                }
                return c;
            }
        }
        return null;
    }
}

/*
 * Line-oriented INI reader: each trimmed line is either skipped, opens a section, or adds a key to
 * the current section's Properties. Sections are collected in a LinkedHashMap, so file order is
 * kept. The file is read as UTF-8 and closed by try-with-resources, and any read error is logged
 * with the path and yields null rather than a partial map.
 */
package pl.renrovel.jatrax_kt_mobile.helpers.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import app.ui.LogFiles;

/**
 * Reads an INI file such as the map content description SygicLib/Maps/content.info: "[NAME]"
 * starts a section, "key=value" lines fill it, and lines starting with ';' or '#' are comments.
 */
public final class INIParser {

    /**
     * Returns the sections in file order, each with its keys and values (trimmed), or null when
     * the file cannot be read. Lines before the first section header go to the section "".
     */
    public final Map<String, Properties> loadSections(String filePath) {
        // No file (e.g. no maps installed) is no error.
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        Map<String, Properties> sections = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            Properties section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1).trim();
                    // A repeated header reuses the existing section, so its keys merge and a later
                    // duplicate key overwrites the earlier value; a header "[ ]" merges into the
                    // "" section.
                    section = sections.get(name);
                    if (section == null) {
                        section = new Properties();
                        sections.put(name, section);
                    }
                    continue;
                }
                int separator = line.indexOf('=');
                // Drops lines with no '=' and lines that start with it, since those have no key:
                // "abc" gives -1 and "=x" gives 0.
                if (separator <= 0) {
                    continue;
                }
                if (section == null) {
                    section = new Properties();
                    sections.put("", section);
                }
                // Only the first '=' splits, so "url=a=b" stores key "url" with the value "a=b".
                section.setProperty(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        } catch (IOException e) {
            LogFiles.logMessage("(INIParser:loadSections) ".concat(filePath), e);
            return null;
        }
        return sections;
    }
}

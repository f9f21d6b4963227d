/*
 * Loads the properties file from the classpath once, when the class is initialised, and answers
 * every lookup from that copy in memory. The typed getters parse the trimmed string and fall back
 * to a default.
 */
package com.weldaza.fma.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import timber.log.Timber;

/**
 * Reads the app configuration, fma.properties, shipped with the code.
 */
public class PropertiesUtils {

    private static final String CONFIGURATION_FILE = "fma.properties";

    /**
     * Filled when the class is first used; if the file is missing or cannot be read, it may stay
     * empty, and lookups then return their defaults.
     */
    private static final Properties properties = load();

    private static Properties load() {
        Properties loaded = new Properties();
        InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE);
        if (in == null) {
            Timber.e("Configuration file %s not found", CONFIGURATION_FILE);
            return loaded;
        }
        try {
            loaded.load(in);
            in.close();
        } catch (IOException e) {
            Timber.e(e, "Could not read %s", CONFIGURATION_FILE);
        }
        return loaded;
    }

    /**
     * @return the value, or "" when the key is absent
     */
    public static String getStringProperty(String key) {
        return getStringProperty(key, "");
    }

    public static String getStringProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static boolean getBooleanProperty(String key) {
        // An absent key gives "" and so false; only "true", in any mix of upper and lower case,
        // gives true.
        return Boolean.parseBoolean(getStringProperty(key).trim());
    }

    public static float getFloatProperty(String key, float defaultValue) {
        try {
            return Float.parseFloat(getStringProperty(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntegerProperty(String key, int defaultValue) {
        try {
            // An absent key gives "", which fails to parse, so the default is returned; " 12 "
            // parses as 12 after trimming.
            return Integer.parseInt(getStringProperty(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

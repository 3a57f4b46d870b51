package com.zalmerix.locale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Interface for international resources.
 */
public final class Resources {

    private static final String bundleName = "com.zalmerix.locale.jSSLPlusResources";
    private static ResourceBundle bundle;
    /**
     * A load failure is kept here so that class initialization succeeds. getMessage then throws it
     * on every call.
     */
    private static MissingResourceException initError;

    static {
        try {
            bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        } catch (MissingResourceException re) {
            initError = re;
        }
    }

    /**
     * Retrieves a localized resource entry according to the specified key code.
     * @param key Key code.
     * @return String that corresponds to the key code.
     */
    public static String getMessage(String key) {
        if (bundle != null) {
            try {
                // An entry that is not a String gives null. A missing key makes getObject throw
                // MissingResourceException.
                return (String) bundle.getObject(key);
            } catch (ClassCastException ce) {
                return null;
            }
        } else
            throw initError;
    }
}

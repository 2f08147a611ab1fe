package com.fr.general;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Stand-in of the report platform's API: localized texts from the locale files that the plates
 * registered, in the default locale.
 */
public class Inter {

    private static final List<ResourceBundle> BUNDLES = new ArrayList<ResourceBundle>();

    /**
     * Registers a locale bundle by its base name; called by the server for each plate.
     */
    public static synchronized void addLocaleFile(String baseName) {
        BUNDLES.add(ResourceBundle.getBundle(baseName));
    }

    /**
     * The text of key in the first registered bundle that has it, or the key itself.
     */
    public static synchronized String getLocText(String key) {
        for (ResourceBundle bundle : BUNDLES) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return key;
    }
}

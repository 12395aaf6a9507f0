/*
 * Hands out java.util.logging loggers named after a class. A message resource bundle is attached
 * only when the configured bundle has loaded. The static initializer tries the default bundle and,
 * if it is missing, quietly leaves plain loggers in use.
 */
package com.galnotro.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public abstract class LogUtil
{
    private static boolean hasResource = false;
    public static final String DEFAULT_RESOURCE_BUNDLE = "com.galnotro.i18n.resource.LogMessage";
    private static String resourceBundle = DEFAULT_RESOURCE_BUNDLE;

    static {
        try {
            setResourceBundle(resourceBundle);
        } catch (MissingResourceException e) {
        }
    }
    
    public static void setResourceBundle(String bundleName)
            throws MissingResourceException {
        // The flag is cleared first, so if getBundle throws, later loggers get no bundle at all.
        // Only a successful load records the new name.
        hasResource = false;
        ResourceBundle.getBundle(bundleName);
        resourceBundle = bundleName;
        hasResource = true;
    }
    
    public static Logger getLogger(Class cls) {
        String clsName = cls.getName();
        return hasResource ? Logger.getLogger(clsName, resourceBundle)
                : Logger.getLogger(clsName);
    }

    public static Logger getLogger(Object obj) {
        return getLogger(obj.getClass());
    }
}

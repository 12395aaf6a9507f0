package com.galnotro.common.ui;

import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A GUI form class that is based on a ResourceBundle.
 */
public abstract class ResourceBundleForm {
    private ResourceBundle bundle;
    /**
     * Looked up reflectively. It stays null when missing or denied, and clearing is then skipped.
     */
    private final static Method clearCache;
    /**
     * While true, every form construction clears the bundle cache, so edited properties files are
     * read again.
     */
    private final static boolean DEVELOPMENT = true;
    static {
        Method _clearCache = null;
        try {
            _clearCache = ResourceBundle.class.getDeclaredMethod("clearCache");
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) { }
        clearCache = _clearCache;
    }

    /**
     * Construct a resource bundle form. The receiver's fully-qualified class
     * name is used for the name of the bundle.
     */
    protected ResourceBundleForm() {
        if (DEVELOPMENT && clearCache != null) {
            try {
                clearCache.invoke(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // Failures inside clearCache are rethrown with their cause unwrapped.
                throw new IllegalStateException(e.getCause());
            }
        }
        // The bundle is named after the runtime subclass, e.g. a LogViewer reads the bundle
        // "com.galnotro.common.ui.LogViewer".
        bundle = ResourceBundle.getBundle(getClass().getName());
    }

    /**
     * Get a String from the bundle.
     * @param key the key
     * @return "???key???" when the key is missing
     */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // Missing keys show as "???key???" in the UI. The other getters throw
            // MissingResourceException instead.
            return "???" + key + "???";
        }
    }

    /**
     * Get a char from the bundle.
     * @param key the key
     * @return the first char of the string of the key
     */
    public char getChar(String key) {
        // An empty value throws StringIndexOutOfBoundsException.
        return bundle.getString(key).charAt(0);
    }

    /**
     * Get an int from the bundle.
     * @param key the key
     * @return the int from the key, or the value of the named VK_* constant
     * of {@link KeyEvent}
     */
    public int getInt(String key) {
        String value = bundle.getString(key);
        int r = 0;
        // Same VK_ lookup as IntEditor, but other values are decimal only through parseInt, so
        // "0x20" fails here.
        if (value.startsWith("VK_")) { // KeyEvent
            Field f;
            try {
                f = KeyEvent.class.getDeclaredField(value);
                r = (Integer) f.get(null);
            } catch (SecurityException e) {
                throw new IllegalArgumentException(value);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(value);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(value);
            }
        } else {
            r = Integer.parseInt(value);
        }
        return r;
    }

    /**
     * Get an Icon from the bundle.
     * @param key the key
     * @return the icon
     */
    public Icon getIcon(String key) {
        // The path is resolved by the class loader, so it is relative to the classpath root, with
        // no leading slash.
        return new ImageIcon(getClass().getClassLoader().getResource(
                    bundle.getString(key)));
    }

    /**
     * Format a message using the String from the bundle to  format the
     * message.
     * @param key the key
     * @param args the format arguments
     * @return the formatted string
     * @see java.text.MessageFormat
     */
    public String format(String key, Object ... args) {
        String format = bundle.getString(key);
        // MessageFormat rules apply: a literal apostrophe must be doubled, e.g. "can''t".
        return MessageFormat.format(format, args);
    }

    /**
     * @return a layout manager configured from this form's resources
     */
    public LayoutManager createLayoutManager() {
        return new ResourceBundleGridBagLayout(bundle);
    }

    public static void show(Window window) {
        show(window, null);
    }

    public static void show(Window window, Window parent) {
        // Other window types keep their own close operation.
        if (window instanceof JFrame) {
            ((JFrame)window).setDefaultCloseOperation(
                    JFrame.DISPOSE_ON_CLOSE);
        } else if (window instanceof JDialog) {
            ((JDialog)window).setDefaultCloseOperation(
                    JDialog.DISPOSE_ON_CLOSE);
        }
        window.pack();
        Util.centerWindow(parent, window);
        window.setVisible(true);
    }
}

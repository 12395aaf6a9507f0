/*
 * Converts property text to an Integer. Strings starting with "VK_" are looked up as static fields
 * of KeyEvent by reflection, and anything else goes through Integer.decode; every lookup or parse
 * failure is rethrown as IllegalArgumentException carrying the input text.
 */
package com.galnotro.common.ui;

import java.awt.event.KeyEvent;
import java.beans.PropertyEditorSupport;
import java.lang.reflect.Field;

/**
 * Int PropertyEditor that recognizes VK_* values for {@link java.awt.event.KeyEvent}.
 */
public class IntEditor extends PropertyEditorSupport {
    /**
     * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
     */
    @Override
    public void setAsText(String s) throws IllegalArgumentException {
        // Null input is rejected before the prefix test would dereference it.
        if (s == null) throw new NullPointerException();
        if (s.startsWith("VK_")) {
            Field f;
            try {
                f = KeyEvent.class.getDeclaredField(s);
                // The field is static, so it is read with a null receiver; a name such as "VK_FOO"
                // that KeyEvent lacks fails with NoSuchFieldException.
                setValue(f.get(null));
            } catch (SecurityException e) {
                throw new IllegalArgumentException(s);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(s);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(s);
            }
        } else {
            try {
                // decode also accepts signed, hex and octal forms, so "0x1F" gives 31 and "010"
                // gives 8.
                setValue(Integer.decode(s));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(s);
            }
        }
    }
}

/*
 * Converts between a Point and text of the form "XxY", so "12x34" becomes the point (12, 34). Any
 * malformed text raises IllegalArgumentException with the text as its message.
 */
package com.galnotro.common.ui;

import java.awt.Point;
import java.beans.PropertyEditorSupport;

/**
 * Point PropertyEditor that accepts "X"x"Y" as the string value.
 */
public class PointEditor extends PropertyEditorSupport {
    /**
     * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
     */
    @Override
    public void setAsText(String s) throws IllegalArgumentException {
        // split drops trailing empty strings, so "12x" gives one part and fails the length check,
        // while "x5" gives an empty first part that the blank check catches.
        String [] dims = s.split("x");
        if (dims == null || dims.length != 2)
            throw new IllegalArgumentException(s);
        if (dims[0] == null || dims[0].trim().equals("") ||
                dims[1] == null || dims[1].trim().equals(""))
            throw new IllegalArgumentException(s);
        try {
            // parseInt rejects surrounding spaces, so " 3x4" passes the blank check but fails
            // here.
            int x = Integer.parseInt(dims[0]);
            int y = Integer.parseInt(dims[1]);
            setValue(new Point(x, y));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    /**
     * @see java.beans.PropertyEditorSupport#getAsText()
     */
    @Override
    public String getAsText() {
        // Requires the editor's value to already be a Point.
        Point p = (Point) getValue();
        return p.x + "x" + p.y;
    }
}

package com.galnotro.common.ui;

import java.awt.Window;

public abstract class Util
{
    /**
     * Centers the window over its parent, or over the screen when the parent is null.
     */
    public static void centerWindow(Window parent, Window window) {
        window.setLocationRelativeTo(parent);
    }
}

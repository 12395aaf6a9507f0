package com.galnotro.common.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Puts text on the system clipboard. One instance is shared by all callers.
 */
public class ClipboardPublisher
{
    private static final ClipboardPublisher instance = new ClipboardPublisher();

    public static ClipboardPublisher getInstance() {
        return instance;
    }

    public void publish(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}

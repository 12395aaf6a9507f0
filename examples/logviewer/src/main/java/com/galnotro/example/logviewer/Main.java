/*
 * Sends every logger's records to the log viewer's handler through the root logger, logs four
 * records from FINE to SEVERE (one carrying an exception), then opens the viewer on the Swing
 * event thread.
 */
package com.galnotro.example.logviewer;

import com.galnotro.common.ui.LogViewer;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the root logger's records in LogViewer.LogHandler, logs a few, and opens the viewer.
 */
public class Main {
    public static void main(String[] args) {
        Logger.getLogger("").addHandler(new LogViewer.LogHandler());

        Logger log = Logger.getLogger(Main.class.getName());
        // Without this, the FINE record would be dropped by the logger.
        log.setLevel(Level.ALL);
        log.fine("Viewer example starting");
        log.info("Hello from the log viewer example");
        log.warning("Something looks odd");
        log.log(Level.SEVERE, "Something failed", new IllegalStateException("example"));

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new LogViewer(null);
            }
        });
    }
}

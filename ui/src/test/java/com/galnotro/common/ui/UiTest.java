/*
 * Tests the Swing helpers: the int and point property editors, a list-based focus traversal
 * policy, bundle-backed forms and layouts, and the log viewer dialog. Work that touches components
 * runs on the event thread through invokeAndWait, and flush waits for table updates the log
 * handler has queued there. The log viewer tests share one record buffer, so viewerLog clears it
 * through the viewer's menu and gives each test a logger whose records reach only a LogHandler.
 */
package com.galnotro.common.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.Test;

class TestForm extends ResourceBundleForm {}

public class UiTest {
    @Test
    public void intEditor() {
        IntEditor e = new IntEditor();
        // A constant name such as VK_ENTER resolves to its KeyEvent value.
        e.setAsText("VK_ENTER");
        assertEquals(KeyEvent.VK_ENTER, e.getValue());
        e.setAsText("0x20");
        assertEquals(32, e.getValue());
        // A leading 0x is read as hex and a leading 0 as octal, so "010" is 8.
        e.setAsText("010");
        assertEquals(8, e.getValue());
        assertThrows(IllegalArgumentException.class, () -> e.setAsText("VK_NOPE"));
        // Unknown constant names and words that are not numbers are rejected.
        assertThrows(IllegalArgumentException.class, () -> e.setAsText("ten"));
    }

    @Test
    public void pointEditor() {
        PointEditor e = new PointEditor();
        // The format is width, a lower-case x, then height, and getAsText writes it back the same
        // way.
        e.setAsText("10x20");
        assertEquals(new Point(10, 20), e.getValue());
        assertEquals("10x20", e.getAsText());
        // An upper-case X, a blank width and a non-numeric width are all rejected.
        assertThrows(IllegalArgumentException.class, () -> e.setAsText("10X20"));
        assertThrows(IllegalArgumentException.class, () -> e.setAsText(" x5"));
        assertThrows(IllegalArgumentException.class, () -> e.setAsText("ax5"));
    }

    @Test
    public void focusMovesThroughTheListSkippingDisabled() {
        JButton a = new JButton(), b = new JButton(), c = new JButton();
        b.setEnabled(false);
        ListFocusTraversalPolicy p = new ListFocusTraversalPolicy(Arrays.asList(a, b, c));
        // b is disabled, so after a comes c, and after c the order wraps around to a.
        assertSame(c, p.getComponentAfter(null, a));
        assertSame(a, p.getComponentAfter(null, c));
        // Going backwards wraps the same way: before a comes c, and before c comes a.
        assertSame(c, p.getComponentBefore(null, a));
        assertSame(a, p.getComponentBefore(null, c));
        assertSame(a, p.getFirstComponent(null));
        assertSame(c, p.getLastComponent(null));
        // The default is the first component until another is set.
        assertSame(a, p.getDefaultComponent(null));
        p.setDefaultComponent(null, c);
        assertSame(c, p.getDefaultComponent(null));

        a.setEnabled(false);
        c.setEnabled(false);
        // With every component disabled there is nothing to move to, and both directions give
        // null.
        assertNull(p.getComponentAfter(null, a));
        assertNull(p.getComponentBefore(null, a));
    }

    @Test
    public void formReadsItsBundle() {
        TestForm f = new TestForm();
        assertEquals("Ann", f.getString("name"));
        // A missing key returns the key wrapped in ??? instead of throwing.
        assertEquals("???nothing???", f.getString("nothing"));
        // getChar gives the first character of the value.
        assertEquals('A', f.getChar("name"));
        assertEquals(KeyEvent.VK_ENTER, f.getInt("key"));
        assertEquals(42, f.getInt("count"));
        // The arguments are filled into the pattern stored under greeting.
        assertEquals("Hello Ann, you have 3 messages", f.format("greeting", "Ann", 3));
    }

    @Test
    public void formLaysOutAndShowsFromItsBundle() throws Exception {
        // Builds and checks the frame on the event thread, since Swing components must be used
        // from there.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            JPanel panel = new JPanel(new TestForm().createLayoutManager());
            JLabel a = new JLabel("a"), b = new JLabel("b");
            // String constraints are bundle keys that the layout turns into GridBagConstraints.
            panel.add(a, "cell.a");
            panel.add(b, "cell.b");
            frame.add(panel);
            ResourceBundleForm.show(frame);
            try {
                GridBagConstraints c = ((GridBagLayout) panel.getLayout()).getConstraints(b);
                assertEquals(GridBagConstraints.WEST, c.anchor);
                assertEquals(GridBagConstraints.HORIZONTAL, c.fill);
                assertEquals(new Insets(5, 6, 7, 8), c.insets);
                assertEquals(1.0, c.weightx, 0);
                assertTrue(frame.isVisible());
                // b sits to the right of and below a, as its constraints in the bundle ask.
                assertTrue(b.getX() > a.getX() + a.getWidth());
                assertTrue(b.getY() > a.getY() + a.getHeight());
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // show centers the frame on the screen, with one pixel allowed for rounding.
                assertEquals(screen.width / 2, frame.getX() + frame.getWidth() / 2, 1);
            } finally {
                frame.dispose();
            }
        });
    }

    /**
     * Finds the viewer's JTable inside the scroll pane of the dialog's content pane.
     */
    private static JTable tableOf(JDialog d) {
        for (Component c : d.getContentPane().getComponents()) {
            if (c instanceof JScrollPane) {
                return (JTable) ((JScrollPane) c).getViewport().getView();
            }
        }
        throw new AssertionError("no table");
    }

    private static LogViewer open() throws Exception {
        final LogViewer[] v = new LogViewer[1];
        // Built on the event thread; getWindow returns null when a viewer is already open.
        SwingUtilities.invokeAndWait(() -> v[0] = new LogViewer(null));
        return v[0];
    }

    private static void flush() throws Exception {
        // An empty task returns only after every event queued before it has run.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** A logger feeding LogViewer.LogHandler, after the shared buffer and level are reset. */
    private static Logger viewerLog(String name) throws Exception {
        // Lets every level through the viewer's filter before any record is logged.
        LogViewer.LOG_LEVEL = Level.ALL;
        JDialog d = (JDialog) open().getWindow();
        // File menu item 1 is Clear, which empties the records kept from earlier tests.
        SwingUtilities.invokeAndWait(() -> d.getJMenuBar().getMenu(0).getItem(1).doClick());
        SwingUtilities.invokeAndWait(() -> d.dispose());
        Logger log = Logger.getLogger(name);
        log.setLevel(Level.ALL);
        // Records go only to the new LogHandler, not to any parent handler.
        log.setUseParentHandlers(false);
        log.addHandler(new LogViewer.LogHandler());
        return log;
    }

    @Test
    public void viewerShowsTheHandlersRecordsNewestSelected() throws Exception {
        Logger log = viewerLog("test.viewer.Source");
        // Makes 1003 records in all; the viewer keeps the newest 1000, so n0 to n2 are dropped and
        // n3 is row 0.
        for (int i = 0; i < 1000; i++) {
            log.fine("n" + i);
        }
        log.info("first");
        log.warning("second");
        log.severe("third");
        flush();

        LogViewer viewer = open();
        JDialog dialog = (JDialog) viewer.getWindow();
        JTable table = tableOf(dialog);
        assertEquals("Log Viewer", dialog.getTitle());
        assertEquals(1000, table.getRowCount());
        assertEquals("n3", table.getValueAt(0, 3));
        // The newest record, in the last row, is selected.
        assertEquals(999, table.getSelectedRow());
        // The source column shows the logger name after its last dot.
        assertEquals("Source", table.getValueAt(999, 1));
        assertEquals(Level.SEVERE.getLocalizedName(), table.getValueAt(999, 2));
        assertEquals("third", table.getValueAt(999, 3));
        assertEquals("Time", table.getColumnName(0));
        assertEquals("File", dialog.getJMenuBar().getMenu(0).getText());

        // While a viewer is open, a second one gets no window of its own.
        assertNull(open().getWindow());
        // File menu item 2 disposes the dialog, after which a new viewer gets a window again.
        SwingUtilities.invokeAndWait(() -> dialog.getJMenuBar().getMenu(0).getItem(2).doClick());
        assertFalse(dialog.isDisplayable());
        flush();
        LogViewer again = open();
        assertNotNull(again.getWindow());
        SwingUtilities.invokeAndWait(() -> again.getWindow().dispose());
    }

    @Test
    public void viewerCopiesClearsAndFiltersByLevel() throws Exception {
        Logger log = viewerLog("test.viewer.Actions");
        log.info("kept");
        flush();
        LogViewer viewer = open();
        JDialog dialog = (JDialog) viewer.getWindow();
        JTable table = tableOf(dialog);
        JMenuBar bar = dialog.getJMenuBar();

        // The table's Copy action puts the selected record on the system clipboard as text
        // containing "INFO: kept".
        SwingUtilities.invokeAndWait(() -> table.getActionMap().get("Copy").actionPerformed(null));
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor);
        assertTrue(copied, copied.contains("INFO: kept"));

        Clipboard drag = new Clipboard("drag");
        // Drag-and-drop export produces the same text.
        table.getTransferHandler().exportToClipboard(table, drag, TransferHandler.COPY);
        assertTrue(((String) drag.getData(DataFlavor.stringFlavor)).contains("INFO: kept"));

        // a record logged just before Clear has no row left when its table event comes
        final Throwable[] thrown = new Throwable[1];
        // Exceptions thrown on the event thread land here, so the test can check that none
        // occurred.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        // The record and Clear happen in one event-thread task, so the record's table update runs
        // after its row is already gone.
        SwingUtilities.invokeAndWait(() -> {
            log.info("cleared");
            bar.getMenu(0).getItem(1).doClick();
        });
        flush();
        assertNull(thrown[0]);
        assertEquals(0, table.getRowCount());

        // the Level menu lists ALL, CONFIG, FINEST, FINER, FINE, INFO, WARNING, SEVERE, OFF
        SwingUtilities.invokeAndWait(() -> bar.getMenu(1).getItem(6).doClick());
        // Item 6 in that list is WARNING, so this INFO record is dropped.
        log.info("dropped");
        log.warning("shown");
        flush();
        assertEquals(1, table.getRowCount());
        assertEquals("shown", table.getValueAt(0, 3));

        // the message column keeps its width for short messages; no logger name shows no source
        flush();
        // Column 3 holds the message; its width is read before a short message arrives.
        int width = table.getColumnModel().getColumn(3).getWidth();
        // A record with no logger name, published to a freshly created handler, still reaches the
        // open viewer.
        new LogViewer.LogHandler().publish(new LogRecord(Level.WARNING, "anonymous"));
        flush();
        // The second flush drains any events queued while the first batch ran.
        flush();
        assertEquals(width, table.getColumnModel().getColumn(3).getWidth());
        // With no logger name, the source cell is null.
        assertNull(table.getValueAt(1, 1));
        assertNull(thrown[0]);
        SwingUtilities.invokeAndWait(() -> dialog.dispose());
    }
}

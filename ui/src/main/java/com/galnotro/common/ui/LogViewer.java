/*
 * Shows java.util.logging records in a table. LogHandler passes records at or above the static
 * LOG_LEVEL threshold into one static table model, whose RingBuffer keeps the latest 1000 and
 * whose row events run on the Swing event thread. Constructing a LogViewer opens one non-modal
 * dialog over that shared model, or raises the open one; closing it frees the slot for a new
 * dialog. Menu, key, mouse and drag actions read the selected record back from the buffer to view,
 * copy or save it, and they can also clear the buffer or change the threshold.
 */
package com.galnotro.common.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * JDialog that views java.util.logging entries as they occur in a ring buffer.
 *
 * Uses {@link java.util.ResourceBundle} for localization.
 */
public class LogViewer extends ResourceBundleForm {
    /**
     * Static, so LogHandler collects records even while no dialog exists, and every viewer shows
     * the same rows.
     */
    private static final RingBufferTableModel model = new RingBufferTableModel();
    private JDialog dialog;
    /**
     * The one open dialog, or null; it is set after layout and reset by the windowClosed listener.
     */
    private static JDialog dialogInstance = null;
    private JTable table;

    /**
     * Threshold that LogHandler.publish reads for every record and that the level menu replaces;
     * ALL lets every record through.
     */
    static Level LOG_LEVEL = Level.ALL;
    // support for LOG_LEVELS == null is not provided
    static String [] LOG_LEVELS = {
        "ALL", "CONFIG", "FINEST", "FINER", "FINE", "INFO",
        "WARNING", "SEVERE", "OFF"
    };

    public LogViewer(Window parent) {
        // A second construction only raises the existing dialog; this object's dialog stays null,
        // so its getWindow returns null.
        if (dialogInstance != null) {
            dialogInstance.requestFocusInWindow();
            dialogInstance.toFront();
            return;
        }
        String title = getString("title");
        // The dialog is owned by the parent when that is a Dialog or Frame; any other window,
        // including null, leaves it unowned.
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, title, false);
        } else if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent, title, false);
        } else {
            dialog = new JDialog((Frame) null, title, false);
        }

        // Headers and date format go on the shared model before layoutDialog, because the JTable
        // built there reads column names from the model when it creates its columns.
        model.setFormat(new MessageFormat(getString("dateFormat")));
        model.setTimeHeader(getString("timeHeader"));
        model.setSourceHeader(getString("sourceHeader"));
        model.setLevelHeader(getString("levelHeader"));
        model.setMessageHeader(getString("messageHeader"));
        layoutDialog();
        dialogInstance = dialog;
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                dialogInstance = null;
                // The model outlives the dialog, so the closed table is removed from the model's
                // listeners.
                model.removeTableModelListener(table);
            }
        });

        dialog.pack();
        Util.centerWindow(parent, dialog);
        // Disposing on close fires windowClosed, which frees the single-instance slot.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    public Window getWindow() {
        return dialog;
    }

    /**
     * Builds the table, its actions and the menus once per dialog, after the model's headers and
     * format are set.
     */
    @SuppressWarnings("serial")
    private void layoutDialog() {
        table = new JTable(model);
        // The model keeps this table so it can select, scroll to and widen columns for new rows.
        model.setTable(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane tablePane = new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        dialog.add(tablePane);
        Dimension size = table.getPreferredScrollableViewportSize();
        int height = table.getRowHeight();
        // The viewport is sized for 20 rows; for example, a row height of 16 pixels gives a height
        // of 320.
        size.height = height * 20;
        table.setPreferredScrollableViewportSize(size);

        // Columns are time, source, level and message; updateColumnSize may later widen the
        // message column.
        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(50);
        table.getColumnModel().getColumn(3).setPreferredWidth(375);
        table.setTransferHandler(new LogViewerTransferHandler());
        table.setDragEnabled(true);

        final ViewAction viewAction = new ViewAction();
        CopyAction copyAction = new CopyAction();
        // Actions are stored under their localized names, and the same names are bound to their
        // accelerator keystrokes, so the keys fire them while the table has focus.
        table.getActionMap().put(copyAction.getValue(Action.NAME), copyAction);
        table.getActionMap().put(viewAction.getValue(Action.NAME), viewAction);
        table.getInputMap().put((KeyStroke)copyAction.getValue(Action.ACCELERATOR_KEY),
                copyAction.getValue(Action.NAME));
        table.getInputMap().put((KeyStroke)viewAction.getValue(Action.ACCELERATOR_KEY),
                viewAction.getValue(Action.NAME));
        table.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double click views the selected row; ViewAction ignores its event, so null
                    // is passed.
                    viewAction.actionPerformed(null);
                }
            }
        });
        final JPopupMenu popup = new JPopupMenu();
        popup.add(copyAction);
        table.addMouseListener(new MouseAdapter() {
                // The popup trigger is checked on both press and release because platforms differ
                // on which event carries it.
                public void mousePressed(MouseEvent e) {
                    maybeShowPopup(e);
                }

                public void mouseReleased(MouseEvent e) {
                    maybeShowPopup(e);
                }

                private void maybeShowPopup(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        int row = table.getSelectedRow();

                        // The copy popup appears only when a row is selected, since copying works
                        // on the selection.
                        if (row != -1) {
                            popup.show(e.getComponent(), e.getX(),
                                    e.getY());
                        }
                    }
                }
            });
        // On opening, the newest record (the last row) is selected and scrolled into view; an
        // empty buffer gives -1 and skips this.
        int index = model.getBuffer().size() - 1;
        if (index != -1) {
            table.setRowSelectionInterval(index, index);
            Rectangle r = table.getCellRect(index, 0, true);
            table.scrollRectToVisible(r);
        }

        // menubars
        JMenuBar menubar = new JMenuBar();
        JMenu menu = new JMenu(getString("fileMenu"));
        menu.setMnemonic(getInt("fileMenuMnemonic"));

        menu.add(new SaveAction());
        menu.add(new ClearAction());
        menu.add(new CloseAction());
        menubar.add(menu);

        menu = new JMenu(getString("levelMenu"));
        menu.setMnemonic(getInt("levelMenuMnemonic"));

        ButtonGroup group = new ButtonGroup();
        // One radio item per name; the ButtonGroup keeps one selected, starting with the item that
        // matches the current threshold's name.
        for (String level : LOG_LEVELS) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(
                    level, LOG_LEVEL.getName().equals(level));
            group.add(item);
            item.setActionCommand(level);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String l = e.getActionCommand();
                    // The action command is the level name, which Level.parse turns back into the
                    // Level that later records are compared against.
                    LOG_LEVEL = Level.parse(l);
                }
            });
            menu.add(item);
        }
        menubar.add(menu);

        dialog.setJMenuBar(menubar);
    }

    /**
     * Fixed-capacity store in which position counts every add ever made. A record's slot is
     * position modulo capacity, so once position passes capacity each add overwrites the oldest
     * record.
     */
    private static class RingBuffer implements Iterable<LogRecord> {
        private LogRecord [] records;
        private int size;
        private int position = 0;
        RingBuffer(int size) {
            this.size = size;
            records = new LogRecord[size];
        }

        public synchronized void add(LogRecord record) {
            records[position++ % size] = record;
        }

        public synchronized int size() {
            // Rows held: grows by one per add until it stays at capacity.
            return Math.min(size, position);
        }

        public synchronized void clear() {
            // Only the counter is reset; later adds overwrite slots from 0 on, and size and get
            // never reach beyond position.
            position = 0;
        }

        public synchronized LogRecord get(int index) {
            // Maps a logical index (0 = oldest) to a slot. Once wrapped, with capacity 1000 and
            // position 1005, index 0 gives (1005 - 1000) % 1000 = 5 and index 999 gives 1004 %
            // 1000 = 4, the newest. Until then the index is the slot itself.
            return records[(position - size > 0) ?
                    (position - (size - index)) % size : index];
        }

        public Iterator<LogRecord> iterator() {
            return new Iterator<LogRecord>() {
                private int remaining = Math.min(position, size);
                private int index = 0;
                {
                    if (position - size > 0) {
                        // Once wrapped, iteration starts at the oldest slot, so records come
                        // oldest first; position 1005 starts at slot 5.
                        index = (position % size);
                    }
                }

                public boolean hasNext() {
                    return remaining > 0;
                }

                public LogRecord next() {
                    if (!hasNext())
                        throw new ArrayIndexOutOfBoundsException(index);

                    remaining--;
                    // The modulo wraps the walk from the last slot back to slot 0.
                    return records[index++ % size];
                }

                public void remove() {
                    throw new UnsupportedOperationException("remove");
                }
            };
        }
    }

    /**
     * Presents the buffer as four columns, with the oldest record in row 0; add and clear are its
     * only writers, and both announce row changes to listeners.
     */
    private static class RingBufferTableModel extends AbstractTableModel {
        public final static int BUFFER_SIZE = 1000;
        /**
         * Last width chosen for the message column.
         */
        private int messageSize = 100;
        private RingBuffer buffer = new RingBuffer(BUFFER_SIZE);
        private JTable table;
        private MessageFormat format;
        private String timeHeader, sourceHeader, levelHeader, messageHeader;

        public String getColumnName(int col) {
            switch (col) {
            case 0:
                return timeHeader;
            case 1:
                return sourceHeader;
            case 2:
                return levelHeader;
            case 3:
                return messageHeader;
            default:
                throw new IllegalArgumentException(
                    "Invalid column: " + col);
            }
        }

        public int getColumnCount() {
            return 4;
        }

        public int getRowCount() {
            return buffer.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            LogRecord r = buffer.get(rowIndex);
            // An unfilled slot gives null in every column.
            if (r == null) return r;

            switch (columnIndex) {
            case 0:
                // The record's millis become a Date, passed as argument 0 to the localized
                // pattern.
                return format.format(new Object[] {new Date(r.getMillis()) });
            case 1:
                String name = r.getLoggerName();
                // Only the text after the last dot of the logger name is kept, so "a.b.Worker"
                // shows as "Worker"; a name without dots, or a null name, is returned as is.
                int idx = name == null ? -1 : name.lastIndexOf(".");
                if (idx != -1)
                    name = name.substring(idx+1);
                return name;
            case 2:
                return r.getLevel().getLocalizedName();
            case 3:
                // The raw message is shown, without substituting the record's parameters.
                return r.getMessage();
            default:
                throw new IllegalArgumentException(
                    "Unknown column: " + columnIndex);
            }
        }

        public synchronized void clear() {
            int size = buffer.size();
            // Deletion of every current row is announced before the buffer is emptied; an empty
            // buffer has no rows to announce.
            if (size > 0) {
                // Holding the model lock keeps a concurrent add from landing between this deletion
                // event and the buffer reset.
                fireTableRowsDeleted(0, size -1);
            }
            buffer.clear();
        }

        public synchronized void add(final LogRecord record) {
            // The buffer changes on the logging thread under the model lock, while table events go
            // to the Swing event thread; size and dropped are captured now because the buffer may
            // change before the Runnable runs.
            buffer.add(record);
            final int size = buffer.size();
            // More adds than slots means the oldest record was overwritten.
            final boolean dropped = buffer.position > BUFFER_SIZE;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // A clear since this add has removed the row.
                    if (size > getRowCount()) {
                        return;
                    }
                    if (dropped) {
                        // Once the buffer is full the row count stays at 1000, so announcing the
                        // first row deleted before the last row inserted keeps listeners in step
                        // with the shift by one.
                        fireTableRowsDeleted(0, 0);
                    }
                    updateColumnSize(record.getMessage());
                    // The new record is the last row: the third record ever added becomes row 2.
                    fireTableRowsInserted(size - 1, size - 1);
                    if (table != null) {
                        // Each new record is selected and scrolled into view, so the table follows
                        // the log.
                        table.setRowSelectionInterval(size - 1, size - 1);

                        Rectangle r = table.getCellRect(size - 1, 0, true);
                        table.scrollRectToVisible(r);
                    }
                }
            });
        }

        private void updateColumnSize(String message) {
            if (table == null) return;
            TableColumn column = table.getColumnModel().getColumn(3);
            int w = column.getWidth();
            Component c = table.getDefaultRenderer(getColumnClass(3))
                    .getTableCellRendererComponent(table, message, false,
                    false, 0, 0);
            // The width only grows: it takes the larger of the current width and the renderer's
            // preferred width for this message plus 5 pixels.
            messageSize = Math.max(w, c.getPreferredSize().width + 5);
            column.setPreferredWidth(messageSize);
        }
        public void setTable(JTable table) {
            this.table = table;
        }

        public void setFormat(MessageFormat format) {
            this.format = format;
        }
        public void setTimeHeader(String timeHeader) {
            this.timeHeader = timeHeader;
        }
        public void setSourceHeader(String sourceHeader) {
            this.sourceHeader = sourceHeader;
        }
        public void setLevelHeader(String levelHeader) {
            this.levelHeader = levelHeader;
        }
        public void setMessageHeader(String messageHeader) {
            this.messageHeader = messageHeader;
        }

        public RingBuffer getBuffer() {
            return buffer;
        }
    }

    /**
     * A logging handler for use with {@link java.util.logging.Logger}
     */
    public static class LogHandler extends Handler {
        /**
         * There is nothing to release, since records go only to the shared model.
         */
        public void close() throws SecurityException {
        }

        public void flush() { }

        public void publish(LogRecord record) {
            // Records below the threshold never reach the buffer, and raising the threshold does
            // not remove rows already stored.
            if (record.getLevel().intValue() >= LogViewer.LOG_LEVEL.intValue()) {
                model.add(record);
            }
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction () {
            putValue(NAME, getString("closeActionName"));
            putValue(MNEMONIC_KEY, getInt("closeActionMnemonic"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(getString("closeActionAccelerator")));
        }
        public void actionPerformed(ActionEvent e) {
            // Disposing fires windowClosed, which frees the single-instance slot.
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    private class SaveAction extends AbstractAction {
        SaveAction () {
            putValue(NAME, getString("saveActionName"));
            putValue(MNEMONIC_KEY, getInt ("saveActionMnemonic"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(getString("saveActionAccelerator")));
        }

        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);

            chooser.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    // The filter only narrows what the chooser lists; the chosen name is checked
                    // again below.
                    return f.getName().toLowerCase().endsWith(".log");
                }

                public String getDescription() {
                    return getString("logFilesDescription");
                }
            });
            int r = chooser.showSaveDialog(dialog);
            String fileName;
            File f;
            if (r == JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile();
                fileName = f.getPath();
                // A name without the suffix gets it appended, so "trace" becomes "trace.log", and
                // the existence check uses that adjusted file.
                if (!(fileName.toLowerCase().endsWith(".log"))) {
                    fileName = fileName + ".log";
                    f = new File(fileName);
                }
                if (f.exists()) {
                    r = JOptionPane.showConfirmDialog(dialog,
                            format("confirmLogOverwrite", fileName),
                            getString("confirmLogOverwriteTitle"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (JOptionPane.YES_OPTION != r)
                        return;
                }
                FileHandler fh = null;
                try {
                    fh = new FileHandler(fileName);
                    fh.setFormatter(new SimpleFormatter());
                    // Level ALL lets every buffered record reach the file.
                    fh.setLevel(Level.ALL);

                    // write the ring buffer to the file
                    // flush and close
                    for (LogRecord record : model.getBuffer()) {
                        // Records are written oldest first, in the buffer's iteration order, each
                        // formatted by SimpleFormatter.
                        fh.publish(record);
                    }
                    fh.close();
                } catch (IOException ex) {
                    // A failure to open or write the file is reported in a dialog, not propagated.
                    JOptionPane.showMessageDialog(dialog,
                            ex.getMessage(),
                            getString("errorCannotSaveLog"),
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    if (fh != null) fh.close();
                }
            }
        }
    }

    private class ViewAction extends AbstractAction {
        ViewAction () {
            putValue(NAME, getString("viewActionName"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(getString("viewActionAccelerator")));
        }

        public void actionPerformed(ActionEvent e) {
            String sel = getSelectionAsString();
            if (sel != null) {
                // The prefix makes JOptionPane render the text as HTML inside a pre block, which
                // keeps the line breaks of the formatted record.
                sel = "<html><pre>" + sel;

                JOptionPane.showMessageDialog(dialog,
                        sel,
                        getString("viewActionTitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private class ClearAction extends AbstractAction {
        ClearAction () {
            putValue(NAME, getString("clearActionName"));
            putValue(MNEMONIC_KEY, getInt("clearActionMnemonic"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(getString("clearActionAccelerator")));

        }
        public void actionPerformed(ActionEvent e) {
            // Clearing empties the shared buffer, so the rows leave every table on this model and
            // later saves.
            model.clear();
        }
    }
    private class CopyAction extends AbstractAction {
        CopyAction () {
            putValue(NAME, getString("copyActionName"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(getString("copyActionAccelerator")));
        }
        public void actionPerformed(final ActionEvent e) {
            // Nothing is copied when no row is selected; otherwise the formatted record goes to
            // ClipboardPublisher.
            String sel = getSelectionAsString();
            if (sel != null)
                ClipboardPublisher.getInstance().publish(sel);
        }
    }

    private class LogViewerTransferHandler extends TransferHandler {
        protected Transferable createTransferable(JComponent c) {
            String sel = getSelectionAsString();
            // Returning null when no row is selected means no drag or copy transfer starts.
            if (sel == null) return null;
            return new StringSelection(sel);
        }

        public int getSourceActions(JComponent c) {
            return COPY|MOVE;
        }
    }

    private String getSelectionAsString() {
        SimpleFormatter f = new SimpleFormatter();
        // The selected row maps straight to a buffer index because rows are kept in buffer order,
        // oldest first; no selection gives null.
        int r = table.getSelectedRow();
        if (r == -1)
            return null;
        LogRecord record = model.getBuffer().get(r);
        // The record is rendered in the standard java.util.logging text form.
        return f.format(record);
    }

}

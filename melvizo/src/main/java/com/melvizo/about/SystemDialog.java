/*
 * Shows a read-only two-column table of OS and Java properties plus heap memory figures, and
 * refreshes the memory rows when the window is activated, after a forced garbage collection, and
 * every second while the update box is ticked. The constructor builds the layout through jbInit,
 * which ends by calling initial to fill a ten-row list owned by the inner table model.
 * updateSysMemInfo then swaps the last three rows of that list in place and tells the table to
 * redraw. The OK button, the update box, the force button and the timer share one listener, and
 * both OK and closing the window untick the box and stop the timer.
 */
package com.melvizo.about;

import com.melvizo.gui.CloseOnEscapeAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog to show system information about the VM and system
 * 
 */
public class SystemDialog extends JDialog implements ActionListener, WindowListener
{
    private JPanel panel1 = new JPanel();
    private JPanel jPanel1 = new JPanel();
    private JPanel jPanel2 = new JPanel();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JButton okButton = new JButton();

    private JScrollPane jScrollPane1 = new JScrollPane();
    private JTable infoTable = new JTable();
    private SystemTableModel systemTableModel;

    /**
     * Calls actionPerformed on this dialog every 1000 ms once started, but it is only started when
     * the update box is ticked.
     */
    private Timer timer = new Timer(1000, this); // Check once a second

    public SystemDialog(Frame frame, boolean modal)
    {
        super(frame, AboutStrings.lbl_System_Info, modal);

        // Registered early so windowActivated can refresh the memory rows each time the dialog
        // gains focus.
        addWindowListener(this);

        try
        {
            // Exceptions from layout or table setup are printed and construction continues.
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        setResizable(false);

        // Focus the ok for better keyboard service
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                okButton.requestFocus();
            }
        });

        okButton.requestFocusInWindow();
        // Make the default button the Ok button
        getRootPane().setDefaultButton(okButton);
        // make the window close on escape
        new CloseOnEscapeAction(this);

    }

    /**
     * Listen to the actions from the ok button, checkBox and the refresh timer
     * 
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Each known source is checked in turn; events from any other source are ignored.
        if (source.equals(okButton))
        {
            // stop the timer if it is running
            updateBox.setSelected(false);
            timer.stop();
            setVisible(false);
        }
        else if (source.equals(forceButton))
        {
            // Requests a collection, then re-reads the memory figures so any change shows at once.
            System.gc();
            updateSysMemInfo();
        }
        else if (source.equals(updateBox))
        {
            // The box state after the click decides: ticked starts the repeating timer, unticked
            // stops it.
            if (updateBox.isSelected())
            {
                // Update every second
                timer.start();
            }
            else
            {
                timer.stop();
            }
        }
        else if (source.equals(timer))
        {
            // Update the memory info
            updateSysMemInfo();
        }
    }

    /**
     * Just show the updated memory info
     */
    public void windowActivated(WindowEvent e)
    {
        // Refreshing on activation keeps the figures current even when auto-refresh is off.
        updateSysMemInfo();
    }

    public void windowClosed(WindowEvent e)
    {

    }

    /**
     * Stop the timer
     */
    public void windowClosing(WindowEvent e)
    {
        // Closing from the window frame does not go through the OK button, so the same shutdown is
        // repeated here.
        updateBox.setSelected(false);
        timer.stop();
    }

    public void windowDeactivated(WindowEvent e)
    {

    }

    public void windowDeiconified(WindowEvent e)
    {

    }

    public void windowIconified(WindowEvent e)
    {

    }

    public void windowOpened(WindowEvent e)
    {

    }

    /**
     * Update the table for the new memory info since it could be changing every 1 second
     */
    private void updateSysMemInfo()
    {
        Runtime rt = Runtime.getRuntime();
        // This is the model's own list, so edits to it change the table data directly.
        List<InfoHolder> tempArray = systemTableModel.getDataArray();

        // Clear the mem info
        tempArray.remove(9);
        tempArray.remove(8);
        tempArray.remove(7);

        tempArray.add(new InfoHolder(AboutStrings.lbl_Allocated_Memory, formatBytes(rt.totalMemory())
                + ""));
        tempArray.add(new InfoHolder(AboutStrings.lbl_Free_Memory, formatBytes(rt.freeMemory()) + ""));
        tempArray.add(new InfoHolder(AboutStrings.lbl_MAX_JVM_Memory, formatBytes(getMaxJVMMemory())
                + ""));
        // An event carrying only the model means every row may have changed, so the whole table is
        // redrawn.
        infoTable.tableChanged(new TableModelEvent(systemTableModel));
    }

    /**
     * Setup the gui
     * 
     * @throws Exception
     */
    private void jbInit() throws Exception
    {
        // Fixed size, kept because the constructor makes the dialog non-resizable.
        this.setSize(new Dimension(278, 322));
        panel1.setLayout(borderLayout1);
        jPanel1.setLayout(borderLayout2);
        okButton.setPreferredSize(new Dimension(130, 25));
        okButton.setText(AboutStrings.btn_OK);
        updateBox.setText(AboutStrings.btn_Update);
        forceButton.setText(AboutStrings.btn_Force_GC);

        // Two rows with no column count gives two columns for the four components: the force
        // button and a spacer panel on top, the update box and another spacer below.
        jPanel3.setLayout(gridLayout1);
        gridLayout1.setRows(2);
        gridLayout1.setVgap(5);
        getContentPane().add(panel1);
        panel1.add(jPanel1, BorderLayout.CENTER);
        jPanel1.add(jScrollPane1, BorderLayout.CENTER);
        jPanel1.add(jPanel3, BorderLayout.SOUTH);
        jPanel3.add(forceButton, null);
        jPanel3.add(jPanel5, null);
        jPanel3.add(updateBox, null);
        jPanel3.add(jPanel4, null);

        // Placing the table in the viewport lets the scroll pane show its header and scroll the
        // rows.
        jScrollPane1.getViewport().add(infoTable, null);
        panel1.add(jPanel2, BorderLayout.SOUTH); // button
        // panel
        jPanel2.add(okButton, null);

        okButton.addActionListener(this);
        updateBox.addActionListener(this);
        forceButton.addActionListener(this);
        // Must run after the components above exist, because it creates the model and attaches it
        // to infoTable.
        initial();
    }

    /**
     * Format bytes to MB
     * 
     * @param bytes
     * @return
     */
    private static String formatBytes(long bytes)
    {
        // Example: 1572864 bytes / 1048576 = 1.5, returned as "1.50 MB".
        double mb = ((double) bytes) / (1048576); // (1024*1024) == 1 MB in
        // bytes
        return DF_00.format(mb) + " MB";
    }

    /**
     * Two fixed decimals and at least one integer digit, e.g. 0.5 becomes "0.50".
     */
    private static final DecimalFormat DF_00 = new DecimalFormat("0.00");

    /**
     * Flag to see if the max memory is fixed
     */
    private static boolean maxMemWrong = System.getProperty("java.version").compareTo("1.4.2") < 0;

    /**
     * Get the max jvm memory if it is before 1.4.2 subtract 64mb
     * 
     * @return
     */
    public static long getMaxJVMMemory()
    {
        long result = Runtime.getRuntime().maxMemory();
        // maxMemWrong is set once at class load by a plain character-by-character comparison of
        // java.version, e.g. "1.4.1" sorts before "1.4.2" and sets it.
        if (maxMemWrong)
        {
            result -= 67108864; // subtract 64 MB
        }
        return result;
    }
    /**
     * These fields are declared after the constructor, but instance initializers run before its
     * body, so jbInit sees them built.
     */
    private JCheckBox updateBox = new JCheckBox();
    private JButton forceButton = new JButton();
    private JPanel jPanel3 = new JPanel();
    private BorderLayout borderLayout2 = new BorderLayout();
    private JPanel jPanel4 = new JPanel();
    private GridLayout gridLayout1 = new GridLayout();
    private JPanel jPanel5 = new JPanel();

    /**
     * Init the data for the InfoTable
     */
    private void initial()
    {
        systemTableModel = new SystemTableModel();
        // Row order is fixed: heading at 0, properties at 1 to 5, memory heading at 6, memory
        // values at 7 to 9. updateSysMemInfo depends on this order.
        List<InfoHolder> tempArray = new ArrayList<InfoHolder>(10);

        tempArray.add(new InfoHolder(AboutStrings.lbl_System_Properties, ""));
        tempArray.add(new InfoHolder("os.name", System.getProperty("os.name")));
        tempArray.add(new InfoHolder("os.version", System.getProperty("os.version")));
        tempArray.add(new InfoHolder("sun.os.patch.level", System.getProperty("sun.os.patch.level")));
        tempArray
                .add(new InfoHolder("java.runtime.version", System.getProperty("java.runtime.version")));
        tempArray.add(new InfoHolder("java.version", System.getProperty("java.version")));
        // Memory
        tempArray.add(new InfoHolder(AboutStrings.lbl_Memory, ""));

        Runtime rt = Runtime.getRuntime();
        tempArray.add(new InfoHolder(AboutStrings.lbl_Allocated_Memory, formatBytes(rt.totalMemory())
                + ""));
        tempArray.add(new InfoHolder(AboutStrings.lbl_Free_Memory, formatBytes(rt.freeMemory()) + ""));

        tempArray.add(new InfoHolder(AboutStrings.lbl_MAX_JVM_Memory, formatBytes(getMaxJVMMemory())
                + ""));
        systemTableModel.setInfoHolder(tempArray);

        infoTable.setModel(systemTableModel);
        // Only one row can be selected, and column 290 keeps the columns from being dragged.
        infoTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        infoTable.getTableHeader().setReorderingAllowed(false);

        getRootPane().setDefaultButton(okButton);

    }

    /**
     * Holder for the name value pairs
     * 
     */
    class InfoHolder
    {
        /**
         * A mutable name/value row, read by getValueAt and changed only through setValueAt or the
         * setters.
         */
        public InfoHolder(String name, String value)
        {
            this.name = name;
            this.value = value;

        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
        private String name;
        private String value;
    }

    /**
     * infoArray starts null, so setInfoHolder must be called before the table queries the model.
     */
    class SystemTableModel extends AbstractTableModel
    {
        public SystemTableModel()
        {
        }

        /**
         * Both columns hold strings
         * 
         * @param c
         * @return
         */
        @Override
        public Class<?> getColumnClass(int c)
        {
            if (c == 0)
                return String.class;
            if (c == 1)
                return String.class;

            // Any column other than 0 or 1 has no class.
            return null;
        }

        public int getColumnCount()
        {
            return 2;
        }

        /**
         * Appends without firing a model event, so the table shows the row only after a separate
         * change notification.
         */
        public void addRow(InfoHolder infoHolder)
        {
            infoArray.add(infoHolder);
        }

        public int getRowCount()
        {
            return infoArray.size();
        }

        public Object getValueAt(int row, int column)
        {
            // Rows or columns out of range give an empty string instead of throwing.
            if (row >= 0 && row < getRowCount())
            {
                InfoHolder tempHolder = infoArray.get(row);
                switch (column)
                {
                    case 0:
                        return tempHolder.getName();
                    case 1:
                        return tempHolder.getValue();
                    default:
                        return "";
                }
            }
            else
                return "";
        }

        /**
         * Is the cell editable if yes put an editor somewhere in this class.
         */
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // No cell is editable, so the table never calls setValueAt itself; only direct calls
            // change values.
            return false;
        }

        /**
         * Set the value if editable
         */
        @Override
        public void setValueAt(Object aValue, int row, int column)
        {
            // Out-of-range rows and other columns are ignored silently, and values are cast to
            // String.
            if (row >= 0 && row < getRowCount())
            {
                InfoHolder tempInfoHolder = infoArray.get(row);
                switch (column)
                {
                    case 0:
                        tempInfoHolder.setName((String) aValue);
                        break;
                    case 1:
                        tempInfoHolder.setValue((String) aValue);
                        break;
                }
            }
        }

        @Override
        public String getColumnName(int column)
        {
            String temp = "";
            if (column == 0)
                temp = AboutStrings.lbl_Name;
            else if (column == 1)
                temp = AboutStrings.lbl_Value;

            return temp;
        }

        public List<InfoHolder> getDataArray()
        {
            // Returns the live list, not a copy; edits appear in the table after a tableChanged.
            return infoArray;
        }

        public void setInfoHolder(List<InfoHolder> infoHolder)
        {
            // Keeps the caller's list by reference.
            this.infoArray = infoHolder;
        }
        private List<InfoHolder> infoArray;

    }
}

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

public class SystemDialog extends JDialog implements ActionListener, WindowListener {
    private JPanel panel1 = new JPanel();
    private JPanel jPanel1 = new JPanel();
    private JPanel jPanel2 = new JPanel();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JButton okButton = new JButton();
    private JScrollPane jScrollPane1 = new JScrollPane();
    private JTable infoTable = new JTable();
    private SystemTableModel systemTableModel;
    private Timer timer = new Timer(1000, this);
    private static final DecimalFormat DF_00 = new DecimalFormat("0.00");
    private static boolean maxMemWrong = System.getProperty("java.version").compareTo("1.4.2") < 0;
    private JCheckBox updateBox = new JCheckBox();
    private JButton forceButton = new JButton();
    private JPanel jPanel3 = new JPanel();
    private BorderLayout borderLayout2 = new BorderLayout();
    private JPanel jPanel4 = new JPanel();
    private GridLayout gridLayout1 = new GridLayout();
    private JPanel jPanel5 = new JPanel();

    public SystemDialog(Frame owner, boolean modal) {
        super(owner, AboutStrings.lbl_System_Info, modal);

        addWindowListener(this);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setResizable(false);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                okButton.requestFocus();
            }
        });
        okButton.requestFocusInWindow();
        getRootPane().setDefaultButton(okButton);
        new CloseOnEscapeAction(this);
    }


    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src.equals(okButton)) {
            updateBox.setSelected(false);
            timer.stop();
            this.setVisible(false);
        } else if (src.equals(forceButton)) {
            System.gc();
            updateSysMemInfo();
        } else if (src.equals(updateBox)) {
            if (updateBox.isSelected())
                timer.start();
            else
                timer.stop();
        } else if (src.equals(timer)) {
            updateSysMemInfo();
        }
    }

    public void windowActivated(WindowEvent e) {
        updateSysMemInfo();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        updateBox.setSelected(false);
        timer.stop();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    private void updateSysMemInfo() {
        Runtime rt = Runtime.getRuntime();
        List<InfoHolder> ih = systemTableModel.getDataArray();
        // Remove memory
        ih.remove(9);
        ih.remove(8);
        ih.remove(7);
        ih.add(new InfoHolder(AboutStrings.lbl_Allocated_Memory, formatBytes(rt.totalMemory())));
        ih.add(new InfoHolder(AboutStrings.lbl_Free_Memory, formatBytes(rt.freeMemory())));
        ih.add(new InfoHolder(AboutStrings.lbl_MAX_JVM_Memory, formatBytes(getMaxJVMMemory())));
        infoTable.tableChanged(new TableModelEvent(systemTableModel));
    }

    private void jbInit() throws Exception {
        this.setSize(new Dimension(278, 322));
        panel1.setLayout(borderLayout1);
        jPanel1.setLayout(borderLayout2);
        okButton.setPreferredSize(new Dimension(130, 25));
        okButton.setText(AboutStrings.btn_OK);
        updateBox.setText(AboutStrings.btn_Update);
        forceButton.setText(AboutStrings.btn_Force_GC);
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
        jScrollPane1.getViewport().add(infoTable, null);
        panel1.add(jPanel2, BorderLayout.SOUTH);
        jPanel2.add(okButton, null);
        okButton.addActionListener(this);
        updateBox.addActionListener(this);
        forceButton.addActionListener(this);
        initial();
    }

    private static String formatBytes(long bytes) {
        String ret = String.valueOf(DF_00.format(bytes / (1024.0 * 1024.0)));
        return new StringBuilder(ret).append(" MB").toString();
    }

    public static long getMaxJVMMemory() {
        long max = Runtime.getRuntime().maxMemory();
        if (maxMemWrong)
            max -= 64 * 1024 * 1024;
        return max;
    }

    private void initial() {
        systemTableModel = new SystemTableModel();
        List<InfoHolder> ih = new ArrayList<InfoHolder>(10);
        ih.add(new InfoHolder(AboutStrings.lbl_System_Properties, ""));
        ih.add(new InfoHolder("os.name", System.getProperty("os.name")));
        ih.add(new InfoHolder("os.version", System.getProperty("os.version")));
        ih.add(new InfoHolder("sun.os.patch.level", System.getProperty("sun.os.patch.level")));
        ih.add(new InfoHolder("java.runtime.version", System.getProperty("java.runtime.version")));
        ih.add(new InfoHolder("java.version", System.getProperty("java.version")));

        ih.add(new InfoHolder(AboutStrings.lbl_Memory, ""));
        Runtime rt = Runtime.getRuntime();
        ih.add(new InfoHolder(AboutStrings.lbl_Allocated_Memory, formatBytes(rt.totalMemory())));
        ih.add(new InfoHolder(AboutStrings.lbl_Free_Memory, formatBytes(rt.freeMemory())));
        ih.add(new InfoHolder(AboutStrings.lbl_MAX_JVM_Memory, formatBytes(getMaxJVMMemory())));

        systemTableModel.setInfoHolder(ih);
        infoTable.setModel(systemTableModel);
        infoTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        infoTable.getTableHeader().setReorderingAllowed(false);
        getRootPane().setDefaultButton(okButton);
    }

    class InfoHolder {
        private String name;
        private String value;

        public InfoHolder(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    class SystemTableModel extends AbstractTableModel {
        private List<InfoHolder> infoArray;

        public SystemTableModel() {

        }

        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0)
                return String.class;
            if (columnIndex == 1)
                return String.class;
            return null;
        }

        public int getColumnCount() {
            return 2;
        }

        public void addRow(InfoHolder info) {
            infoArray.add(info);
        }

        public int getRowCount() {
            return infoArray.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= getRowCount())
                return "";
            InfoHolder info = infoArray.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return info.getName();
                case 1:
                    return info.getValue();
                default:
                    return "";
            }
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= getRowCount())
                return;
            InfoHolder info = infoArray.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    info.setName((String) aValue);
                    break;
                case 1:
                    info.setValue((String) aValue);
                    break;
            }
        }

        public String getColumnName(int column) {
            String colName = "";
            if (column == 0)
                colName = AboutStrings.lbl_Name;
            else if (column == 1)
                colName = AboutStrings.lbl_Value;
            return colName;
        }

        public List<InfoHolder> getDataArray() {
            return infoArray;
        }

        public void setInfoHolder(List<InfoHolder> infoArray) {
            this.infoArray = infoArray;
        }
    }
}

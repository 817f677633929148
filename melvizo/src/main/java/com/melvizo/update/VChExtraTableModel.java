/*
 * A table model for per-channel calibration values that shares the channel key, the first two
 * calibration columns and the Enable flag with a VChTableModel. Columns 0 to 2 and the last column
 * are read from and written through to that model, while the other columns live in the local data
 * array. updateChannels sizes the table from the AINCARD section of the INI handler and fills it
 * from URCAL, and saveProperties writes the rows back to URCAL. setINI must be called before
 * either, and modified records edits made since the last load.
 */
package com.melvizo.update;

import com.melvizo.util.INIHandler;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;

class VChExtraTableModel extends AbstractTableModel {
    final String[] columnNames = {"Ch.","CAL1","CAL2","CAL3","CAL4","CAL5","CAL6","CAL7","CAL8","CAL9","CalCount", "Enable"};
    /**
     * Fixed at 100 rows; chCount marks how many are in use, so at most 100 channels fit.
     */
    Object[][] data = new Object[100][columnNames.length];

    int chCount = 0;
    INIHandler hardIni;
    boolean defON = true;
    boolean modified = false;
    boolean editable;
    VChTableModel vchModel;


    public VChExtraTableModel( boolean defON, boolean editable, VChTableModel vchModel) {
        this.defON = defON;
        this.editable = editable;
        this.vchModel = vchModel;
    }

    public void setINI(INIHandler hardIni) {
        this.hardIni = hardIni;
    }

    public boolean getModified() {
        return modified;
    }

    public void updateChannels() {
        int count=0;
        Hashtable ainh = hardIni.getProperties("AINCARD");
        // Returns without changing the table when AINCARD is missing.
        if( ainh == null ) return;
        count = Integer.parseInt((String)ainh.get("count"));
        clear();
        for(int i=1; i<=count; i++) {
            // number of channels depends on the card driver
            int n=0;
            // Driver codes not listed here add no rows. Example: two cards with drivers 1 and 6
            // give 8 + 16 = 24 rows.
            switch(Integer.parseInt((String)ainh.get("card"+i+".driver"))) {
                case 17:
                case 0:
                case 1: n = 8; break;
                case 6:
                case 8:
                case 18: n = 16; break;
                case 24: n = 5; break;
                case 2: n = 16; break;
                case 5: n = 16; break;
            }
            for(int j=0; j<n; j++)
                addChanel();
        }

        Hashtable hardh = hardIni.getProperties("URCAL");
        if( hardh != null ) {
        try {
            for(int i=1; i<=chCount; i++) {
                // Each URCAL entry Vn holds whitespace-separated calibration values followed by
                // one enable flag, so '10 20 30 1' gives CalCount 3, CAL1 to CAL3 = 10, 20, 30 and
                // Enable true; CAL1 and CAL2 reach vchModel columns 1 and 2 through setValueAt.
                String values = (String)hardh.get("V"+i);
                if( values != null ) {
                    StringTokenizer st = new StringTokenizer(values);
                    int calCount = st.countTokens()-1;
                    setValueAt(String.valueOf(calCount), i-1, columnNames.length-2);
                    for(int j=1; st.hasMoreTokens() && j <= calCount; j++) {
                        setValueAt(st.nextToken(),i-1,j);
                    }
                    if(st.hasMoreTokens()) {
                        if(st.nextToken().equals("1"))
                            setValueAt(new Boolean(true),i-1,columnNames.length-1);
                        else
                            setValueAt(new Boolean(false),i-1,columnNames.length-1);
                    }
                }
            }
        } catch(Exception e) { }
        }
        // The loads above set modified through setValueAt, so both flags are reset after the
        // refresh.
        fireTableDataChanged();
        modified = false;
        vchModel.modified = false;
    }

    /**
     * Only the local columns are initialised, because key, CAL1, CAL2 and Enable come from
     * vchModel; CalCount defaults to '2'.
     */
    public void addChanel() {
        data[chCount][3] = "";
        data[chCount][4] = "";
        data[chCount][5] = "";
        data[chCount][6] = "";
        data[chCount][7] = "";
        data[chCount][8] = "";
        data[chCount][9] = "";
        data[chCount][columnNames.length-2] = "2";
        chCount++;
    }

    /**
     * Replaces the whole URCAL section with count plus, for each row, key.calcount and key mapped
     * to the values and flag. CalCount that is empty, non-numeric or outside 2 to 9 becomes 2, and
     * blank values become 0; for example, CAL1 '5', CAL2 empty, CalCount '12' and enabled give '5
     * 0 1'.
     */
    public void saveProperties() {
        Hashtable h = hardIni.getProperties("URCAL");
        if(h == null) {
            h = new Hashtable();
            hardIni.addSection(h, "URCAL");
        }
        h.clear();
        h.put("count", String.valueOf(chCount));
        for(int i=0; i<chCount; i++) {
            String flag;
            if( ((Boolean) getValueAt(i,columnNames.length-1)).booleanValue() )
                flag = "1";
            else
                flag = "0";
            String s = (String)getValueAt(i,columnNames.length-2);
            if(s==null || s.equals("")) s="2";
            int calCount=0;
            try {
                calCount=Integer.parseInt(s);
            } catch(Exception e) { calCount=2; }
            if(calCount < 2 || calCount > 9)
                calCount=2;

            // The row key is the channel name taken from vchModel column 0.
            String key = (String)getValueAt(i,0);
            h.put(key+".calcount",String.valueOf(calCount));
            StringBuffer vals = new StringBuffer();
            for(int j=1; j <= calCount; j++) {
                String v = (String)getValueAt(i,j);
                if(v==null || v.equals("")) {
                    vals.append("0 ");
                } else {
                    vals.append(v).append(' ');
                }
            }
            vals.append(flag);
            h.put(key, vals.toString());
        }
    }

    /**
     * Only the row count is reset; the array contents stay and are overwritten by addChanel.
     */
    public void clear() {
        modified = false;
        chCount=0;
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return chCount;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Columns 0 to 2 and Enable map to vchModel columns 0 to 3; the rest are local.
     */
    public Object getValueAt(int row, int col) {
        if(col < 3) {
            return vchModel.getValueAt(row, col);
        } else if (col == columnNames.length-1) {
            return vchModel.getValueAt(row, 3);
        } else {
            return data[row][col];
        }
    }

    /**
     * Boolean lets a JTable show the Enable column as a check box.
     */
    public Class getColumnClass(int col) {
        if(col == columnNames.length-1)
            return Boolean.class;
        else
            return String.class;
    }

    public boolean isCellEditable(int row, int col) {
        if(col == 0)
            return false;
        return editable;
    }

    /**
     * Every column is also cached in data, so modified is judged against that cache; columns below
     * 3 and Enable are also forwarded to vchModel.
     */
    public void setValueAt(Object value, int row, int col) {
        if(data[row][col] == null || !data[row][col].equals(value))
            modified = true;
        data[row][col] = value;
        if(col < 3) {
            vchModel.setValueAt(value, row, col);
        } else if (col == columnNames.length-1) {
            vchModel.setValueAt(value, row, 3);
        }
        fireTableCellUpdated(row, col);
    }
}

/*
 * Builds a Swing table of voltage channels, one row per channel named V1, V2 and so on, with two
 * calibration strings and an enable flag, all taken from a hardware INI handler. updateChannels
 * reads the AINCARD section, derives a channel count for each card from its driver number and
 * calls addChanel that many times. addChanel fills the next row from the PNEUMATIC or LVDT
 * section, or else from built-in defaults. The field chCount is both the next free row and the row
 * count the table reports, and saveProperties writes the rows back to the URCAL section. setINI
 * must be called before any of these, as each dereferences hardIni.
 */
package com.melvizo.update;

import com.melvizo.util.INIHandler;

import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

class VChTableModel extends AbstractTableModel {

  final String[] columnNames = { "Ch.", "CAL1", "CAL2", "Enable" };

  /**
   * Fixed capacity of 100 rows; only the first chCount rows are shown, and an addChanel call with
   * chCount at 100 throws ArrayIndexOutOfBoundsException.
   */
  Object[][] data    = new Object[100][4];
  int    chCount     = 0;

  INIHandler hardIni;

  /**
   * Initial enable flag for rows 0 to 4 only; later rows always start disabled.
   */
  boolean defON = true;
  /**
   * Raised by setValueAt when a cell gets a value unequal to its old one, and reset by clear.
   */
  boolean modified = false;
  /**
   * When false, isCellEditable rejects every cell, so the table is read-only.
   */
  boolean editable;

  public VChTableModel(boolean defON,boolean editable) {
    this.defON = defON;
    this.editable = editable;
  }

  public void setINI(INIHandler hardIni) {
    this.hardIni = hardIni;
  }

  public boolean getModified() {
    return modified;
  }

  /**
   * Überträgt die im Hardware-INI eingetragenen AIN Kanäle in die
   * Tabelle. Es wird lediglich die Anzahl der Kanäle übernommen.
   */
  public void updateChannels() {

    Hashtable
    hwParameters;

    // This local chCount holds only the current card's channel count and hides the field; the
    // field itself advances inside addChanel.
    int driverID,
        chCount;

    // Alle vorhandenen Parameter holen
    hwParameters = hardIni.getProperties("AINCARD");
    if (hwParameters == null) return;

    // Integer.parseInt throws NumberFormatException if the count key is absent or not a number.
    int cardCount = Integer.parseInt   ((String)hwParameters.get("count"));

    // Rows are reset before refilling, so repeated calls rebuild the table instead of appending to
    // it.
    clear();
    for (int card = 1; card <= cardCount; card++) {
      String str = (String)hwParameters.get("card" + card + ".driver");
      driverID   = Integer.parseInt(str);

      // Anzahl der Kanäle holen
      switch (driverID) {
        // 1U8M
        case 5:  // Mikroverstärker
        case 6:  // 75-fach 0-10V
        case 8:  chCount = 16; break;

        // 2U4S
        case 0:  // Normal
        case 1:  // Ionenstromverstärker
        case 17: chCount = 8; break;

        // Isopod
        case 2:  chCount = 16; break;

        //5U
        case 24: chCount = 5; break;

        case 18: chCount = 16; break;

        // kein Kanal
        default: chCount = 0;
      }
      for (int ch = 0; ch < chCount; ch++) this.addChanel();
    }

    // Views informieren
    fireTableDataChanged();
  }

  /**
   * Fügt einen Kanal in die Tabelle ein.
   */
  public void addChanel() {
    String
    cal1 = "0",
    cal2 = "0";

    Hashtable
    hwParameters;

    int count;
    boolean
    found = false;

    // Alle vorhandenen Parameter holen
    hwParameters = hardIni.getProperties("PNEUMATIC");
    if (hwParameters != null) {
      // Anzahl der Barts holen
      count = Integer.parseInt((String)hwParameters.get("count"));
      // Vakuum-Kanal Bez. aus Ch-Nummer erstellen
      String ch = String.valueOf(chCount+1);
      for (int i = 1; i <= count; i++) {
        if (((String)hwParameters.get("card" + i + ".mpch")).equals(ch)) {
          cal1 = (String)hwParameters.get("card" + i + ".mpch.cal1");
          cal2 = (String)hwParameters.get("card" + i + ".mpch.cal2");
          // Einmal gleich mit übernehmen
          data[0][1] =         (String)hwParameters.get("card" + i + ".ipch.cal1");
          data[0][2] =         (String)hwParameters.get("card" + i + ".ipch.cal2");
          found = true;
          break;
        }
      }
    }

    // Nur, wenn noch nicht gefunden
    if (!found) {
      // The LVDT section is consulted only when no pneumatic card claimed this channel, so
      // PNEUMATIC takes precedence.
      hwParameters = hardIni.getProperties("LVDT");
      if (hwParameters != null) {
        // Anzahl der Barts holen
        count = Integer.parseInt((String)hwParameters.get("count"));
        // Vakuum-Kanal Bez. aus Ch-Nummer erstellen
        String ch = String.valueOf(chCount+1);
        for (int i = 1; i <= count; i++) {
          if (((String)hwParameters.get("card" + i + ".vch")).equals(ch)) {
            cal1 = (String)hwParameters.get("card" + i + ".cal1");
            cal2 = (String)hwParameters.get("card" + i + ".cal2");
            found = true;
            break;
          }
        }
      }
    }

    data[chCount][0] = "V" + (chCount+1);

    // Linearisierungsparameter
    if (found) {
      data[chCount][1] = cal1;
      data[chCount][2] = cal2;
    } else {
      // Defaults by row index: 0 to 4 get 0 and 3000, 5 to 7 get -0.2 and 0.2, 8 and above get -1
      // and 1; e.g. row 6 (V7) gets -0.2 and 0.2.
      if (chCount < 5) {
        // Standard-Vakuumkanäle
        data[chCount][1] = "0";
        data[chCount][2] = "3000";
      } else if (chCount < 8) {
        // Kraftsensor
        data[chCount][1] = "-0.2";
        data[chCount][2] = "0.2";
      } else {
        // UR-Eingänge
        data[chCount][1] = "-1";
        data[chCount][2] = "1";
      }
    }
    if (chCount < 5) {
      data[chCount][3] = new Boolean(defON);
    } else {
      data[chCount][3] = new Boolean(false);
    }

    // Incremented last, because every write above indexes the new row by the old count.
    chCount++;
  }

  public void saveProperties() {
    Hashtable properties;

    // Alte Properties holen und löschen
    properties = hardIni.getProperties("URCAL");
    // Neue erstellen, wenn keine da sind
    if (properties == null) {
      properties = new Hashtable();
      hardIni.addSection(properties, "URCAL");
    }
    // The section is emptied before refilling, so entries for channels no longer in the table do
    // not remain in it.
    properties.clear();

    // Grenzen schreiben
    properties.put("count", String.valueOf(chCount));
    // Each row becomes one entry keyed by its channel name, holding both calibration values and 1
    // or 0 for enabled; e.g. V1 with 0, 3000 and enabled is stored as V1 -> "0 3000 1".
    for (int row = 0; row < chCount; row++) {
      String enable;
      if (((Boolean)data[row][3]).booleanValue()) {
        enable = "1";
      } else {
        enable = "0";
      }
      // Grenzen + aktiv Flag schreiben
      properties.put((String)data[row][0],data[row][1]+" "+data[row][2]+" "+enable);
    }
  }

  /**
   * Only the row count is reset; old cell contents stay in data but are hidden because getRowCount
   * returns chCount.
   */
  public void clear() {
    modified = false;
    chCount = 0;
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

  public Object getValueAt(int row, int col) {
    return data[row][col];
  }

  public Class<?> getColumnClass(int col) {
    // The last column reports Boolean so JTable draws it as a checkbox; all others are plain
    // strings.
    if (col == columnNames.length-1) {
      return Boolean.class;
    } else {
      return String.class;
    }
  }

  public boolean isCellEditable(int row, int col) {
    // Column 0 holds the channel name and is never editable.
    if (col == 0 || (!editable)) {
      return false;
    } else {
      return true;
    }
  }

  public void setValueAt(Object value, int row, int col) {
    // modified is raised only when the new value differs, so re-entering the same text leaves it
    // false; the cell is stored and repainted either way.
    if (!data[row][col].equals(value)) modified = true;
    data[row][col] = value;
    fireTableCellUpdated(row,col);
  }
}

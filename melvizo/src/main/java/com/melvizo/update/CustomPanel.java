/*
 * Builds a device description in INI form: a name, a description, a base address and an ordered
 * list of card types picked from a fixed set. The card is written to a temporary file, and each
 * picked type's properties are copied from defaults.ini, which is loaded into iniHandler. The file
 * is then reloaded into newCard, whose DEVICE section getCard returns. The Edit button opens the
 * same file in a TextEditor and fills the fields and list back from it. The changed flag decides
 * whether the file is rebuilt from the lists or only its three DEVICE fields are updated.
 */
package com.melvizo.update;

import com.melvizo.swing.SpringUtilities;
import com.melvizo.util.INIHandler;
import com.melvizo.util.TextEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class CustomPanel extends JPanel implements ActionListener{
  /**
   * A picked type is written with properties only when defaults.ini has a section of exactly this
   * name.
   */
  String available[] = 	{"AINCARD","AOUTCARD","DINCARD",
                     "DOUTCARD","DISPLAY","LVDTCARD"};
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel nameLabel = new JLabel();
  JTextField nameField = new JTextField();
  JLabel descLabel = new JLabel();
  JTextField descField = new JTextField();
  JLabel addrLabel = new JLabel();
  JTextField addrField = new JTextField();
  JScrollPane availScroll = new JScrollPane();
  JList availList = new JList(available);
  JPanel jPanel1 = new JPanel(new SpringLayout());
  JButton addButton = new JButton();
  JButton remButton = new JButton();
  JScrollPane addScroll = new JScrollPane();
  DefaultListModel<String> addedModel = new DefaultListModel<String>();
  JList addedList = new JList(addedModel);
  JButton editButton = new JButton();
  JDialog dialog;
  TextEditor editor;
  File tempFile;
  INIHandler iniHandler= new INIHandler();
  INIHandler newCard;
  /**
   * Starts true so that the first createCard call writes the file.
   */
  boolean changed = true;

  public CustomPanel(JDialog dialog) {
    try {
      jbInit();
    }catch(Exception ex) {
      ex.printStackTrace();
    }
    this.dialog = dialog;
    try {
      // If the temp file can't be created, tempFile stays null, createCard does nothing and
      // getCard returns null.
      tempFile = File.createTempFile("hardware",null);
      tempFile.deleteOnExit();
    }catch(Exception e) {}
    iniHandler.loadProperties(getClass().getClassLoader().getResourceAsStream("defaults.ini"));
  }

  /**
   * Rebuilds or updates the card without opening the editor.
   */
  public Hashtable<String, String> getCard() {
    createCard(false);
    return newCard == null ? null : newCard.getProperties("DEVICE");
  }

  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    // The same type can be added more than once, and each copy becomes its own numbered section.
    if(command.equals(">")) {
      String s = (String)availList.getSelectedValue();
      if(s != null) {
        addedModel.addElement(s);
        changed = true;
      }
    }else if(command.equals("<")) {
      int i = addedList.getSelectedIndex();
      if(i > -1) {
        addedModel.removeElementAt(i);
        changed = true;
      }
    }else if(command.equals("Edit")) {
      createCard(true);
    }
  }

  // writes the card to the temp file (or saves the loaded one), optionally lets the user edit it, then reloads it
  private void createCard(boolean edit) {
      // Leaves newCard as it was when there is no temp file.
      if(tempFile == null) return;
      if(changed) {
        // Example: name Pump with AINCARD and DISPLAY picked writes name=Pump, sectioncount=2,
        // section1.name=AINCARD, one section1.<key> line per AINCARD key, then the same for
        // section2. Keys come in Hashtable order, and write errors are ignored.
        try (FileWriter writer = new FileWriter(tempFile)) {
          writer.write("[DEVICE]\n");
          writer.write("name=" + nameField.getText() + "\n");
          writer.write("descr=" + descField.getText() + "\n");
          writer.write("addr=" + addrField.getText() + "\n");
          writer.write("sectioncount=" + addedModel.size() + "\n");
          for(int i = 0; i < addedModel.size(); i++) {
            Hashtable h = iniHandler.getProperties(addedModel.get(i));
            // A type with no defaults section gets no lines at all, yet it still counts toward
            // sectioncount and its index.
            if(h != null) {
              Enumeration enu = h.keys();
              writer.write("section" + (i+1) +".name=" + addedModel.get(i) + "\n");
              while(enu.hasMoreElements()) {
                String key = (String)enu.nextElement();
                writer.write("section" + (i+1) + "." +
                             key + "=" + h.get(key) + "\n");
              }
            }
          }
        }catch(Exception ex) {
        }
      }else {
        // With no list change, the loaded card is kept, so section text from an earlier edit is
        // not overwritten by rebuilding.
        newCard.setProperty("DEVICE", "name", nameField.getText());
        newCard.setProperty("DEVICE", "descr", descField.getText());
        newCard.setProperty("DEVICE", "addr", addrField.getText());
        newCard.saveProperties();
      }

      if(edit) {
        if(editor == null) {
          editor = new TextEditor(dialog);
        }
        editor.loadFile(tempFile);
        editor.setVisible(true);
      }

      if(newCard == null) newCard = new INIHandler();
      // Cleared before loading, so later calls take the update branch until the list changes
      // again.
      changed = false;
      newCard.loadProperties(tempFile);
      // After editing, the fields and the list are refilled from the file. A missing or
      // non-numeric sectioncount shows an error and leaves the list empty.
      if(edit) {
        Hashtable table = newCard.getProperties("DEVICE");
        nameField.setText((String)table.get("name"));
        descField.setText((String)table.get("descr"));
        addrField.setText((String)table.get("addr"));
        try {
          addedModel.clear();
          int count = Integer.parseInt((String)table.get("sectioncount"));
          for(int i = 1; i <= count; i++) {
            addedModel.addElement((String)table.get("section" + i + ".name"));
          }
        }catch(Exception ex) {
          JOptionPane.showMessageDialog(this,
                                        "Error in file!","Error",JOptionPane.ERROR_MESSAGE);
        }
      }
  }

  /**
   * Labels sit in column 0 and the fields in columns 1 and 2, with the address field in column 1
   * only. The two lists have vertical weight 1.0, so they take any extra height, and the > and <
   * buttons are stacked in a 2x1 compact grid between them.
   */
  void jbInit() throws Exception {
    nameLabel.setText("Name");
    this.setLayout(gridBagLayout1);
    descLabel.setText("Description");
    addrLabel.setText("Base Addr");
    availScroll.setPreferredSize(new Dimension(100, 110));
    addButton.setText(">");
    addButton.addActionListener(this);
    remButton.setText("<");
    remButton.addActionListener(this);
    addScroll.setPreferredSize(new Dimension(100, 110));
    editButton.setText("Edit");
    editButton.addActionListener(this);
    this.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    this.add(nameField, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    this.add(descLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    this.add(descField, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    this.add(addrLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    this.add(addrField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    this.add(availScroll, new GridBagConstraints(0, 3, 1, 2, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));
    this.add(jPanel1, new GridBagConstraints(1, 3, 1, 2, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    this.add(addScroll, new GridBagConstraints(2, 3, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 5), 0, 0));
    this.add(editButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    jPanel1.add(addButton, null);
    jPanel1.add(remButton, null);
    SpringUtilities.makeCompactGrid(jPanel1, 2, 1, 5, 5, 5, 5);
    addScroll.getViewport().add(addedList, null);
    availScroll.getViewport().add(availList, null);
  }
}

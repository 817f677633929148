/*
 * Shows a modal dialog for editing one text file in a JEditorPane, with Open, Save and Save As
 * toolbar buttons. Each button carries an action command that actionPerformed dispatches on: Open
 * goes through loadFile, and both save paths write the pane's content to the file field, which
 * loadFile and the choosers set. The modified flag turns true only after a successful save, and
 * isModified reports it to callers.
 */
package com.melvizo.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class TextEditor extends JDialog implements ActionListener {
  
  JToolBar    toolBar       = new JToolBar();
  JButton     openButton    = new JButton();
  JButton     saveButton    = new JButton();
  JButton     saveAsButton  = new JButton();
  
  JScrollPane scrollPane    = new JScrollPane();
  JEditorPane editPane      = new JEditorPane();
  
  /**
   * The file the editor reads from and saves to; null until loadFile or a chooser sets it, and
   * also the start directory for the choosers.
   */
  File        file;
  boolean     modified      = false;
  
  public TextEditor(JDialog parent) {
    // The true flag makes the dialog modal, so showing it blocks input to the parent until it
    // closes.
    super(parent,"Editor",true);
    
    // A failure while building the toolbar is only printed; sizing and placement still happen.
    try {
      jbInit();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    setSize(500,400);
    // Places the dialog at the parent's top-left corner; parent must not be null.
    setLocation(parent.getLocation());
  }
  
  public void actionPerformed(ActionEvent evt) {
    String cmd = evt.getActionCommand();
    if (cmd.equals("Open")) {
      JFileChooser fc = new JFileChooser();
      
      if (file != null) fc.setCurrentDirectory(file.getParentFile());
      
      if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        file = fc.getSelectedFile();
        loadFile(file);
        setTitle("Editor - "+file.getName());
      }
    } else if (cmd.equals("Save")) {
      // With no file chosen yet, new FileWriter(null) throws NullPointerException, which the catch
      // turns into the error dialog.
      try (FileWriter writer = new FileWriter(file)) {
        editPane.write(writer);
        modified = true;
      } catch(Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, "File could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
      }
    } else if (cmd.equals("SaveAs")) {
      JFileChooser fc = new JFileChooser();
      if (file != null) fc.setCurrentDirectory(file.getParentFile());
      if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        file = fc.getSelectedFile();
        
        try (FileWriter writer = new FileWriter(file)) {
          editPane.write(writer);
          setTitle("Editor - "+file.getName());
          modified = true;
        } catch(Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(this, "File could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
  
  public void loadFile(File file) {
    if(file.exists()) {
      try (FileInputStream in = new FileInputStream(file)) {
        editPane.read(in,null);
      } catch(Exception ex) {
        JOptionPane.showMessageDialog(this, "File could not be read.", "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
    // The file is remembered even when it does not exist, so a later Save creates it at that path.
    this.file = file;
    setTitle("Editor - "+file.getName());
  }
  
  public boolean isModified() {
    return modified;
  }
  
  private void jbInit() throws Exception {
    
    // Icons are resolved from the classpath under images/ through the class loader.
    URL url = getClass().getClassLoader().getResource("images/Open16.gif");
    openButton.setIcon(new ImageIcon(url));
    openButton.setActionCommand("Open");
    openButton.setToolTipText("Offnen");
    
    openButton.addActionListener(this);
    toolBar.setFloatable(false);
    
    url = getClass().getClassLoader().getResource("images/Save16.gif");
    saveButton.setIcon(new ImageIcon(url));
    saveButton.setToolTipText("Speichern");
    saveButton.setActionCommand("Save");
    saveButton.addActionListener(this);
    
    url = getClass().getClassLoader().getResource("images/SaveAs16.gif");
    saveAsButton.setIcon(new ImageIcon(url));
    saveAsButton.setToolTipText("Speichern Unter");
    saveAsButton.setActionCommand("SaveAs");
    saveAsButton.addActionListener(this);
    
    getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
    toolBar.add(openButton, null);
    toolBar.add(saveButton, null);
    toolBar.add(saveAsButton, null);
    
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().add(editPane, null);
    
    scrollPane.setPreferredSize(new Dimension(400, 300));
  }
}

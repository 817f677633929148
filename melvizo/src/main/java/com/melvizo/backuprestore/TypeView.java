/*
 * Builds a small Swing panel that asks the user to choose between backup and restore, with backup
 * preselected. The constructor builds the widgets once, getView returns that same panel for a
 * caller to embed, and isBackup reads the current choice.
 */
package com.melvizo.backuprestore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TypeView
{
  private JPanel jpnlView;
  private JRadioButton jrbBackup;
  private JRadioButton jrbRestore;
  /**
   * Grouping the two radio buttons makes them mutually exclusive, so checking only the backup
   * button is enough to know the choice.
   */
  private ButtonGroup group;

  public TypeView()
  {
    initView();
  }
  
  private void initView()
  {
    jpnlView = new JPanel( new BorderLayout());
    jpnlView.setBorder( BorderFactory.createEmptyBorder( 10,10,10,10));

    // Passing true preselects backup, so one option is selected before the user clicks.
    jrbBackup = new JRadioButton( "Backup", true);
    jrbRestore = new JRadioButton( "Restore");
    group = new ButtonGroup();
    group.add( jrbBackup);
    group.add( jrbRestore);

    JPanel jpnlOptions = new JPanel( new GridBagLayout());
    // Grid rows 0, 1 and 2 stack the label and buttons in one west-aligned column, and the
    // buttons' left inset of 10 indents them under the label.
    jpnlOptions.add( new JLabel( "Plese select action you want to perform:"),
                     new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets( 0, 0, 10, 0), 0, 0));
    jpnlOptions.add( jrbBackup,
                     new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets( 0, 10, 5, 0), 0, 0));
    jpnlOptions.add( jrbRestore,
                     new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets( 0, 10, 10, 0), 0, 0));

    jpnlView.add(jpnlOptions, BorderLayout.CENTER);
  }
  
  public Component getView()
  {
    return jpnlView;
  }
  
  public boolean isBackup()
  {
    // Returning false means restore is selected.
    return jrbBackup.isSelected();
  }
}

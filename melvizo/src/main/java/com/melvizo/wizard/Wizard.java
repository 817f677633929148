/*
 * Runs a modal dialog that shows registered pages one at a time in a CardLayout, with Back,
 * Next/Finish and Cancel buttons. registerWizardPanel stores each descriptor by its identifier and
 * adds its component as a card named by identifier.toString(). setCurrentPanel switches cards and
 * calls the hide and display hooks. The buttons ask the current descriptor where to go, so
 * setCurrentPanel must be called before showModalDialog.
 */
package com.melvizo.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * A dialog that shows the registered pages one at a time, with Back,
 * Next/Finish and Cancel.
 */
public class Wizard {
  private JDialog dialog;
  private CardLayout cards = new CardLayout();
  private JPanel cardPanel = new JPanel(cards);
  private Map<Object, WizardPanelDescriptor> panels = new HashMap<Object, WizardPanelDescriptor>();
  private WizardPanelDescriptor current;
  private JButton backButton = new JButton(new AbstractAction("< Back") {
    public void actionPerformed(ActionEvent e) {
      // On the first page the back identifier is null; HashMap.get(null) returns null, so
      // setCurrentPanel leaves the page unchanged.
      setCurrentPanel(current.getBackPanelDescriptor());
    }
  });
  private JButton nextButton = new JButton(new AbstractAction("Next >") {
    public void actionPerformed(ActionEvent e) {
      Object next = current.getNextPanelDescriptor();
      // FINISH comes first in the comparison, so a null next identifier does not throw;
      // setCurrentPanel(null) then keeps the current page.
      if (WizardPanelDescriptor.FINISH.equals(next)) {
        // Only Finish runs the hide hook before closing; Cancel and the window's close button
        // dispose without it.
        current.aboutToHidePanel();
        dialog.dispose();
      } else {
        setCurrentPanel(next);
      }
    }
  });
  private JButton cancelButton = new JButton(new AbstractAction("Cancel") {
    public void actionPerformed(ActionEvent e) {
      dialog.dispose();
    }
  });

  public Wizard(String title) {
    dialog = new JDialog((java.awt.Frame) null, title, true);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(backButton);
    buttons.add(nextButton);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout());
    south.add(new JSeparator(), BorderLayout.NORTH);
    south.add(buttons, BorderLayout.CENTER);
    cardPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    dialog.getContentPane().add(cardPanel, BorderLayout.CENTER);
    dialog.getContentPane().add(south, BorderLayout.SOUTH);
  }

  public void registerWizardPanel(WizardPanelDescriptor descriptor) {
    descriptor.setWizard(this);
    panels.put(descriptor.getPanelDescriptorIdentifier(), descriptor);
    // setCurrentPanel shows the card by the same toString() name.
    cardPanel.add(descriptor.getPanelComponent(), descriptor.getPanelDescriptorIdentifier().toString());
  }

  /** hides the page shown and shows the one registered under id */
  public void setCurrentPanel(Object id) {
    WizardPanelDescriptor next = panels.get(id);
    // An unknown identifier leaves the page, the buttons and the hooks untouched.
    if (next == null) {
      return;
    }
    if (current != null) {
      current.aboutToHidePanel();
    }
    current = next;
    // The buttons are reset on every page change, so a page that had disabled Next or Cancel
    // starts fresh.
    setBackButtonEnabled(current.getBackPanelDescriptor() != null);
    nextButton.setText(WizardPanelDescriptor.FINISH.equals(current.getNextPanelDescriptor()) ? "Finish" : "Next >");
    setNextFinishButtonEnabled(true);
    setCancelButtonEnabled(true);
    // Runs after the buttons are reset, so a page can disable Next here; displayingPanel then runs
    // once the card is visible.
    current.aboutToDisplayPanel();
    cards.show(cardPanel, id.toString());
    current.displayingPanel();
  }

  /** shows the wizard and returns when it is closed */
  public void showModalDialog() {
    // CardLayout's preferred size is the largest card's, so every page must be registered before
    // this call for the dialog to fit it.
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    // The dialog is modal, so this call blocks until the dialog is disposed.
    dialog.setVisible(true);
  }

  public void setNextFinishButtonEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
  }

  public void setBackButtonEnabled(boolean enabled) {
    backButton.setEnabled(enabled);
  }

  public void setCancelButtonEnabled(boolean enabled) {
    cancelButton.setEnabled(enabled);
  }
}

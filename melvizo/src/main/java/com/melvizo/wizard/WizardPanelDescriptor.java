package com.melvizo.wizard;

import java.awt.Component;

/**
 * One page of a {@link Wizard}: its component, its identifier, the pages before
 * and after it, and the hooks the wizard calls as it moves.
 */
public class WizardPanelDescriptor {
  /** returned by getNextPanelDescriptor() on the last page */
  public static final String FINISH = "FINISH";

  private Wizard wizard;
  private Component panel;
  private Object identifier;

  public WizardPanelDescriptor() {
  }

  public WizardPanelDescriptor(Object identifier, Component panel) {
    this.identifier = identifier;
    this.panel = panel;
  }

  public final Wizard getWizard() {
    return wizard;
  }

  final void setWizard(Wizard wizard) {
    this.wizard = wizard;
  }

  public final Component getPanelComponent() {
    return panel;
  }

  public final void setPanelComponent(Component panel) {
    this.panel = panel;
  }

  public final Object getPanelDescriptorIdentifier() {
    return identifier;
  }

  public final void setPanelDescriptorIdentifier(Object identifier) {
    this.identifier = identifier;
  }

  /** the identifier of the next page, FINISH on the last one */
  public Object getNextPanelDescriptor() {
    return null;
  }

  /** the identifier of the previous page, null on the first one */
  public Object getBackPanelDescriptor() {
    return null;
  }

  public void aboutToDisplayPanel() {
  }

  public void displayingPanel() {
  }

  public void aboutToHidePanel() {
  }
}

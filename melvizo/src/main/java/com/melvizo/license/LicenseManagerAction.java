/*
 * Action that opens a new license manager dialog over the given frame for viewing, adding and
 * removing licenses.
 */
package com.melvizo.license;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LicenseManagerAction extends AbstractAction{

   private Frame topFrame;

   public LicenseManagerAction(Frame fr){
      super("License Manager");
      topFrame = fr;
   }

   public void actionPerformed(ActionEvent ae){
      new LicenseManager().showDialog(topFrame);
   }
}

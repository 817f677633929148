/*
 * Decides whether a named program may run on this computer: it decrypts the program's license
 * file, then checks the program name, the computer ID and the expiry. It also offers a modal
 * dialog for adding and removing license files. checkLicense looks in a Melvizo folder under the
 * user's home and, optionally, in an extra directory. When the file is missing or fails a check,
 * it shows the dialog and retries until a valid license is read or the window is closed. The
 * dialog is rebuilt by init each time and shares compInfo, startApp, extraDir and closed with the
 * checking code.
 */
package com.melvizo.license;

import com.melvizo.crypto.EncDecUtils;
import com.melvizo.util.CustomFileFilter;
import com.melvizo.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class LicenseManager{


	private JDialog jdlgLicense;
	private EncDecUtils encDecUtils;
	private ComputerInfo compInfo;
	private JTextField jtfCompId;
	private JTable jtblLic;
   private JScrollPane jspLic;
   private LicenseModel licModel;
   private JPanel jpnlHolder;
   private StartAction startAction;
   private String startApp;
   private Frame parentFrame;
   private RemoveAction removeAction;

   /**
    * Set when the user closes the dialog window, and checkLicense reads it to stop retrying;
    * nothing in this class resets it.
    */
   protected boolean closed;
   /**
    * Optional second directory where license files are looked up and copied; only the String
    * overload of checkLicense sets it.
    */
   private String extraDir;

    /**
     * Builds the ciphers from a classpath resource; every decryption below depends on them.
     */
    public LicenseManager(){
       System.out.print("License Manager: Initializing ...");
     encDecUtils = new EncDecUtils();
     encDecUtils.createCiphers(null,this.getClass().getClassLoader().getResourceAsStream("com/melvizo/license/puk.properties"));
     System.out.println (" Done.");
   }

   /**
    * Opens the manager outside any check. If the native computer-info library cannot be loaded, it
    * returns without a dialog. Because startApp is usually null here, init labels the action
    * button Close, and enabling it lets the user dismiss the dialog.
    */
   public void showDialog(Frame parFrame){
     try{
     	compInfo = new ComputerInfo();
     } catch(UnsatisfiedLinkError ssr) {
     	return;
     }
     parentFrame = parFrame;
     init();
     startAction.setEnabled(true);

     jtfCompId.setText(compInfo.getComputerKey());
     jdlgLicense.setLocationRelativeTo(parentFrame);
     jdlgLicense.setVisible(true);
   }


    public final Properties checkLicense(String progName){
      return checkLicense(progName,true);
    }

    /**
     * Storing the directory first also makes AddAction copy new licenses there.
     */
    public final Properties checkLicense(String progName, String dirToICopy){
    	extraDir = dirToICopy;
      return checkLicense(progName,true);
    }

    /**
     * Returns the decrypted license properties, or null when the native library fails or the user
     * closes the dialog without a valid license.
     */
    public final Properties checkLicense(String progName, boolean exitOnFail){

    	System.out.println("License Manager: Checking license for "+progName);

    	System.out.print("License Manager: Getting computer ID...");
    	try{
     	   compInfo = new ComputerInfo();
    	} catch(UnsatisfiedLinkError ssr) {
			System.out.println(" Failed!");
			JOptionPane.showMessageDialog(null,"Unable to load shared library.\nPlease reinstall aplication.","Error",JOptionPane.ERROR_MESSAGE );
			return null;
    	}

    	System.out.println(" Done.");


      	Properties licInfo = null;
      	File encFile = null;

		startApp = progName;

		// Example: with home /home/u and progName Editor the file is /home/u/Melvizo/Editor.slf.
		File licDir = new File(System.getProperty("user.home")+File.separator+"Melvizo");
	  	encFile = new File(licDir,progName+".slf");

	  	File extraFile = null;
	  	if(extraDir != null){
			extraFile = new File(extraDir,progName+".slf");
		}else{
			// Without an extra directory both variables name the same file, so the existence tests
			// reduce to the home copy.
			extraFile = encFile;
		}

		if(!encFile.exists() && !extraFile.exists()){
			System.out.println("License Manager: License not found");
			// The dialog is modal, so this blocks until it is hidden, and the loop below then sees
			// any file the user added.
			doDialog();
		}

      // Each pass rereads the file because AddAction may have replaced it while the dialog was
      // open. Hiding the dialog with Start leaves closed false, so the license is decrypted and
      // checked again.
      while(encFile.exists() || extraFile.exists()){
        File temp = null;
        try{
          temp = File.createTempFile("lic",null);
        }catch(IOException ioe){ioe.printStackTrace();}

        // The home copy is used when both exist.
        if(encFile.exists()){
          encDecUtils.decryptFile(encFile,temp);
        }else{
          encDecUtils.decryptFile(extraFile,temp);
        }

        Properties props = new Properties();
        try{
          FileInputStream fis = new FileInputStream(temp);
          props.load(fis);
          fis.close();
          // The plaintext temp file is removed as soon as it is parsed.
          temp.delete();
	      if(!doCheck(props,progName) || hasExpired(props)){
	        temp.delete();

	        doDialog();

			// Only a window close ends the retries; otherwise the rebuilt dialog is shown again on
			// the next failure.
			if(closed){
				break;
	        }

	      }else{
	        licInfo = props;
	        break;
	      }
        }catch(FileNotFoundException fnfe){fnfe.printStackTrace();
        }catch(IOException ioe){ioe.printStackTrace();}
      }

      	if(licInfo != null){
			System.out.println("License Manager: License valid.");
		}

      return licInfo;
  	}

  	private void doDialog(){

	  	init();
     	jtfCompId.setText(compInfo.getComputerKey());

     	jdlgLicense.setLocationRelativeTo(null);
     	System.out.println("License Manager: Showing dialog...");
      	jdlgLicense.setVisible(true);

  	}

    /**
     * Passes only when the Program entry equals progname exactly and compInfo accepts the
     * ComputerID entry; missing entries are read as empty strings.
     */
    private final boolean doCheck(Properties licInfo, String progname){

	    if(licInfo.getProperty("Program","").equals(progname)){
	      if(compInfo.check(licInfo.getProperty("ComputerID",""))){
	        return true;
	      }
	    }
      return false;
    }

    private final boolean hasExpired(Properties licInfo){

      // Only licenses with Expires=1 can expire. ExpireMode 0, the default, counts days and any
      // other value counts runs. ExpireNumber defaults to 30, so a license holding only Expires=1
      // is checked as a 30-day license. A non-numeric ExpireNumber throws NumberFormatException.
      if(licInfo.getProperty("Expires","").equals("1")){
        boolean days = (licInfo.getProperty("ExpireMode","0").equals("0"));
        return compInfo.hasExpired(licInfo.getProperty("ExpireName"),licInfo.getProperty("ExpireKey"),Integer.parseInt(licInfo.getProperty("ExpireNumber","30")),days);
      }
      return false;
    }

    private final String getStatus(Properties licInfo){
    	String statStr;
		if(licInfo.getProperty("Expires","").equals("1")){
        	boolean days = (licInfo.getProperty("ExpireMode","0").equals("0"));
        	// Example: for a run-limited license where getNumLeft returns 4, the Expires cell
        	// reads 4 runs left.
        	statStr = compInfo.getNumLeft(licInfo.getProperty("ExpireName"),licInfo.getProperty("ExpireKey"),Integer.parseInt(licInfo.getProperty("ExpireNumber","30")),days)+(days ? " days left" : " runs left");
      	}else{
      		statStr = "Never";
      	}
      	return statStr;
    }

    /**
     * Creates a fresh dialog, table and set of actions on every call, then fills the table from
     * the license folder. StartAction takes its label from startApp when it is built here, so
     * startApp must be set before init for the button to read Start plus the program name.
     */
    private void init(){

    	jtfCompId = new JTextField();
    	jtfCompId.setEditable(false);

    	licModel = new LicenseModel();
    	jtblLic = new JTable(licModel);
    	jspLic = new JScrollPane(jtblLic);
    	jspLic.setPreferredSize(new Dimension(450,200));
    	JButton jbCopy = new JButton(new CopyAction());
    	JButton jbAdd = new JButton(new AddAction());
    	removeAction = new RemoveAction();
    	JButton jbRemove = new JButton(removeAction);
    	startAction = new StartAction();
    	JButton jbStart = new JButton(startAction);

		jpnlHolder = new JPanel(new GridBagLayout());

    	int y = 0;

		// The grid has five columns. Row 0 holds the ID label, field and Copy button, and row 1
		// the heading. Row 2 holds the table across all columns with all spare space, row 3 Add
		// and Remove, and row 4 the Start or Close button at the right.
		jpnlHolder.add(new JLabel("Computer ID:"),new GridBagConstraints(0,y,2,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(10,10,10,5),0,0));
		jpnlHolder.add(jtfCompId,new GridBagConstraints(2,y,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,5),0,0));
		jpnlHolder.add(jbCopy,new GridBagConstraints(4,y++,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,0,10,10),0,0));
		jpnlHolder.add(new JLabel("License Keys"),new GridBagConstraints(0,y++,2,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0));

		jpnlHolder.add(jspLic,new GridBagConstraints(0,y++,5,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,10,5,10),0,0));

		jpnlHolder.add(jbAdd,new GridBagConstraints(0,y,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,10,10,5),0,0));
		jpnlHolder.add(jbRemove,new GridBagConstraints(1,y++,2,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,10,10),0,0));
		jpnlHolder.add(jbStart,new GridBagConstraints(0,y++,5,1,1.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,10,10,10),0,0));

		// Modal, so setVisible(true) in showDialog and doDialog does not return until the dialog
		// is hidden.
		jdlgLicense = new JDialog(parentFrame,"License Manager",true);
    	jdlgLicense.getContentPane().add(jpnlHolder,BorderLayout.CENTER);


    	jdlgLicense.pack();

    	jdlgLicense.addWindowListener(new WindowAdapter(){
       		public void windowClosing(WindowEvent we){
       			closed = true;

       		}
    	});

    	// Remove is enabled only while a row is selected.
    	jtblLic.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
         	public void valueChanged(ListSelectionEvent lse){
           		if(jtblLic.getSelectedRow() == -1){
             		removeAction.setEnabled(false);
           		}else{
             		removeAction.setEnabled(true);
           		}
         	}
       	});

    	//Load existing licenses
		File licDir = new File(System.getProperty("user.home"),"Melvizo");
		// Lists only .slf files that decode to a nonblank Program matching this computer; expired
		// ones stay in the table with Valid unchecked and status Expired.
		if(licDir.exists() && licDir.isDirectory()){
			File lic[] = licDir.listFiles();
			String name;

			// listFiles returns null when the folder cannot be read.
			if(lic == null){
				return;
			}

			for(int a = 0; a < lic.length; a++){
				name = lic[a].getName();

				if(lic[a].isFile() && name.endsWith(".slf")){

					//Load License
					Properties prop = loadLicense(lic[a]);

					String program = prop.getProperty("Program","");

					if(!program.trim().equals("")){
						if(doCheck(prop,program)){
							License theLic = new License();
							theLic.productName = program;
							theLic.version = prop.getProperty("Version","");
							boolean expire = hasExpired(prop);
							theLic.valid = !expire;
							theLic.status = (expire ? "Expired" : getStatus(prop));


							licModel.addLicense(theLic);
						}
					}
				}
			}
		}
    }


  /**
   * Decrypts into a temp file, parses it and deletes the temp file. If loading fails, the returned
   * Properties is empty, which callers treat as a blank Program.
   */
  private Properties loadLicense(File licFile){

	Properties ret = new Properties();

	//Decrypt license
    File temp = null;
	try{
		temp = File.createTempFile("lic",null);
	}catch(IOException ioe){ioe.printStackTrace();}
	encDecUtils.decryptFile(licFile,temp);

	//Load license
	try{
		ret.load(new FileInputStream(temp));
	}catch(FileNotFoundException fnfe){fnfe.printStackTrace();
	}catch(IOException ioe){ioe.printStackTrace();
	}finally{
		temp.delete();
	}


	return ret;
  }

  private class AddAction extends AbstractAction{
    public AddAction(){
      super("Add");
    }
    /**
     * Checks run in order: a Program entry must exist, the license must match this computer, and
     * it must not have expired. The first failure shows its message and nothing is copied.
     */
    public void actionPerformed(ActionEvent ae){
      //Get license file
      JFileChooser jfc = new JFileChooser();
      jfc.setFileFilter(new CustomFileFilter("slf","Melvizo License Files (*.slf)"));
      if(jfc.showOpenDialog(jdlgLicense) != JFileChooser.APPROVE_OPTION){
        return;
      }

      File toAdd = jfc.getSelectedFile();

		//Decrypt license
      Properties prop = loadLicense(toAdd);

		//Get program name
		String program = prop.getProperty("Program","");

		//Check license info
		if(program.trim().equals("")){
			JOptionPane.showMessageDialog(jdlgLicense,"File is not a license file.","Error",JOptionPane.ERROR_MESSAGE);
          	return;
        }

		if(!doCheck(prop,program)){
        	JOptionPane.showMessageDialog(jdlgLicense,"This license is not valid for this computer.","Error",JOptionPane.ERROR_MESSAGE);
          	return;
		}

		if(hasExpired(prop)){
        	JOptionPane.showMessageDialog(jdlgLicense,"This license has expired.","Error",JOptionPane.ERROR_MESSAGE);
          	return;
		}

		//Put license to directory
		File licDir = new File(System.getProperty("user.home"),"Melvizo");
		if(!licDir.exists()){
			licDir.mkdirs();
		}

		// The stored name comes from the Program entry rather than the chosen file name, so a
		// license replaces any earlier one for the same program.
		File licFile = new File(licDir,program+".slf");

		if(licFile.exists()){
			licFile.delete();
		}
		FileUtils.copyFile(toAdd,licFile);
		
		//Copy file if extraDir specified
		if(extraDir != null){
			File extraFile = new File(extraDir,program+".slf");
			if(extraFile.exists()){
				extraFile.delete();
			}
			FileUtils.copyFile(toAdd,extraFile);
		}	

		//Create a license object
      	License theLic = new License();
		theLic.productName = program;
		theLic.version = prop.getProperty("Version","");
		// Expiry was ruled out above, so the row is marked valid.
		theLic.valid = new Boolean(true);
		theLic.status = getStatus(prop);


      	licModel.addLicense(theLic);
      	// Installing the license for the program being checked enables Start, letting checkLicense
      	// proceed.
      	if(program.equals(startApp)){
        	startAction.setEnabled(true);
      	}
    }
  }

  private class RemoveAction extends AbstractAction{
    public RemoveAction(){
		super("Remove");

		//Never enabled by virtue with no selection
		setEnabled(false);
    }
    public void actionPerformed(ActionEvent ae){
      	int row = jtblLic.getSelectedRow();
      	if(row == -1){
        	return;
      	}
      	if(JOptionPane.showConfirmDialog(jdlgLicense,"Remove license?","Remove license",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION){
		  	String removed = licModel.removeLicense(row);
			// Only the copy in the home folder is deleted, and its name is rebuilt from the
			// product name.
			File rem = new File(System.getProperty("user.home")+File.separator+"Melvizo",removed+".slf");
		  	rem.delete();
		  	// Removing the license being checked disables Start again.
		  	if(removed.equals(startApp)){
			  startAction.setEnabled(false);
		  	}
      	}
    }
  }

  private class StartAction extends AbstractAction{
    public StartAction(){
      // startApp is read here, so checkLicense must store it before init builds this action.
      super((startApp == null ? "Close" : "Start "+startApp));
      setEnabled(false);
    }
    public void actionPerformed(ActionEvent ae){
      // Hiding the modal dialog returns control to the caller blocked in showDialog or doDialog.
      jdlgLicense.setVisible(false);
    }

  }



  	private class LicenseModel extends AbstractTableModel{
    	private ArrayList<License> lics;
    	/**
    	 * The column order must match the switch in getValueAt.
    	 */
    	private final String[] columns = {"Product","Version","Expires","Valid"};
    	public LicenseModel(){
      		lics = new ArrayList<License>();
    	}
    	public void addLicense(License lic){
      		lics.add(lic);
      		// The new row is always the last one.
      		fireTableRowsInserted(lics.size()-1,lics.size()-1);
    	}
    	public String removeLicense(int row){
      		License lic = lics.remove(row);
      		fireTableRowsDeleted(row,row);
      		return lic.productName;
    	}
    	public int getRowCount(){
      		return lics.size();
    	}
    	public int getColumnCount(){
      		return columns.length;
    	}

    	public String getColumnName(int col){
      		return columns[col];
    	}
		public Class<?> getColumnClass(int col){
			// Declaring the last column Boolean makes JTable draw Valid as a check box.
			return (col == columns.length-1 ? Boolean.class : String.class );
		}
    	public Object getValueAt(int row, int col){
      		License lic = lics.get(row);

			switch(col){
				case 0:
					return lic.productName;
				case 1:
					return lic.version;
				case 2:
					return lic.status;
				case 3:
					return lic.valid;
      		}
      		return null;
    	}
  	}

  	class License{
    	String productName;
    	String version;
    	String status;
    	Boolean valid;
  	}

	private class CopyAction extends AbstractAction{
		CopyAction(){
			super("Copy");
		}
		public void actionPerformed(ActionEvent ae){
			jtfCompId.selectAll();
			jtfCompId.copy();
			// Clears the selection after the whole ID has been copied to the clipboard.
			jtfCompId.select(0,0);
		}
	}


  	//Testbed
  	public static void main(String args[]){
    	// Only builds the ciphers; no dialog is shown.
    	new LicenseManager();
  	}
}

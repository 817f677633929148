/*
 * Swing dialog for viewing and editing a hardware configuration. Each device is a Hashtable of
 * string properties in deviceList, kept in the same order as the children of the tree's root node.
 * initTree loads hardware.ini, directly or from a zip, into deviceList and the tree.
 * saveConfiguration rebuilds the shared INIHandler from deviceList, the identification panel and
 * the check boxes, and the two first-calibration table models read that INIHandler. The
 * constructor runs jbInit before initTree, and every edit, save or send rebuilds the INI before
 * anything is written.
 */
package com.melvizo.update;

import com.melvizo.swing.SpringUtilities;
import com.melvizo.util.CustomFileFilter;
import com.melvizo.util.INIHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Dialog to add/edit hardware configurations.
 * 
 */
public class HardwareDialog extends JDialog implements ActionListener {

	/**
	 * The Hardware tab (panel1) is first added to the content pane in jbInit and then to tabPane;
	 * adding an AWT component to a new container moves it out of the old one.
	 */
	JTabbedPane tabPane = new JTabbedPane();
	JPanel panel1 = new JPanel();
	JPanel identPanel = new JPanel();
	InfoPanel infoPanel;

	JTabbedPane jtpFirstCal = new JTabbedPane(SwingConstants.BOTTOM);
	JPanel firstPanel = new JPanel();
	/**
	 * Both first-calibration models are built with true, true here; the constructor then
	 * overwrites their editable field with the dialog's editable flag.
	 */
	VChTableModel firstModel = new VChTableModel(true, true);
	JTable firstTable = new JTable(firstModel);
	
	/**
	 * The extra model is given firstModel, so the two tables are refreshed together after each
	 * change to the device list.
	 */
	VChExtraTableModel firstExtraModel = new VChExtraTableModel(true, true, firstModel);
	JTable firstExtraTable = new JTable(firstExtraModel);
	JScrollPane jspfirstExtra = new JScrollPane(firstExtraTable);
	
	JPanel extraPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel treePanel = new JPanel();
	JScrollPane treeScroll = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();
	JTree hardTree = new JTree();
	JPanel butPanel = new JPanel(new SpringLayout());
	JButton addButton = new JButton("Add..");
	JButton remButton = new JButton("Remove");
	JButton editButton = new JButton("Edit");
	DefaultMutableTreeNode root;
	DefaultTreeModel dtm;
	Communicator comm;
	EditTableModel editModel = new EditTableModel();
	JTable editTable = new JTable(editModel);
	JScrollPane editScroll = new JScrollPane(editTable);
	JToolBar toolBar = new JToolBar();

	/**
	 * Index i in this list must match child i of root, because remove, edit and tooltip lookups
	 * use root.getIndex(node) as the list index.
	 */
	List<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
	INIHandler hardwareINI = new INIHandler();
	File hardFile;
	File cdFile;
	File tempFile;
	Hashtable identHash;
	/**
	 * Set by structural edits to the device list; close() also checks the info panel and both
	 * table models.
	 */
	boolean modified = false;
    private JCheckBox doFirstCalibration = new JCheckBox("Start first calibration after reboot");
    
    // URCal sequential calibration options
    private JCheckBox jchbSeqCal = new JCheckBox("CV Sequential calibration");
    private JCheckBox jchbPewSeqCal = new JCheckBox("PEW Sequential calibration");
    private JPanel jpnlChecks = new JPanel(new GridLayout(0, 1));
	private JButton jbtnCalData = new JButton("View caldata.ini");
    private Preferences prefs;

	/**
	 * Creates a HardwareDialog.
	 * 
	 * @param frame
	 *            the parent frame
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            modal or non-modal
	 * @param hardFile
	 *            the hardware configuration file
	 * @param cdFile
	 *            the caldata.ini file
	 * @param comm
	 *            the communicator for the MSG connection
	 * @param editable
	 *            whether this dialog should allow editing the configuration
	 */
	public HardwareDialog(Frame frame, String title, boolean modal, File hardFile, File cdFile,
			Communicator comm, boolean editable) {
		super(frame, title, modal);
        infoPanel = new InfoPanel(editable);
        firstModel.editable = editable; firstExtraModel.editable = editable;
		try {
			jbInit(editable);
			// A fresh temporary directory holds the hardware.ini used by Send and Receive, so
			// device data never overwrites the user's chosen file.
			tempFile = new File(java.nio.file.Files.createTempDirectory("update").toFile(), "hardware.ini");
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// comm, hardFile and cdFile are assigned before initTree, because initTree loads hardFile
		// immediately.
		this.comm = comm;
		this.hardFile = hardFile;
		this.cdFile = cdFile;
		initTree();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				close();
			}
		});
		hardTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent event) {
				// When more than one device exists, the first child is the main device and cannot
				// be removed on its own; removeComponent repeats the same check.
				if (root.getChildCount() > 1
						&& hardTree.getLastSelectedPathComponent() == root
								.getFirstChild()) {
					remButton.setEnabled(false);
				} else {
					remButton.setEnabled(true);
				}
			}
		});
		// Setting the size after pack() replaces the packed size with a fixed 480x380.
		setSize(480, 380);
	}
	
	/**
	 * Sets the Preferences to store user settings
	 * @param prefs
	 */
    public void setPreferences(Preferences prefs) {
        this.prefs = prefs;
    }

	/**
	 * Dispatches on the action command. The Add, Remove and Edit buttons set no command, so their
	 * label text serves as the command and must match these strings exactly.
	 */
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		if (cmd.equals("Add..")) {
			addComponent();
		} else if (cmd.equals("Remove")) {
			removeComponent();
		} else if (cmd.equals("Open")) {
			open();
		} else if (cmd.equals("Save")) {
			save();
		} else if (cmd.equals("Edit")) {
			editDevice();
		} else if (cmd.equals("Send")) {
			// hardFile is redirected to the temp file before saving, so the file that gets sent is
			// the temp copy; later saves in this session also write there.
			hardFile = tempFile;
			saveConfiguration(true);
			sendConfiguration();
		} else if (cmd.equals("Receive")) {
			// The received INI is written into the temp file and then reloaded, replacing the
			// current tree and device list.
			comm.receiveHWIni(tempFile);
			hardFile = tempFile;
			initTree();
		} else if (cmd.equals("Exit")) {
			close();
		} else if (cmd.equals("Base address")) {

		} else if (cmd.equals("caldata")) {
			// shows caldata.ini in an editor pane
	        JEditorPane pane = new JEditorPane();
	        // Any failure here, including a missing cdFile, falls through to the "No data!"
	        // message; try-with-resources closes the reader in both cases.
	        try (FileReader reader = new FileReader(cdFile)) {
	        	pane.read(reader, null);
	            JScrollPane scrollPane = new JScrollPane(pane);
				scrollPane.setPreferredSize(new Dimension(400, 300));
	            JOptionPane.showMessageDialog(this, scrollPane, "caldata.ini", JOptionPane.PLAIN_MESSAGE);          
	        } catch (Exception e) {
	        	// file could not be read
	        	JOptionPane.showMessageDialog(this, "No data!", "caldata.ini", JOptionPane.ERROR_MESSAGE);
	        }
		}
	}

	/**
	 * The wizard is modal, so setVisible blocks until it closes; a null card means it was
	 * cancelled and nothing changes.
	 */
	private void addComponent() {
		HardwareWizard wiz = new HardwareWizard(this, "Add New Hardware", true);
		// mode 0: main device, mode 1: additional component
		if (root.getChildCount() == 0) {
			wiz.setMode(0);
		} else {
			wiz.setMode(1);
		}
		wiz.setLocation(getLocation());
		wiz.setVisible(true);
		Hashtable card = wiz.getCard();
		if (card == null) {
			return;
		}
		// Appending to deviceList and inserting at index root.getChildCount() keeps the list and
		// the tree children aligned.
		deviceList.add(card);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(card
				.get("name"), false);
		dtm.insertNodeInto(node, root, root.getChildCount());
		hardTree.expandRow(0);
		// Rebuilds the in-memory INI without writing a file, so updateChannels sees the new
		// device's sections.
		saveConfiguration(false);
		firstModel.updateChannels();
		firstExtraModel.updateChannels();
		modified = true;
	}

	private void removeComponent() {
		DefaultMutableTreeNode sel = (DefaultMutableTreeNode) hardTree
				.getLastSelectedPathComponent();
		if (sel == null) {
			return;
		}
		// Selecting the root node means removing every device after confirmation;
		// nodeStructureChanged refreshes the emptied tree.
		if (sel == root) {
			if (JOptionPane.showConfirmDialog(this,
					"Remove all devices?", "Remove",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				root.removeAllChildren();
				dtm.nodeStructureChanged(root);
				deviceList.clear();
				saveConfiguration(false);
				firstModel.updateChannels();
				firstExtraModel.updateChannels();
				modified = true;
			}
		} else if (root.getChildCount() == 0
				|| (root.getChildCount() > 1 && root.getFirstChild() == sel)) {
			return;
		} else {
			if (JOptionPane.showConfirmDialog(this, "Remove " + sel.toString()
					+ "?", "Remove", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			// The index is read before removeNodeFromParent; once the node is detached, getIndex
			// would return -1.
			deviceList.remove(root.getIndex(sel));
			dtm.removeNodeFromParent(sel);
			saveConfiguration(false);
			firstModel.updateChannels();
			firstExtraModel.updateChannels();
			modified = true;
		}
	}

	private void open() {
		JFileChooser ch = new JFileChooser();
		// The filter only offers zip files, but initTree also loads any other file name directly
		// as an INI.
		ch.setFileFilter(new CustomFileFilter("zip", "Hardware Configurations (*.zip)"));
		if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		hardFile = ch.getSelectedFile();
		initTree();
		modified = false;
	}

	private void save() {
        // prefs is dereferenced here, so setPreferences must be called before Save can be used.
        // The last save directory defaults to the user's home.
        JFileChooser ch = new JFileChooser(prefs.get("LAST_FIRST_CAL_PATH",
                System.getProperty("user.home")));
		ch.setFileFilter(new CustomFileFilter("zip", "Hardware Configurations (*.zip)"));
		if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File tmpFile = ch.getSelectedFile();
        prefs.put("LAST_FIRST_CAL_PATH", tmpFile.getParent());
        
		// A missing extension is appended, e.g. "config" becomes "config.zip"; the overwrite check
		// below therefore tests the final name.
		if (!tmpFile.getName().endsWith(".zip")) {
			tmpFile = new File(tmpFile.getParentFile(), tmpFile.getName()
					+ ".zip");
		}
		if (tmpFile.exists()) {
			if (JOptionPane.showOptionDialog(this, "File exists. Overwrite?",
					"Overwrite", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) {
				return;
			}
		}

		// The archive always contains the hardware INI, and caldata.ini only if it exists on disk.
		List list = new ArrayList();
		list.add(hardFile);
		if (cdFile.exists()) {
			list.add(cdFile);
		}
		// Writes hardFile first, so the zip holds the current state rather than the last loaded
		// one.
		saveConfiguration(true);
		StaticUtils.zipFiles(tmpFile, list);
		modified = false;
	}

	private void close() {
		// A prompt appears if any of four sources is dirty: the identification panel, either
		// calibration table, or the device list.
		if (infoPanel.updateNeeded() || firstModel.getModified() || firstExtraModel.getModified() || modified) {
			if (JOptionPane.showConfirmDialog(this, "Save changes?", "Save",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				save();
			}
		}
		tempFile.delete();
		// The dialog is hidden, not disposed, so the caller can show it again with the same state.
		setVisible(false);
	}

	private void editDevice() {
		DefaultMutableTreeNode sel = (DefaultMutableTreeNode) hardTree
				.getLastSelectedPathComponent();
		// Only a leaf device node can be edited; the root and an empty tree are ignored.
		if (root.getChildCount() == 0 || sel == null || !sel.isLeaf()) {
			return;
		}
		int idx = root.getIndex(sel);
		editModel.setCard(deviceList.get(idx));
		JOptionPane op = new JOptionPane(editScroll, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dlg = op.createDialog(this, "Edit - " + deviceList.get(idx).get("name"));
		dlg.setResizable(true);
		dlg.setVisible(true);
		// getValue is null when the dialog is closed without a button; any non-Integer value is
		// treated as cancel by the default below.
		Object o = op.getValue();
		if (o == null) {
			return;
		} 
		int ret = JOptionPane.CANCEL_OPTION;
		if (o instanceof Integer) {
			ret = (Integer) o;
		}
		// The card is replaced only on OK and only if a cell value actually changed; getCard
		// builds a new Hashtable with the name restored.
		if (ret == JOptionPane.OK_OPTION && editModel.isModified()) {
			deviceList.set(idx, editModel.getCard());
			saveConfiguration(false);
			firstModel.updateChannels();
			firstExtraModel.updateChannels();
			modified = true;
		}
	}

	/**
	 * Rebuilds hardwareINI from scratch. DEVICES gets count plus "deviceN.key" for each property,
	 * N 1-based. Each device section j adds a numbered card to the section named by
	 * "sectionj.name". Two devices that both name section "AI" therefore yield card1 and card2 in
	 * AI.
	 */
	private void saveConfiguration(boolean saveToFile) {
		hardwareINI.clear();
		Hashtable devices = new Hashtable();
		devices.put("count", String.valueOf(deviceList.size()));
		for (int i = 1; i <= deviceList.size(); i++) {
			Hashtable device = deviceList.get(i - 1);
			String[] keys = (String[]) device.keySet().toArray(new String[0]);
			// add a new device entry
			for (int j = 0; j < keys.length; j++) {
				devices.put("device" + i + "." + keys[j], device.get(keys[j]));
			}
			// add the sections for that device
			try {
				// If sectioncount is missing or not a number, the outer catch skips this device's
				// sections; its DEVICES entries, already written above, remain.
				int numSections = Integer.parseInt((String) device
						.get("sectioncount"));
				String baseDec = "0";
				int baseAddr = -1;
				try {
					baseDec = "0";
					// Integer.decode accepts decimal, 0x hex and leading-zero octal. A non-numeric
					// addr is kept as text and copied unchanged as every card's addr.
					baseAddr = Integer.decode((String) device.get("addr"))
							.intValue();
				} catch (Exception e) {
					baseAddr = -1;
					baseDec = (String) device.get("addr");
				}
				for (int j = 1; j <= numSections; j++) {
					String secName = (String) device.get("section" + j
							+ ".name");
					Hashtable sec = hardwareINI.getProperties(secName);
					if (sec == null) {
						sec = new Hashtable();
						sec.put("count", "0");
					}
					// Card numbers continue from the section's current count, e.g. an existing
					// count of 1 makes this card2.
					int numCards = Integer.parseInt((String) sec.get("count")) + 1;
					sec.remove("count");
					sec.put("count", String.valueOf(numCards));
					String prefix = "card" + numCards + ".";
					String start = "section" + j;
					for (int k = 0; k < keys.length; k++) {
						if (!keys[k].startsWith(start)) {
							continue;
						}
						String key = keys[k].substring(keys[k].indexOf('.') + 1);
						if (key.equals("name") || key.equals("descr")) {
							// name and descr describe the section itself and are not copied into
							// the card.
							continue;
						}
						if (key.equals("offset")) {
							if (baseAddr != -1) {
								// The card address is base plus offset, e.g. addr "0x300" with
								// offset "0x10" gives card addr "0x310".
								int addr = baseAddr
										+ Integer
												.decode(
														(String) device
																.get(keys[k]))
												.intValue();
								sec.put(prefix + "addr", "0x"
										+ Integer.toHexString(addr));
							} else {
								sec.put(prefix + "addr", baseDec);
							}
						} else {
							sec.put(prefix + key, (String) device.get(keys[k]));
						}
					}
					hardwareINI.addSection(sec, secName);
				}
			} catch (Exception e) {
			}
		}
		hardwareINI.addSection(devices, "DEVICES");
		hardwareINI.addSection(infoPanel.getProperties(), "IDENT");
		hardwareINI.removeSection("COMMENTS");
		// StringTokenizer skips empty tokens, so blank lines become a single space. "a\n\nb" gives
		// three lines: "a", " " and "b".
		String comment = infoPanel.getHWComment().replaceAll("\n\n", "\n \n");
		StringTokenizer st = new StringTokenizer(comment, "\n");
		Hashtable comments = new Hashtable();
		comments.put("count", String.valueOf(st.countTokens()));
		int counter = 1;
		while (st.hasMoreTokens()) {
			comments.put("line" + counter, st.nextToken());
			counter++;
		}
		hardwareINI.addSection(comments, "COMMENTS");
        
		firstModel.setINI(hardwareINI);
		firstExtraModel.setINI(hardwareINI);
		// Runs after setINI, so the extra model acts on the freshly rebuilt INI.
		firstExtraModel.saveProperties();
		
		// Save Sequential Cal options
		int selCV = jchbSeqCal.isSelected() ? 1 : 0;
		int selPew = jchbPewSeqCal.isSelected() ? 2 : 0;
		
		hardwareINI.setProperty("URCAL", "seqcal", String.valueOf(selCV + selPew));
		
		// Callers pass false for in-memory refreshes after edits and true before zipping or
		// sending.
		if (saveToFile) {
			hardwareINI.saveProperties(hardFile);
		}
	}

	/**
	 * Sending has two stages. First, a length-prefixed "prop" line with the identification update
	 * goes over a connection opened and closed here. Then the INI file is sent by sendHWIni.
	 */
	private void sendConfiguration() {
		String msg = "First calibration will be started\nafter reboot. Continue?";
		if (!doFirstCalibration.isSelected()) {
			msg = "First calibration will NOT be started\nafter reboot. Continue?";
		}
		if (JOptionPane.showConfirmDialog(this, msg, "Send",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		if (!comm.openConnection()) {
			JOptionPane.showMessageDialog(this,
					"Unable to send configuration to MSG!", "Hardware",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		String line = "prop" + infoPanel.getUpdateString() + "\n";
		// The byte count is written before the text; the reply line is read only to wait for the
		// other side.
		comm.write(line.length());
		comm.write(line);
		comm.flush();
		try {
			comm.readLine(); // the response is not evaluated
		} catch (IOException e) {
			comm.closeConnenction();
			JOptionPane.showMessageDialog(this,
					"Unable to send configuration to MSG!", "Hardware",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		comm.closeConnenction();
		// phase 2 starts the first calibration after reboot, phase 0 does not
		if (!comm.sendHWIni(hardFile, doFirstCalibration.isSelected() ? 2 : 0)) {
			JOptionPane.showMessageDialog(this,
					"Unable to send configuration to MSG!", "Hardware",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(this,
				"Configuration sent to MSG", "Hardware",
				JOptionPane.INFORMATION_MESSAGE);
	}

	void jbInit(boolean editable) throws Exception {
		
		panel1.setLayout(borderLayout1);
		treePanel.setLayout(borderLayout2);
		addButton.addActionListener(this);
		remButton.addActionListener(this);
		editButton.addActionListener(this);
		remButton.setEnabled(false);
		treeScroll.setPreferredSize(new Dimension(200, 200));
		getContentPane().add(panel1, null);
		getContentPane().add(tabPane, null);
		tabPane.addTab("Identification", infoPanel);
		tabPane.addTab("Hardware", panel1);
		firstPanel.setLayout(new BorderLayout());
		firstPanel.add(jtpFirstCal, BorderLayout.CENTER);
		jtpFirstCal.addTab("Basic", new JScrollPane(firstTable));
		jtpFirstCal.addTab("Extra", jspfirstExtra);
		firstTable.getTableHeader().setReorderingAllowed(false);
		firstExtraTable.getTableHeader().setReorderingAllowed(false);

		jbtnCalData.addActionListener(this);
		jbtnCalData.setActionCommand("caldata");

		jpnlChecks.add(doFirstCalibration, null);
		jpnlChecks.add(jchbSeqCal, null);
		jpnlChecks.add(jchbPewSeqCal, null);
		jpnlChecks.add(jbtnCalData, null);
		firstPanel.add(jpnlChecks, BorderLayout.NORTH);
		tabPane.addTab("First Calibration", firstPanel);
		panel1.add(treePanel, BorderLayout.CENTER);
		treePanel.add(treeScroll, BorderLayout.CENTER);
		panel1.add(butPanel, BorderLayout.EAST);
		butPanel.add(addButton, null);
		butPanel.add(remButton, null);
		butPanel.add(editButton, null);
		// Lays out the three buttons as 3 rows by 1 column with 5-pixel gaps and padding.
		SpringUtilities.makeCompactGrid(butPanel, 3, 1, 5, 5, 5, 5);
		treeScroll.getViewport().add(hardTree, null);
		hardTree.setShowsRootHandles(true);
		hardTree.putClientProperty("JTree.lineStyle", "Angled");
		hardTree.setCellRenderer(new MyRenderer());
		// The tree must be registered with ToolTipManager, or the renderer's tooltips are never
		// shown.
		ToolTipManager.sharedInstance().registerComponent(hardTree);
		editScroll.setPreferredSize(new Dimension(400, 250));
		editScroll.getViewport().setBackground(Color.white);
		hardTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 2) {
					// A double-click goes through the same Edit command path as the Edit button.
					HardwareDialog.this.actionPerformed(new ActionEvent(editButton, ActionEvent.ACTION_PERFORMED, "Edit"));
				}
			}
		});
		JButton but = new JButton(new ImageIcon(
				getClass().getClassLoader().getResource("images/Back24.gif")));
		but.setToolTipText("Exit");
		but.setActionCommand("Exit");
		but.addActionListener(this);
		toolBar.add(but);

		JButton but1 = new JButton(new ImageIcon(getClass().getClassLoader()
				.getResource("images/Open24.gif")));
		but1.setToolTipText("Open");
		but1.setActionCommand("Open");
		but1.addActionListener(this);
		toolBar.add(but1);
		JButton but2 = new JButton(new ImageIcon(getClass().getClassLoader()
				.getResource("images/Save24.gif")));
		but2.setToolTipText("Save");
		but2.setActionCommand("Save");
		but2.addActionListener(this);
		toolBar.add(but2);
		JButton but3 = new JButton(new ImageIcon(getClass().getClassLoader()
				.getResource("images/Export24.gif")));
		but3.addActionListener(this);
		but3.setToolTipText("Send");
		but3.setActionCommand("Send");
		// Send is available only in editable mode, while Receive stays enabled.
		but3.setEnabled(editable);
		toolBar.add(but3);
		JButton but4 = new JButton(new ImageIcon(getClass().getClassLoader()
				.getResource("images/Import24.gif")));
		but4.setToolTipText("Receive");
		but4.setActionCommand("Receive");
		but4.addActionListener(this);
		toolBar.add(but4);
		toolBar.setFloatable(false);
		getContentPane().add(toolBar, BorderLayout.NORTH);
	}

	/**
	 * The first call creates the root and the tree model. Later calls reuse them, clearing
	 * children and deviceList so stale devices cannot remain. firstLaunch decides between
	 * installing the model and signalling a structure change.
	 */
	private void initTree() {
		boolean firstLaunch = true;
		if (root != null) {
			firstLaunch = false;
		}
		if (root == null) {
			root = new DefaultMutableTreeNode("MSG");
			dtm = new DefaultTreeModel(root);
		} else {
			root.removeAllChildren();
			deviceList.clear();
		}
		if (hardFile == null) {
			return;
		}
		hardwareINI.clear();
		// For a zip, only hardware.ini is extracted and hardFile now points at that copy, so later
		// saves write there. The extracted files listed by extractFiles are deleted once loaded.
		if (hardFile.getName().endsWith(".zip")) {
			File tmp = StaticUtils.getTmpDir();
			List files = StaticUtils.extractFiles(tmp, hardFile,
					"hardware.ini");
			hardFile = new File(tmp, "hardware.ini");
			hardwareINI.loadProperties(hardFile);
			for (int i = 0; files != null && i < files.size(); i++) {
				File f = (File) files.get(i);
				f.delete();
			}
		} else {
			hardwareINI.loadProperties(hardFile);
		}
		String seqCal = hardwareINI.getProperty("URCAL", "seqcal", "0");
		jchbSeqCal.setSelected(seqCal.equals("1") || seqCal.equals("3"));
		jchbPewSeqCal.setSelected(seqCal.equals("2") || seqCal.equals("3"));
		Hashtable devices = hardwareINI.getProperties("DEVICES");
		if (devices == null) {
			if (firstLaunch) {
				hardTree.setModel(dtm);
			} else {
				dtm.nodeStructureChanged(root);
			}
			return;
		}
		// count sets the array size; each "deviceN.key" entry is placed into table N-1.
		int numDevices = Integer.parseInt((String) devices.get("count"));

		Hashtable[] deviceTable = new Hashtable[numDevices];
		for (int i = 0; i < deviceTable.length; i++) {
			deviceTable[i] = new Hashtable();
		}
		Enumeration keys = devices.keys();
		while (keys.hasMoreElements()) {
			String s = (String) keys.nextElement();
			if (s.startsWith("device")) {
				// For "device3.name", the digits between "device" and the first dot give index 2,
				// and the stored key is "name".
				deviceTable[Integer
						.parseInt(s.substring(6, s.indexOf('.'))) - 1].put(s
						.substring(s.indexOf('.') + 1), devices.get(s));
			}
		}
		// Devices are appended in device number order, keeping the tree and deviceList aligned.
		for (int i = 0; i < deviceTable.length; i++) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(
					(String) deviceTable[i].get("name"), false);
			root.add(node);
			deviceList.add(deviceTable[i]);
		}
		if (firstLaunch) {
			hardTree.setModel(dtm);
		} else {
			dtm.nodeStructureChanged(root);
		}
		identHash = hardwareINI.getProperties("IDENT");
		if (identHash != null) {
			setTitle("Hardware - MSG ID=" + identHash.get("msgID")
					+ " / Order ID=" + identHash.get("orderID") + " / Customer=" + identHash.get("customer"));
		}
		infoPanel.setPropeties(hardwareINI.getProperties("IDENT"));
		Hashtable comment = hardwareINI.getProperties("COMMENTS");
		// Lines are joined with newlines. A space line written by saveConfiguration comes back as
		// " ". A bad count stops the loop, and the lines read so far are used.
		if (comment != null) {
            StringBuffer buf = new StringBuffer();
			try {
                int lineNo = Integer.parseInt((String) comment.get("count"));
				for (int i = 1; i <= lineNo; i++) {
				    buf.append(comment.get("line" + i)).append('\n');
				}
			} catch (Exception e) {}
            infoPanel.setHWComment(buf.toString());
		}
        // The table models are refreshed last, after the device list and identification data are
        // loaded.
        firstModel.setINI(hardwareINI);
        firstModel.updateChannels();
        firstExtraModel.setINI(hardwareINI);
        firstExtraModel.updateChannels();
	}

	/**
	 * Renders device nodes with a tooltip taken from the matching card's "descr" entry.
	 */
	class MyRenderer extends DefaultTreeCellRenderer {

		ImageIcon tutorialIcon;

		public MyRenderer() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			if (leaf) {
				setToolTipText(getDescription(value));
			} else {
				setToolTipText(null);
			}
			return this;
		}

		protected String getDescription(Object value) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			// The root and any node that is not a direct child give -1 and no tooltip.
			int idx = root.getIndex(node);
			if (idx != -1) {
				return deviceList.get(idx).get("descr");
			}
			return null;
		}
	}

	/**
	 * Two-column table model for one device card; only the Value column can be edited, and the
	 * name is kept apart from the rows.
	 */
	class EditTableModel extends AbstractTableModel {

		String[] columnNames = { "Property", "Value" };
		Object[][] data = new Object[0][0];
		String name;
		boolean modified = false;

		public EditTableModel() {
		}

		public boolean isModified() {
			return modified;
		}

		/**
		 * The name is removed before the keys are collected and then put back, so it gets no
		 * editable row while the caller's card is left unchanged.
		 */
		public void setCard(Hashtable<String, String> devic) {
			name = devic.get("name");
			devic.remove("name");
			String[] keys = devic.keySet().toArray(new String[0]);
			devic.put("name", name);
			// Keys are sorted so the rows come out in a stable alphabetical order whatever the
			// hashtable's iteration order.
			Arrays.sort(keys);
			data = new Object[keys.length][2];
			for (int i = 0; i < keys.length; i++) {
				data[i][0] = keys[i];
				data[i][1] = devic.get(keys[i]);
			}
			modified = false;
			fireTableStructureChanged();
		}

		/**
		 * Builds a new Hashtable from the row values plus the stored name; the card passed to
		 * setCard is not changed.
		 */
		public Hashtable<String, String> getCard() {
			Hashtable<String, String> card = new Hashtable<String, String>();
			card.put("name", name);
			for (int i = 0; i < data.length; i++) {
				card.put((String) data[i][0], (String) data[i][1]);
			}
			return card;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.length;
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		public boolean isCellEditable(int row, int col) {
			if (col == 1) {
				return true;
			}
			return false;
		}

		public void setValueAt(Object val, int row, int col) {
			// modified is set only when the new value differs from the old one, so editing a cell
			// back to its own value leaves the card unmodified.
			if (!data[row][col].equals(val)) {
				modified = true;
			}
			data[row][col] = val;
			fireTableCellUpdated(row, col);
		}
	}
}

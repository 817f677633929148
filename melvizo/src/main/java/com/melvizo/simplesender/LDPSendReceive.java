/*
 * Runs a small Swing window whose two buttons send a chosen LDP archive or receive a project and
 * save it as a new LDP archive, plus a menu with Exit, Help and About. Both paths unpack or
 * collect files under a per-user work directory, hand them to a SendDialog configured with the
 * shared CommParams, and delete the temporary folders afterwards. LDPUtils does the archive
 * reading and writing. One preference key stores the last folder used and is shared by both
 * choosers. Every exit route calls cleanup, which removes the whole work directory.
 */
package com.melvizo.simplesender;

import com.melvizo.about.AboutDialog;
import com.melvizo.comm.CommParams;
import com.melvizo.comm.SenderCommunicator;
import com.melvizo.gui.CloseOnEscapeAction;
import com.melvizo.util.CustomFileFilter;
import com.melvizo.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LDPSendReceive {
	private String version = "1.12";
	private JFileChooser jfcSelector=new JFileChooser();
	private JFrame frame;
	/**
	 * Scratch area under the user's home for unpacked projects, received files and help pages; it
	 * is removed on exit.
	 */
	private File workDir = new File(System.getProperty("user.home"),"Melvizo"+File.separator+"LDPSendReceive");
	private CommParams commParams = new CommParams();
	
	/**
	 * Remembers the last archive folder between runs, keyed by this package.
	 */
	private Preferences prefs;
	private static final String LAST_SEND_PATH = "LAST_LDP_SEND_PATH";

	public LDPSendReceive() {
		prefs = Preferences.userNodeForPackage(getClass());
		init();
	}

	/**
	 * Buttons are placed by absolute bounds because the content pane has a null layout, so the
	 * 300x190 frame size and setResizable(false) keep them in view.
	 */
	private void init() {

		frame =  new JFrame("Melvizo LDP Send/Receive "+version);
		frame.setIconImage(new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/ldp.gif")).getImage());
		// Closing is routed through the window listener below, so cleanup runs before the JVM
		// exits.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setSize(new Dimension(300,190));
		frame.setResizable(false);
		
		JButton jbtnSend = new JButton(new SendAction());
		jbtnSend.setBounds(60, 20, 180, 40);
		JButton jbtnReceive = new JButton(new ReceiveAction());
		jbtnReceive.setBounds(60, 80, 180, 40);
		
		frame.getContentPane().setLayout(null);
		frame.getContentPane().add(jbtnSend);
		frame.getContentPane().add(jbtnReceive);
		
		// Only .ldp files are offered, and the all-files filter is removed so the user cannot
		// switch it back on.
		jfcSelector.setFileFilter(new CustomFileFilter("ldp", "LDP Files"));
		jfcSelector.setAcceptAllFileFilterUsed(false);

		initMenu();
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) {
				cleanup();
				System.exit(0);
			}
		});

		frame.setLocationRelativeTo(null);
		// The frame is shown on the event dispatch thread, since the constructor may run on the
		// main thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setVisible(true);
			}
		});
	}
	
	private void cleanup() {
		FileUtils.deleteRecursive(workDir);
	}
	
	private void initMenu() {
		JMenuBar jmbMenuBar = new JMenuBar();
		{
			JMenu menu ;
			menu = new JMenu("File");
			menu.setMnemonic('F');
			jmbMenuBar.add(menu);
			menu.add(new ExitAction());
			
			menu = new JMenu("Help");
			menu.setMnemonic('H');
			jmbMenuBar.add(menu);
			menu.add(new HelpAction());
			menu.add(new AboutAction());
		}
		frame.setJMenuBar(jmbMenuBar);
	}

	private class ExitAction extends AbstractAction
	{
		public ExitAction() {
			super("Exit");
			putValue(MNEMONIC_KEY,new Integer('E'));
		}
		public void actionPerformed(ActionEvent e) {
			cleanup();
			System.exit(0);
		}
	}

	private class HelpAction extends AbstractAction
	{
		/**
		 * Built on the first successful request and then reused; if building fails it stays null,
		 * so the next request tries again.
		 */
		private JFrame jfrmHelp;
		public HelpAction() {
			super("Help");
			putValue(MNEMONIC_KEY,new Integer('H'));
			putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke("F1"));
		}
		/**
		 * Copies help.zip from the classpath to the work directory, unpacks it into a help folder
		 * and shows help.html in a read-only editor pane. Any failure is printed and no window
		 * appears.
		 */
		public void actionPerformed(ActionEvent e) {
			if ( jfrmHelp == null )
			{
				try {
					File tmpDir = workDir;
					if ( ! tmpDir.exists() )
						tmpDir.mkdirs();

					File helpZip = new File(tmpDir,"help.zip");
					InputStream is = getClass().getClassLoader().getResourceAsStream("help.zip");
					FileOutputStream fos = new FileOutputStream(helpZip);
					byte[] data = new byte[2048];
					int cnt;
					while ( (cnt = is.read(data)) != -1 )
					{
						fos.write(data, 0, cnt);
					}
					is.close();
					fos.close();

					File helpDir = new File(tmpDir,"help");
					helpDir.mkdir();
					extractFiles(helpDir, helpZip, null);

					// The pane loads the unpacked HTML by file URL, so pages it links to can be
					// found in the same folder.
					JEditorPane jepViewer = new JEditorPane(new File(helpDir,"help.html").toURL());
					JScrollPane jspEditor = new JScrollPane(jepViewer);
					jepViewer.setEditable(false);
					jepViewer.setPreferredSize(new Dimension(700,400));
					jspEditor.setPreferredSize(new Dimension(700,400));

					jfrmHelp = new JFrame("Melvizo LDP Send/Receive Help");
					jfrmHelp.setIconImage(new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/ldp.gif")).getImage());
					jfrmHelp.getContentPane().add(jspEditor, BorderLayout.CENTER);
					jfrmHelp.pack();
					jfrmHelp.setLocationRelativeTo(frame);
					jfrmHelp.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
					new CloseOnEscapeAction(jfrmHelp);
					// Only the copied zip is removed; the unpacked help folder stays until
					// cleanup.
					helpZip.delete();
				}
				catch ( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			if ( jfrmHelp != null )
			{
				jfrmHelp.setVisible(true);
				jfrmHelp.toFront();
			}
		}

		/**
		 * Unpacks the non-directory entries of src into destDir, or only the entry named fname
		 * when it is not null, and returns the files written. Entries whose canonical path does
		 * not start with destDir's path plus a separator are skipped. An IOException is printed
		 * and gives null.
		 */
		public List<File> extractFiles(File destDir, File src, String fname)
		{
			List<File> retval = new ArrayList<File>();
			try 
			{
				@SuppressWarnings("resource")
				ZipFile zipFile = new ZipFile(src, ZipFile.OPEN_READ);
				Enumeration zipFileEntries = zipFile.entries();
				byte[] data = new byte[2048];

				while (zipFileEntries.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
					String currentEntry = entry.getName();
					if ( fname != null && !fname.equals(currentEntry) )
						continue;
					File destFile = new File(destDir, currentEntry);
					String baseDir = destDir.getCanonicalPath();
					// Adding the separator stops a sibling such as help2 from passing as being
					// inside help.
					if ( ! baseDir.endsWith(File.separator) )
						baseDir += File.separator;
					if ( ! destFile.getCanonicalPath().startsWith(baseDir) )
						continue;

					if (!entry.isDirectory())
					{
						BufferedInputStream is = new BufferedInputStream(zipFile
								.getInputStream(entry));
						FileOutputStream fos = new FileOutputStream(destFile);
						BufferedOutputStream dest = new BufferedOutputStream(fos,2048);
						int currentByte;

						while ((currentByte = is.read(data, 0, 2048)) != -1)
							dest.write(data, 0, currentByte);

						dest.flush();
						dest.close();
						is.close();
						retval.add(destFile);
					}
				}
				zipFile.close();
				return retval;
			} 
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				return null;
			}
		}
	}

	private class AboutAction extends AbstractAction
	{
		public AboutAction() {
			super("About");
			putValue(MNEMONIC_KEY,new Integer('A'));
		}
		public void actionPerformed(ActionEvent e) {
			AboutDialog ad =new AboutDialog(frame,true);
			ad.setInfo(null,"LDP Send/Receive",version,"","","","");
			ad.setLocationRelativeTo(frame);
			ad.setVisible(true);
		}
	}

	/**
	 * Unpacks the chosen archive, works out the project type and opens SendDialog with the
	 * unpacked files.
	 */
	private class SendAction extends AbstractAction
	{
		public SendAction() {
			super("Send LDP");
		}
		public void actionPerformed(ActionEvent e) {
			// Opens in the last folder used, or the home directory the first time.
			jfcSelector.setCurrentDirectory(new File(prefs.get(LAST_SEND_PATH,System.getProperty("user.home"))));
			int res = jfcSelector.showOpenDialog(frame);
			if ( res != JFileChooser.APPROVE_OPTION )
				return;
			
			File ldpFile = jfcSelector.getSelectedFile();
			prefs.put(LAST_SEND_PATH,ldpFile.getParent());

			// A missing file, or a name without a dot, makes extractLDP return null, so the error
			// dialog appears before the substring below could fail.
			List<File> files = LDPUtils.extractLDP(ldpFile,workDir,false);
			if (files == null || files.size() == 0)
			{
				JOptionPane.showMessageDialog(frame,"File "+ldpFile.getName()+" is not a valid project archive.","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			String prjName = ldpFile.getName();
			// The project folder carries the archive name without its extension, the same name
			// extractLDP uses, so demo.ldp is unpacked into workDir/demo.
			prjName = prjName.substring(0,prjName.lastIndexOf('.'));

			// LMSG stays the type unless MasterList.xml exists and its first Type element has
			// Value SPC (giving SPCM) or MSK (giving MSK); a parse failure also keeps LMSG.
			int projectType = SenderCommunicator.LMSG;
			File masterFile = new File(workDir,prjName+File.separator+"MasterList.xml");
			if ( masterFile.exists() )
			{
				try {
					InputSource is = new InputSource(masterFile.getAbsolutePath());
					is.setEncoding("iso-8859-1");
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// External entities and the external DTD are not loaded, so parsing reads only
					// the unpacked file itself.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder;
					builder = factory.newDocumentBuilder();
					Document doc = builder.parse(is);
					NodeList nl = doc.getDocumentElement().getElementsByTagName("Type");
					if ( nl.getLength() > 0 && ((Element)nl.item(0)).getAttribute("Value").equals("SPC") )
						projectType = SenderCommunicator.SPCM;
					else if ( nl.getLength() > 0 && ((Element)nl.item(0)).getAttribute("Value").equals("MSK") )
						projectType = SenderCommunicator.MSK;
				}
				catch (ParserConfigurationException pce)
				{
					pce.printStackTrace();
				}
				catch (SAXException ex)
				{
					ex.printStackTrace();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			SendDialog sd = new SendDialog(frame,"Send "+ldpFile.getName(),true,true);
			sd.setCommParams(commParams);
			sd.setProjectType(projectType);
			sd.setFileList(files,null);
			sd.setLocationRelativeTo(frame);
			sd.setVisible(true);
			// Runs once setVisible returns and removes only this project's unpacked folder.
			FileUtils.deleteRecursive(new File(workDir,prjName));
		}
	}

	private class ReceiveAction extends AbstractAction
	{
		public ReceiveAction() {
			super("Receive LDP");
		}
		/**
		 * Prepares an empty receive folder, lets SendDialog fill it, then asks where to save the
		 * result as an LDP archive.
		 */
		public void actionPerformed(ActionEvent e) {
			SendDialog sd = new SendDialog(frame,"Receive",true,true);
			sd.setCommParams(commParams);
			
			// Any folder left from an earlier receive is removed first, so old files cannot end up
			// in the new archive.
			File recvDir = new File(workDir,"__tmp__");
			if ( recvDir.exists() )
				FileUtils.deleteRecursive(recvDir);

			recvDir.mkdirs();
			// createLDP looks in these subfolders, so they are created ahead of time even if
			// nothing arrives for them.
			for( int i=0; i<LDPUtils.subdirs.length; ++i )
			{
				new File(recvDir,LDPUtils.subdirs[i]).mkdir();
			}
			
			sd.setWorkDir(recvDir.getAbsolutePath());
			sd.setReceive(true,recvDir.getAbsolutePath(), null);
			sd.setLocationRelativeTo(frame);
			sd.setVisible(true);
			if ( sd.isReceived() )
			{
				boolean ok=false;
				File prjFile = null;
				String defaultName = sd.getRemoteProjectName();
				// The remote project name, when one is given, is offered as the default file name
				// in the last-used folder.
				if ( defaultName != null && defaultName.length() > 0 )
				{
					jfcSelector.setCurrentDirectory(new File(prefs.get(LAST_SEND_PATH,System.getProperty("user.home"))));
					jfcSelector.setSelectedFile(new File(defaultName+".ldp"));
				}
				// Repeats until a choice is settled: cancelling the chooser or a new file ends it;
				// for an existing file, Yes keeps it, Cancel clears prjFile, and No or closing the
				// question shows the chooser again.
				while ( !ok )
				{
					int res = jfcSelector.showSaveDialog(frame);
					if ( res == JFileChooser.APPROVE_OPTION )
					{
						prjFile = jfcSelector.getSelectedFile();
						if ( prjFile.exists() )
						{
							res = JOptionPane.showOptionDialog(frame,"File "+prjFile.getName()+" exists. Overwrite?","File exists",
									JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
									null,null,null);
							if ( res == JOptionPane.YES_OPTION )
								ok = true;
							else if ( res == JOptionPane.CANCEL_OPTION )
							{
								prjFile = null;
								ok = true;
							}
						}
						else
						{
							ok = true;
						}
					}
					else
						ok = true;
				}
				if ( prjFile != null )
				{
					prefs.put(LAST_SEND_PATH,prjFile.getParent());
					if ( LDPUtils.createLDP(prjFile,recvDir) )
						JOptionPane.showMessageDialog(frame,"Project saved to "+prjFile.getName(),"Receive LDP",JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(frame,"Writing "+prjFile.getName()+" failed.","Receive LDP",JOptionPane.ERROR_MESSAGE);
				}
			}
			// The receive folder is removed whether or not anything was received or saved.
			FileUtils.deleteRecursive(recvDir);
		}
	}
	/**
	 * If the system look and feel cannot be set, the error is printed and the default Swing look
	 * is used.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		new LDPSendReceive();
	}
}

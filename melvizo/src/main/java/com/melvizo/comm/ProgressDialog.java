/*
 * Modal dialog that shows either progress or a message. The progress view has a status line, a
 * current-file bar that shows the size in KB, and an overall bar. The message view is a centred
 * message with an optional gears image. The two views are cards in a CardLayout: setStatus
 * switches to the progress card and setMessage to the message card, and a flag remembers which
 * card is showing. Sizes and values go straight to the two progress bars.
 */
package com.melvizo.comm;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {
    private JPanel panel1 = new JPanel(new GridLayout(0,1));
    private JPanel msgPanel = new JPanel(new BorderLayout());
    private JLabel msgLabel = new JLabel("", JLabel.CENTER);
    private JLabel currLabel = new JLabel();

    private JLabel statusLabel = new JLabel();
    private JProgressBar currProgress = new JProgressBar();
    private JLabel overLabel = new JLabel();
    private JProgressBar overProgress = new JProgressBar();
    /**
     * Switches the content pane between the progress panel and the message panel, keyed by the
     * label strings added in jbInit.
     */
    private CardLayout card = new CardLayout();
    /**
     * Tracks which card is showing, so setStatus and setMessage call show only when the view
     * actually changes; it starts true because jbInit shows the progress card.
     */
    private boolean progresVisible = true;
	private ImageIcon gearsIcon = new ImageIcon(getClass().getClassLoader().getResource(
                    "com/melvizo/comm/gears.gif"));


    public ProgressDialog(Frame frame) {
        super(frame, MSGCommStrings.ttl_Progress, true);
        init();
    }

    public ProgressDialog(Dialog frame) {
        super(frame, MSGCommStrings.ttl_Progress, true);
        init();
    }
    
    private void init() {
        try {
            jbInit();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // The fixed size is applied after pack, so it replaces the packed size.
        setResizable(false);
        setSize(300, 200); //Restricting size
    }
    
    public ProgressDialog() {
        this((Frame)null);
    }


    public void setStatus(String newStatus) {
        statusLabel.setText(newStatus);
        if(progresVisible == false){
            card.show(getContentPane(),MSGCommStrings.lbl_Progress);
            progresVisible = true;
        }
    }
    
    public void setMessage(String message) {
        msgLabel.setText(message);
        if(progresVisible == true){
            card.show(getContentPane(), MSGCommStrings.lbl_Message);
            progresVisible = false;
        }    
    }

    public void showImage(boolean show) {
        if(show){
            msgLabel.setIcon(gearsIcon);
        } else {
            msgLabel.setIcon(null);
        }
    }

    public void setCurrentSize(int size) {
        currProgress.setMaximum(size);
        showFileSize(size);
    }

    /**
     * A value of zero or less replaces the percentage text with an empty string; null restores the
     * bar's default percentage text.
     */
    public void setCurrentValue(int value) {
        if(value <= 0){
            currProgress.setString("");
        } else {
            currProgress.setString(null);
        }
        currProgress.setValue(value);
    }

    public void setOverallSize(int size) {
        overProgress.setMaximum(size);
    }

    public int getOverallSize() {
        return overProgress.getMaximum();
    }

    public void setOverallValue(int value) {
        overProgress.setValue(value);
    }

    
    private void showFileSize(int size) {
        if(size > 0){
            // Integer division plus one: 500 gives 0+1 = 1 KB and 2048 gives 2+1 = 3 KB; a size of
            // zero or less shows no KB figure.
            currLabel.setText(MSGCommStrings.lbl_Current_file + " (" + (size/1024 + 1) + " KB)");
        } else {
            currLabel.setText(MSGCommStrings.lbl_Current_file);
        }
    }

    void jbInit() throws Exception {
        getContentPane().setLayout(card);
        statusLabel.setText(MSGCommStrings.lbl_Status);
        currLabel.setText(MSGCommStrings.lbl_Current_file);
        overLabel.setText(MSGCommStrings.lbl_Overall);
        currProgress.setBorder(BorderFactory.createRaisedBevelBorder());
        currProgress.setStringPainted(true);
        overProgress.setBorder(BorderFactory.createRaisedBevelBorder());
        overProgress.setStringPainted(true);
        panel1.add(statusLabel, null);
        panel1.add(currLabel, null);
        panel1.add(currProgress, null);
        panel1.add(overLabel, null);
        panel1.add(overProgress, null);


        msgPanel.add(msgLabel, BorderLayout.CENTER);

        // Card names must match the strings passed to card.show in setStatus and setMessage.
        getContentPane().add(MSGCommStrings.lbl_Progress, panel1);
        getContentPane().add(MSGCommStrings.lbl_Message, msgPanel);
        card.show(getContentPane(),MSGCommStrings.lbl_Progress);
    }
}

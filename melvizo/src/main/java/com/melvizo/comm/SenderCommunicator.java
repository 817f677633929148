/*
 * Moves project files between a local directory tree and a remote device over a packet protocol,
 * showing progress in the dialog pd. downloadProgram and upload start a Runner thread that runs
 * sendFiles or receiveFiles, then closes the connection and hides the dialog; callers set the file
 * list, base path, program name and positions first. Transfers stop the device's programs before
 * moving files and enable them again at the end, except when sendFiles ends in a reboot or restart
 * (in receiveFiles this depends on RECEIVE_DISABLE_PROGRAMS in sendFlag). Every request reuses the
 * shared sendPacket and recPacket, so each reply must be read before the next request is filled.
 * sendFiles reports failure through error and errorString; the receive methods record completion
 * in received.
 */
package com.melvizo.comm;

import com.melvizo.util.FileUtils;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SenderCommunicator extends Communicator {

    /**
     * Bit flags held in sendFlag and tested with a bitwise AND; receiveFiles uses
     * RECEIVE_DISABLE_PROGRAMS to decide whether to stop and restart programs, and
     * ASK_DISABLE_PROGRAMS to decide whether to ask the user first.
     */
    public static final int ASK_DISABLE_PROGRAMS = 0x01;
    public static final int RECEIVE_DISABLE_PROGRAMS = 0x02;
    public static final int ASK_SEND_SYS = 0x04;
    public static final int CLEAR_OLD = 0x08;
    public static final int ASK_SEND_CAT = 0x10;
    public static final int CLEAR_SYS = 0x20;

    /**
     * Command codes placed in sendPacket.command; a nonzero count in the TASK_COUNT reply makes
     * receiveFiles send CLEAR_FLOWS after DISABLE_PROGS.
     */
    public static final int TASK_COUNT = 0x0300;

    /**
     * FLOW carries a short screen script for LMSG projects; DISABLE_PROGS and ENABLE_PROGS bracket
     * the transfers; BUILD_MENU follows the last file sent by sendFiles.
     */
    public static final int FLOW = 0x0301;
    public static final int ENABLE_PROGS = 0x0303;
    public static final int DISABLE_PROGS = 0x0304;
    public static final int BUILD_MENU = 0x0305;

    /**
     * CLEAR is sent with a single written value of 1 when downloadPos is -1, before any file is
     * sent.
     */
    public static final int CLEAR_FLOWS = 0x0302;
    public static final int CLEAR = 0x0116;

    /**
     * Program slot targeted by a download; -1 selects the branch that clears old files, skips the
     * PRG renaming and offers a reboot or restart.
     */
    private int downloadPos = 0;
    /**
     * Files to transfer: supplied by setFileList for downloads, rebuilt from remote listings or
     * .dpn contents by receiveFiles and receiveFiles2.
     */
    private List<File> fileList = new ArrayList<File>();
    /**
     * Set once the receive loop has run through, even if individual files failed.
     */
    private boolean received = false;
    private String basePath;
    /**
     * null makes receiveFiles fetch every program P0..Pn; any other value fetches that one program
     * and maps it to slot uploadPos.
     */
    private String programName = "";
    /**
     * Number of programs receiveFiles fetches; addToFileList skips PRG files whose index is not
     * below it. It is 0 when a single named program is fetched.
     */
    private int maxProgCount = 0;
    private int remoteProgNum;
    /**
     * Starts with every bit set, so receiveFiles both asks and disables programs unless the value
     * is changed.
     */
    private int sendFlag = 0xFF; // flags that specify what files to be send
    /**
     * Remote slot to read from; -1 makes receiveFiles list whole directories instead of following
     * .dpn dependencies.
     */
    private int uploadPos = 0;

    /**
     * Values for projectType; LMSG adds the FLOW screen messages, offers reboot instead of
     * restart, and keeps downloadPos -1 in BUILD_MENU instead of -2.
     */
    public static final int LMSG = 0;
    public static final int SPCM = 1;
    public static final int MSK = 2;

    private int projectType = LMSG;

    /**
     * Remote directory names walked when all files are fetched; receiveFiles also walks each under
     * SYS/, receiveFiles2 only at top level.
     */
    public static final String checkNames[] = {"APL", "BCD", "CAG", "CAS", "CAT", "CLA", "CLM", "CNS", "DBG", "DEV",
            "DLB", "DLG", "DSP", "EVN", "EVG", "ICN", "LIB", "MES", "MHW", "PRG", "TSK", "LYT", "USR", "MPL", "SYS"};

    /**
     * Set by sendFiles; holds either a fixed message or the tag returned by a BUILD_MENU reply
     * with status 2.
     */
    private String errorString;
    private boolean error = false;

    /**
     * Built lazily by getDelRuntimeDataPanel and reused, so checkbox choices carry over to the
     * next download.
     */
    private JPanel jpnlDelRuntimeData;
    private JCheckBox jchbDelCal;
    private JCheckBox jchbDelMeas;

    /**
     * Sent as the second BUILD_MENU value when downloadPos is -1.
     */
    private int localProgNum = -1;

    public boolean isReceived() {
        return received;
    }

    public void setBasePath(String path) {
        basePath = path;
    }

    public void setLocalProgNum(int num) {
        localProgNum = num;
    }

    public boolean isError() {
        return error;
    }

    public String getError() {
        return errorString;
    }

    public void setProjectType(int type) {
        projectType = type;
    }

    /**
     * The reply holds a status int, the running index stored in runningIndex, a count, then that
     * many names. Returns null if connecting, sending or reading the header fails or the status is
     * nonzero. With close false the connection stays open for further requests.
     */
    public String[] listPrograms(boolean close) {

        if (!openConnection()) {
            return null;
        }
        sendPacket.command = LIST_PROGRAMS;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            closeConnection();
            return null;
        }
        if (close) {
            closeConnection();
        }
        // Only recPacket is read from here on, so closing the connection above does not affect
        // parsing.
        recPacket.resetInput();
        int prgNum;
        try {
            int err = recPacket.readInt();
            if (err != 0) {
                return null;
            }
            runningIndex = recPacket.readInt();
            prgNum = recPacket.readInt();
        } catch (Exception ex) {
            return null;
        }

        String[] retval = new String[prgNum];
        for (int i = 0; i < prgNum; i++) {
            retval[i] = recPacket.readString();
        }
        return retval;
    }

    public int getRunningIndex() {
        return runningIndex;
    }

    public void setFileList(List<File> list) {
        fileList = list;
    }

    /**
     * An empty or null list returns before pd is touched or a thread started. Progress totals
     * count files, one step each.
     */
    public void downloadProgram(int pos) {
        downloadPos = pos;
        if (fileList == null || fileList.size() <= 0) {
            return;
        }
        pd.setCurrentValue(0);
        pd.setOverallValue(0);
        pd.setOverallSize(fileList.size());
        pd.setCurrentSize(1);
        pd.setMessage("Starting download");
        pd.setLocationRelativeTo(parentComponent);
        // The thread starts before pd is shown; Runner waits 300 ms before its first step.
        new Thread(new Runner(0)).start();
        pd.setVisible(true);
    }

    /**
     * receiveFiles uses dir as the local root, and name, when not null, selects a single program.
     */
    public void setProgramName(String dir, String name) {
        basePath = dir;
        programName = name;
    }

    /**
     * Runs receiveFiles on a Runner thread for slot pos, using the base path and program name set
     * beforehand.
     */
    public void upload(int pos) {
        uploadPos = pos;
        pd.setMessage("Starting upload");
        pd.setLocationRelativeTo(parentComponent);
        new Thread(new Runner(1)).start();
        pd.setVisible(true);
    }

    /**
     * Order: confirm, disable programs, clear tasks, clear old files or optionally delete runtime
     * data, send each file, build local data, then reboot/restart or re-enable programs. Returns
     * false at the first failed request with error and errorString set; declining the first dialog
     * returns true without contacting the device.
     */
    private boolean sendFiles() {
        error = false;
        int res;
        res = JOptionPane.showConfirmDialog(pd, "Device will be stopped. Continue?", "Disable programs",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (res != JOptionPane.YES_OPTION) {
            return true;
        }

        if (!openConnection()) {
            return false;
        }

        sendPacket.reset();
        pd.setStatus("Sending: Disable programs");
        sendPacket.command = DISABLE_PROGS;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            error = true;
            errorString = "Unable to send Disable Programs";
            return false;
        }

        sendPacket.reset();
        pd.setStatus("Stoping tasks...");
        sendPacket.command = CLEAR_FLOWS;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            error = true;
            errorString = "Unable to stop tasks";
            return false;
        }

        // With -1 everything is cleared with CLEAR; otherwise only runtime data for slot
        // downloadPos may be deleted, on request.
        if (downloadPos == -1) {
            pd.setMessage("Deleting old files...");
            sendPacket.reset();
            sendPacket.command = CLEAR;
            sendPacket.write(1);
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                error = true;
                errorString = "Unable to delete old files";
                return false;
            }
        } else {
            int deleteMeasuringsCmd = 0;
            sendPacket.reset();
            // The reply is a status then a flag; only status 0 with a nonzero flag shows the
            // checkbox dialog.
            sendPacket.command = MEASUREMENTS_EXIST;
            sendPacket.writeInt(downloadPos);
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                error = true;
                errorString = "Unable to get measurings state";
                return false;
            }
            try {
                recPacket.resetInput();
                int err = recPacket.readInt();
                if (err == 0) {
                    res = recPacket.readInt();
                    if (res != 0) {
                        Object[] options = {"Yes", "No"};
                        res = JOptionPane.showOptionDialog(pd, getDelRuntimeDataPanel(), "Delete runtime data",
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                        if (res == JOptionPane.YES_OPTION) {
                            // Both boxes give MEASUREMENTS_DELETE, measurements alone 0x0312,
                            // calibration alone 0x011D; no box ticked leaves 0 and nothing is
                            // deleted.
                            if (jchbDelCal.isSelected() && jchbDelMeas.isSelected()) {
                                deleteMeasuringsCmd = MEASUREMENTS_DELETE;
                            } else if (jchbDelMeas.isSelected()) {
                                deleteMeasuringsCmd = 0x0312;
                            } else if (jchbDelCal.isSelected()) {
                                deleteMeasuringsCmd = 0x011D;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure is only printed and the download continues without deleting
                // anything.
                e.printStackTrace();
            }

            // Second confirmation; any answer but Yes cancels the deletion.
            if (deleteMeasuringsCmd != 0) {
                Object[] options = {"Yes", "No"};
                res = JOptionPane.showOptionDialog(pd, "Are you sure?", "Delete runtime data",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                if (res != JOptionPane.YES_OPTION) {
                    deleteMeasuringsCmd = 0;
                }
            }

            if (deleteMeasuringsCmd != 0) {
                sendPacket.reset();
                sendPacket.command = deleteMeasuringsCmd;
                sendPacket.writeInt(downloadPos);
                sendPacket.writeInt(0);
                if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                    error = true;
                    errorString = "Unable to delete measurings";
                    return false;
                }
            }
        }
        checkRootPath();
        // Each remote path is the parent directory name plus the file name, with SYS/ prefixed
        // when the grandparent is SYS, and MasterList.xml kept at the root.
        for (int i = 0; i < fileList.size(); i++) {
            File f = fileList.get(i);
            String remoteName = f.getName();
            String parentName = f.getParentFile().getName();
            // if file is in PRG directory remap it
            if (downloadPos != -1) {
                // Example: with downloadPos 5, local PRG/Pump.dpn is sent as P5.dpn, so the
                // program lands in the chosen slot whatever its local name. The name must contain
                // a dot.
                if (parentName.equals("PRG")) {
                    remoteName = "P" + downloadPos + f.getName().substring(f.getName().lastIndexOf('.'));
                }
            }

            // Sends a short script that clears the device screen and writes "Receive" and the
            // remote name.
            if (projectType == LMSG) {
                sendPacket.reset();
                sendPacket.command = FLOW;
                sendPacket.writeBytes("begin\ncleardevice();\nsettextstyle(13,0,1,0);\nouttextxy(0,0,\"Receive\");\n"
                        + "outtextxy (0,10,\"" + remoteName + "\");\nend\n", true);
                if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                    error = true;
                    errorString = "Unable to send flow";
                    return false;
                }
            }

            pd.setStatus("Sending: " + remoteName);
            String path;
            // Example: base/SYS/CAT/a.xml gives parentName "SYS/CAT" and remote path
            // "SYS/CAT/a.xml". Each file needs a grandparent directory.
            if (f.getParentFile().getParentFile().getName().equals("SYS")) {
                parentName = "SYS/" + parentName;
            }
            if (remoteName.equals("MasterList.xml")) {
                path = getPath(remoteName, false);
            } else {
                path = getPath(parentName + "/" + remoteName, false);
            }
            sendFile(f, path);
            pd.setOverallValue(i + 1);
        }

        if (projectType == LMSG) {
            sendPacket.reset();
            sendPacket.command = FLOW;
            sendPacket.writeBytes("begin\ncleardevice();\nouttextxy(0,0,\"Building\");\nouttextxy (0,10,\"local data\");"
                    + "\nend\n", true);
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                error = true;
                errorString = "Unable to send flow";
                return false;
            }

        }

        pd.setMessage("Building Local Data");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        // Examples: downloadPos -1 sends -2 (non-LMSG) or -1 (LMSG) then localProgNum; downloadPos
        // 3 sends 3 then -1.
        sendPacket.reset();
        if (downloadPos == -1 && projectType != LMSG) {
            sendPacket.writeInt(-2);
        } else {
            sendPacket.writeInt(downloadPos);
        }
        if (downloadPos == -1) {
            sendPacket.writeInt(localProgNum);
        } else {
            sendPacket.writeInt(-1);
        }
        sendPacket.command = BUILD_MENU;
        // Timeout is off only for the BUILD_MENU exchange and is restored after the reply is
        // parsed, even when the send failed.
        protocolHandler.setTimeoutEnabled(false);
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            error = true;
            errorString = "Unable to send Build Local Data";
        }

        try {
            recPacket.resetInput();
            int err = recPacket.readInt();
            // Status 2 carries program, state, group, line and a tag; the tag becomes errorString
            // and error is set. Other statuses are not examined.
            if (err == 2) {
                int program = recPacket.readInt();
                int state = recPacket.readInt();
                int group = recPacket.readInt();
                int line = recPacket.readInt();
                String tag = recPacket.readString();
                System.out.println("" + program + "  " + state + "  " + group + "  " + line + "  " + tag);
                error = true;
                errorString = tag;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        protocolHandler.setTimeoutEnabled(true);

        // Only with downloadPos -1 and no error: the connection is closed while the question waits
        // and reopened after. Yes sends REBOOT (LMSG) or RESTART, closes and returns true without
        // enabling programs; No falls through to ENABLE_PROGS.
        if (downloadPos == -1 && !error) {
            super.closeConnection();
            if (projectType == LMSG) {
                res = JOptionPane.showConfirmDialog(pd, "System changes will take effect after reboot.\nReboot now?",
                        "Reboot", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                openConnection();
                if (res == JOptionPane.YES_OPTION) {
                    sendPacket.reset();
                    sendPacket.command = REBOOT;
                    protocolHandler.sendPacket(sendPacket, recPacket, false);
                    if (isConnected())  {
                        closeConnection();
                    }
                    return true;
                }
            } else {
                res = JOptionPane.showConfirmDialog(pd, "System changes will take effect after restart.\nRestart now?",
                        "Restart", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                openConnection();
                if (res == JOptionPane.YES_OPTION) {
                    sendPacket.reset();
                    sendPacket.command = RESTART;
                    protocolHandler.sendPacket(sendPacket, recPacket, false);
                    if (isConnected())  {
                        closeConnection();
                    }
                    return true;
                }
            }
        }
        // Also reached after a failed BUILD_MENU, so true can be returned with error set; callers
        // check isError.
        pd.setStatus("Sending: Enable programs");
        sendPacket.command = ENABLE_PROGS;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            error = true;
            errorString = "Unable to send Enable Programs";
            return false;
        }
        closeConnection();
        return true;
    }

    /**
     * Works in steps: choose programs, optionally disable programs and tasks, build fileList,
     * fetch each file, then re-enable programs. Early returns leave received false.
     */
    private void receiveFiles() {
        received = false;
        if (!openConnection()) {
            return;
        }

        checkRootPath();
        int res;
        char sep = File.separatorChar;

        List<String> progNames = new ArrayList<String>();

        maxProgCount = 0;
        // All programs: the count is the device's highest program number plus one, capped by the
        // MPList size when known. Example: max 7 gives 8; an MPList of 5 cuts it to 5, so P0..P4
        // are fetched. Local basePath contents are deleted first.
        if (programName == null) {  // receiving all programs
            remoteProgNum = getRemoteMaxProg(false);
            if (remoteProgNum == -1) {
                return;
            }
            int remoteMpListSize = getRemoteMPListSize(false);
            if (remoteMpListSize == -1) {
                remoteMpListSize = remoteProgNum;
            }
            if (remoteMpListSize < remoteProgNum) {
                remoteProgNum  = remoteMpListSize;
            }
            maxProgCount = remoteProgNum;
            for (int i = 0; i < maxProgCount; i++) {
                progNames.add("P" + i);
            }
            FileUtils.deleteRecursive(new File(basePath), true);
        } else {
            progNames.add(programName);
        }

        fileList.clear();
        boolean stopTasks = false;
        // TASK_COUNT reply: status, then a count; a nonzero count makes CLEAR_FLOWS follow
        // DISABLE_PROGS.
        if ((sendFlag & RECEIVE_DISABLE_PROGRAMS) > 0) {
            pd.setMessage("Receiving task count...");
            sendPacket.reset();
            sendPacket.command = TASK_COUNT;
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                return;
            }

            try {
                recPacket.resetInput();
                int err = recPacket.readInt();
                if (err != 0) {
                    return;
                }
                if (recPacket.readInt() != 0) {
                    stopTasks = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if ((sendFlag & ASK_DISABLE_PROGRAMS) > 0) {
                // The connection is closed during the question and reopened after; declining
                // returns before anything is disabled.
                super.closeConnection();
                res = JOptionPane.showConfirmDialog(pd, "Device will be stopped. Continue?", "Disable Programs",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                openConnection();
                if (res != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            sendPacket.reset();
            pd.setStatus("Sending Disable programs");
            sendPacket.command = DISABLE_PROGS;
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                return;
            }

            if (stopTasks) {
                sendPacket.reset();
                pd.setStatus("Sending Clear tasks");
                sendPacket.command = CLEAR_FLOWS;
                if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                    return;
                }
            }
        }

        String depBase = basePath;

        // uploadPos -1: every checkNames directory and its SYS/ twin is listed remotely, plus
        // MasterList.xml at the root.
        if (uploadPos == -1) {
            // user wants all files to be received
            for (int i = 0; i < checkNames.length; i++) {
                addToFileList(fileList, "" + checkNames[i], maxProgCount);
                addToFileList(fileList, "SYS/" + checkNames[i], maxProgCount);
            }
            fileList.add(new File(basePath, "MasterList.xml"));
        } else {
            // Otherwise each program's .dpn is fetched first, then its .xml and every file the
            // .dpn names are queued.
            for (int i = 0; i < progNames.size(); i++) {
                String pName = progNames.get(i);
                String depString = depBase + sep + "PRG" + sep + pName + ".dpn";
                File depFile = new File(depString);
                // When fetching all programs the slot follows the loop index, so remote P3.dpn
                // goes to local PRG/P3.dpn; uploadPos keeps the last index afterwards.
                if (programName == null) {
                    uploadPos = i;
                }
                pd.setStatus("Receiving P" + uploadPos + ".dpn");
                String path = getPath("PRG/P" + uploadPos + ".dpn", false);
                if (receiveFile(depFile, path)) {
                    fileList.add(new File(basePath + sep + "PRG" + sep + pName + ".xml"));
                    try (BufferedReader br = new BufferedReader(new FileReader(depFile))) {
                        String tmp;
                        while ((tmp = br.readLine()) != null) {
                            // Lines are converted to local separators and a leading '#' dropped.
                            // Example on Windows: "#/CAT/c.xml" becomes "\CAT\c.xml" and is
                            // appended directly to basePath, so lines must start with a separator
                            // to form a child path.
                            switch (sep) {
                                case '\\':
                                    tmp = tmp.replace('/', '\\');
                                    break;
                                case '/':
                                    tmp = tmp.replace('\\', '/');
                                    break;
                            }
                            if (tmp.length() > 0) {
                                if ((int) tmp.charAt(0) == (int) '#') {
                                    tmp = tmp.substring(1);
                                }
                            }

                            File tf = new File(basePath + tmp);
                            // Entries resolving outside basePath or already queued are skipped.
                            if (isInsideBasePath(tf) && !fileList.contains(tf)) {
                                fileList.add(tf);
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }

        pd.setOverallSize(fileList.size());
        String parentName = "";

        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            String fname = file.getName();

            if (projectType == LMSG) {
                sendPacket.reset();
                sendPacket.command = FLOW;
                sendPacket.writeBytes("begin\ncleardevice();\nsettextstyle(13,0,1,0);\nouttextxy(0,0,\"Send\");\n"
                        + "outtextxy (0,10,\"" + fname + "\");\nend\n", true);
                if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                    return;
                }
            }

            pd.setStatus("Receiving " + fname);
            pd.setCurrentValue(0);
            File parentFile = file.getParentFile();

            // Missing local directories are created before the file is received.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            parentName = parentFile.getName();
            String mainParentName = parentFile.getParentFile().getName();
            if (mainParentName.equals("SYS")) {
                parentName = "SYS/" + parentName;
            }

            if (((sendFlag & ASK_SEND_SYS) > 0)
                    && !parentName.equalsIgnoreCase("sys")
                    && !parentName.equalsIgnoreCase("mpl")) {

            }

            String remoteName;

            // A single named program is fetched from its slot: with uploadPos 2, local
            // PRG/Pump.xml comes from remote PRG/P2.xml.
            if (programName != null && parentName.equalsIgnoreCase("prg")) {
                remoteName = getPath(parentName + "/" + "P" + uploadPos + fname.substring(fname.lastIndexOf('.')), false);
            } else if (fname.equals("MasterList.xml")) {
                remoteName = getPath(fname, false);
            } else {
                remoteName = getPath(parentName + "/" + fname, false);
            }

            // A failed file gives a warning dialog and the loop continues.
            if (!receiveFile(file, remoteName)) {
                System.out.println("failed!!!! to receive " + remoteName);
                JOptionPane.showMessageDialog(pd, "Error receiving file " + fname, "Receive", JOptionPane.WARNING_MESSAGE);
            }
            pd.setOverallValue(i + 1);
        }
        received = true;
        // Programs are re-enabled only when this flag made them be disabled above.
        if ((sendFlag & RECEIVE_DISABLE_PROGRAMS) > 0) {
            pd.setMessage("Enabling Programs");
            sendPacket.command = ENABLE_PROGS;
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                return;
            }
        }
    }

    // downloads everything found on the box
    public void receiveFiles2() {
        // Asks to stop the device, disables programs, always clears tasks, fetches every
        // checkNames directory at top level only (no SYS/, no MasterList.xml) and re-enables
        // programs. Runs on the caller's thread and leaves the connection open at the end.
        received = false;
        int res = JOptionPane.showConfirmDialog(pd, "Device will be stopped. Continue?", "Disable programs",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // The connection is opened before the answer is checked, so declining still leaves it
        // open.
        openConnection();
        if (res != JOptionPane.YES_OPTION) {
            return;
        }

        if (!openConnection()) {
            return;
        }

        checkRootPath();

        // Same program count rule as receiveFiles; it bounds which PRG files addToFileList takes.
        int remoteProgNum  = getRemoteMaxProg(false);
        if (remoteProgNum == -1) {
            return;
        }
        int remoteMpListSize  = getRemoteMPListSize(false);
        if (remoteMpListSize == -1) {
            remoteMpListSize  = remoteProgNum;
        }
        if (remoteMpListSize < remoteProgNum) {
            remoteProgNum  = remoteMpListSize;
        }

        fileList.clear();
        boolean stopTasks = true;
        sendPacket.reset();
        pd.setStatus("Sending_Disable_programs");
        sendPacket.command = DISABLE_PROGS;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            return;
        }

        if (stopTasks) {
            sendPacket.reset();
            pd.setStatus("Sending Clear tasks");
            sendPacket.command = CLEAR_FLOWS;
            if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
                return;
            }
        }


        for (int i = 0; i < checkNames.length; i++) {
            addToFileList(fileList, "" + checkNames[i], remoteProgNum);
        }

        pd.setOverallSize(fileList.size());
        String parentName = "";

        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            String fname = file.getName();

            pd.setStatus("Receiving " + fname);
            pd.setCurrentValue(0);
            parentName = file.getParentFile().getName();
            String remoteName = getPath(parentName + "/" + file.getName(), false);
            if (!receiveFile(file, remoteName)) {
                System.out.println("failed!!!! to receive " + remoteName);
                JOptionPane.showMessageDialog(pd, "Error receiving file " + fname, "Warning", JOptionPane.WARNING_MESSAGE);
            }
            pd.setOverallValue(i + 1);
        }
        received = true;
        pd.setMessage("Enabling Programs");
        sendPacket.command = ENABLE_PROGS;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            return;
        }
    }

    /**
     * True only when the USR listing has at least one entry; an empty or failed listing gives
     * false.
     */
    public boolean hasUserFiles() {
        if (!openConnection()) {
            return false;
        }
        boolean retval = listDir(getPath("USR", true)).size() > 0;
        closeConnection();
        return retval;
    }

    /**
     * Queues local files basePath/lmsgDir/name for each remote entry. In PRG, "P12.dpn" parses to
     * 12 and is kept only when below maxProgCount; elsewhere the index stays -1, which passes for
     * any count of 0 or more. Directories ending in USR take every entry; others need a project
     * file suffix.
     */
    private void addToFileList(List<File> fileList, String lmsgDir, int maxProgCount) {
        List<FileListElement> files = listDir(getPath(lmsgDir, false));
        for (int i = 0; i < files.size(); i++) {
            FileListElement fileListElement = files.get(i);
            int prgIdx = -1;
            if (lmsgDir.equals("PRG")) {
                String strPrgIdx = fileListElement.toString();
                if (strPrgIdx.charAt(0) == 'P') {
                    strPrgIdx = strPrgIdx.substring(1, strPrgIdx.indexOf('.'));
                    try {
                        prgIdx = Integer.parseInt(strPrgIdx);
                    } catch (Exception ignored) {
                    }
                }
            }
            if ((isProjectFile(fileListElement) && (prgIdx < maxProgCount)) || lmsgDir.endsWith("USR")) {
                File localFile = new File(basePath, lmsgDir + File.separator + fileListElement);
                if (isInsideBasePath(localFile)) {
                    fileList.add(localFile);
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops base
     * /data/proj from accepting /data/projX/a. Any IOException counts as outside.
     */
    private boolean isInsideBasePath(File file) {
        try {
            String base = new File(basePath, "").getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns one FileListElement per newline-separated line of the reply text after the leading
     * status int. Gives an empty list on send failure, nonzero status or any read error.
     */
    private List<FileListElement> listDir(String remoteName) {
        List<FileListElement> result = new ArrayList<FileListElement>();
        sendPacket.reset();
        sendPacket.command = LIST_FILES;
        sendPacket.writeBytes(remoteName, true);
        if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            recPacket.resetInput();
            try {
                int errorCode = recPacket.readInt();
                if (errorCode == 0) {
                    result = new ArrayList<FileListElement>();
                    String rawItem = recPacket.readString(4, recPacket.size() - 4);
                    StringTokenizer st = new StringTokenizer(rawItem, "\n");
                    while (st.hasMoreTokens()) {
                        FileListElement listElement = new FileListElement(st.nextToken());
                        result.add(listElement);
                    }
                    return result;
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Suffixes matched case-insensitively by isProjectFile.
     */
    private String[] projectFileTypes = new String[]{"xml", "dpn", "sti", "gif", "jpg", "bmp", "pcx", "png", "exml"};

    private boolean isProjectFile(FileListElement element) {
        return isProjectFile(element.toString());
    }

    /**
     * Only the part after the last dot counts: "Logo.PNG" gives "png" and matches, "a.xml.bak"
     * fails, and "README" has no dot and fails.
     */
    private boolean isProjectFile(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return false;
        }
        String sufix = fileName.substring(index + 1).toLowerCase();
        for (int i = 0; i < projectFileTypes.length; i++) {
            if (sufix.equals(projectFileTypes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the count from the MPLIST_SIZE reply, or -1 on any failure; callers then fall back
     * on the program count.
     */
    public int getRemoteMPListSize(boolean close) {
        int result = -1;

        if (!openConnection()) {
            return result;
        }

        sendPacket.reset();
        sendPacket.command = MPLIST_SIZE;
        if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            return -1;
        }
        if (close) {
            closeConnection();
        }

        // unpack response
        try {
            recPacket.resetInput();
            int err = recPacket.readInt();
            if (err == 0) {
                result = recPacket.readInt();
            } else {
                System.out.println("didn't get MPLIST_SIZE");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return (-1);
        }
        return result;
    }

    /**
     * Uses the connection already opened by the caller. Returns the reply value plus one, e.g. 7
     * gives 8, or -1 when sending or reading fails or the status is nonzero.
     */
    public int getRemoteMaxProg(boolean close) {
        int result = -1;
        sendPacket.reset();
        sendPacket.command = PROG_MAX_NUM;
        if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
            try {
                recPacket.resetInput();
                if (recPacket.readInt() == 0) {
                    result = recPacket.readInt() + 1;
                }
            } catch (Exception ex) {
            }
        } else {
            System.out.println("didn't get PROG_MAX_NUM");
        }
        return result;
    }

    /*
      * Inner class Runner - the thread that is waiting for upload or download to be done
      */
    class Runner implements Runnable {
        /*
        * this variable holds the type of operation
        * 0 --> download
        * 1 --> upload
        */
        int type = 0;

        /**
         * type 0 runs sendFiles, any other value receiveFiles.
         */
        Runner(int type) {
            this.type = type;
        }

        /**
         * Waits 300 ms so pd, shown right after the thread starts, is up before work begins;
         * closes the connection after either transfer, success or not, then waits again before
         * hiding pd. An interrupt in the second pause leaves pd visible.
         */
        public void run() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            if (type == 0) {
                sendFiles();
            } else {
                receiveFiles();
            }
            closeConnection();
            try {
                Thread.sleep(300);
                pd.setVisible(false);
            } catch (InterruptedException ex) {
            }
        }
    }

    class FileListElement {

        public static final int TYPE_FILE = 0;
        public static final int TYPE_DIR = 1;

        private String name = "";
        private int type = TYPE_FILE;

        /**
         * The first character gives the kind, the rest is the name: "Fcfg.xml" is file cfg.xml,
         * "Dsub" or any other letter is a directory. An empty line gives an empty file name.
         */
        public FileListElement(String rawData) {
            if (rawData.length() > 0) {
                name = rawData.substring(1, rawData.length());
                switch (rawData.charAt(0)) {
                    case 'F':
                    case 'f':
                        type = TYPE_FILE;
                        break;
                    default:
                        type = TYPE_DIR;
                }
            }
        }

        @Override
        public String toString() {
            return name;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Built once with the two checkboxes stacked; sendFiles reads their states after the dialog
     * closes.
     */
    private JPanel getDelRuntimeDataPanel() {
        if (jpnlDelRuntimeData == null) {
            jpnlDelRuntimeData = new JPanel(new GridLayout(2, 1));
            jchbDelCal = new JCheckBox("Delete Calibration History");
            jchbDelMeas = new JCheckBox("Delete measurements");
            jpnlDelRuntimeData.add(jchbDelCal, null);
            jpnlDelRuntimeData.add(jchbDelMeas, null);
        }
        return jpnlDelRuntimeData;
    }
}

/*
 * Example: opens one of the dialogs that the Melvizo library offers to other programs,
 * with what it needs, and prints what it hands back. Run it after the build (see README.md):
 *
 *   java -cp melvizo/target/classes:stubs/target/classes examples/DialogsExample.java NAME [ARGS]
 *
 *   hardware ADDRESS [HARDWARE_INI [CALDATA_INI]]  the hardware configuration of the device at ADDRESS
 *   network [DATA]                                 the network settings, DATA as setData takes it
 *   timezone [REGION/CITY]                         the time zone
 *   select lmsg|update ADDRESS                     the device selection; ADDRESS for Direct connection
 *   wait                                           the wait dialog
 *   msginfo ADDRESS                                the information of the device at ADDRESS
 *   license PROGRAM                                the licence check for PROGRAM (licence manager)
 *   licensemanager                                 the licence manager, as its menu action opens it
 *
 * The licence manager needs -Djava.library.path=stubs/target/native (the compinfo stand-in).
 */
import com.melvizo.comm.CommParams;
import com.melvizo.comm.MSG;
import com.melvizo.comm.MSGSelectDialog;
import com.melvizo.comm.MsgInfoPanel;
import com.melvizo.license.LicenseManager;
import com.melvizo.license.LicenseManagerAction;
import com.melvizo.update.Communicator;
import com.melvizo.update.HardwareDialog;
import com.melvizo.update.NetworkDialog;
import com.melvizo.update.TimeZonePanel;
import com.melvizo.util.WaitDialog;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class DialogsExample {
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "";
        if (name.equals("hardware")) {
            Communicator comm = new Communicator();
            comm.setAddress(args[1]);
            File hardFile = new File(args.length > 2 ? args[2] : "hardware.ini");
            File cdFile = new File(args.length > 3 ? args[3] : "caldata.ini");
            HardwareDialog dialog = new HardwareDialog(null, "Hardware", true, hardFile, cdFile, comm, true);
            dialog.setPreferences(Preferences.userNodeForPackage(DialogsExample.class));
            dialog.setVisible(true);
        } else if (name.equals("network")) {
            NetworkDialog dialog = new NetworkDialog(null, false);
            dialog.setData(args.length > 1 ? args[1] : "");
            dialog.setVisible(true);
            System.out.println("data: " + dialog.getData());
        } else if (name.equals("timezone")) {
            TimeZonePanel panel = new TimeZonePanel();
            panel.setZone(args.length > 1 ? args[1] : "");
            if (JOptionPane.showConfirmDialog(null, panel, "Time zone", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                System.out.println("zone: " + panel.getZone());
            }
        } else if (name.equals("select")) {
            MSGSelectDialog dialog = new MSGSelectDialog((java.awt.Frame) null, "Select device", true);
            dialog.setMode(args[1].equals("update") ? MSGSelectDialog.MODE_UPDATE : MSGSelectDialog.MODE_LMSG);
            dialog.setCommunicator(new com.melvizo.comm.Communicator());
            CommParams params = new CommParams();
            params.IP = args[2];
            dialog.setCommParams(params, true);
            dialog.setVisible(true);
            MSG msg = dialog.getSelectedMsg();
            System.out.println("IP: " + dialog.getIP());
            if (msg != null) {
                System.out.println("device: id=" + msg.id + " order=" + msg.order + " customer=" + msg.customer
                    + " application=" + msg.projects);
            }
        } else if (name.equals("wait")) {
            WaitDialog dialog = new WaitDialog(null, "Wait", false);
            dialog.setMax(100);
            dialog.setMessage("Working...");
            dialog.setVisible(true);
            for (int i = 0; i <= 100; i += 5) {
                dialog.setValue(i);
                Thread.sleep(100);
            }
            dialog.dispose();
        } else if (name.equals("msginfo")) {
            com.melvizo.comm.Communicator comm = new com.melvizo.comm.Communicator();
            comm.setAddress(args[1]);
            CommParams params = comm.getCommParams();
            params.connectionType = CommParams.DIRECT_CONN;
            MsgInfoPanel panel = new MsgInfoPanel();
            String info = comm.getInfo();
            if (info != null) {
                panel.setMSG(new MSG(info, args[1]));
            }
            JOptionPane.showMessageDialog(null, panel, "Device", JOptionPane.PLAIN_MESSAGE);
        } else if (name.equals("license")) {
            System.out.println("licence: " + new LicenseManager().checkLicense(args[1], false));
        } else if (name.equals("licensemanager")) {
            new LicenseManagerAction(null).actionPerformed(null);
        } else {
            System.out.println("usage: DialogsExample hardware|network|timezone|select|wait|msginfo|license|licensemanager ...");
        }
        System.exit(0);
    }
}

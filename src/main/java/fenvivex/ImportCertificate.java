package fenvivex;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

/**
 * Panel with two buttons. One stores a chosen X.509 certificate as a JKS keystore at
 * trust/root.cert, and the other copies a chosen .p12 file into certs/. Any error, or a "No"
 * answer to a replace prompt, ends the whole process.
 */
public class ImportCertificate extends JPanel implements ActionListener {
  private static final String newline = "\n";
  private static final String baseRes = "resources/";

  JButton rootButton;
  JButton clientButton;
  JTextArea log;
  JFileChooser fc;
  String mkViewerPath;
  File certDir;
  File trustDir;

  public ImportCertificate() {
    super(new BorderLayout());

    // get the MKViewer path under home
    String userHome = System.getProperty("user.home");
    // All state lives under this hidden folder in the user's home. The constructor creates it and
    // both subfolders, exiting if any cannot be made.
    mkViewerPath = userHome + File.separator + ".MKViewer";

    File mkViewerDir = new File(mkViewerPath);
    if (!mkViewerDir.exists()) {
        if (!mkViewerDir.mkdir()) abort("Couldn't create MKViewer folder");
    }

    // get a directory for client .p12 certificates, under ".MKViewer"
    certDir = new File(mkViewerDir, "certs");
    if (!certDir.exists()) {
        if (!certDir.mkdir()) abort("Couldn't create client certificate folder");
    }

    // get a directory for the root certificate, under ".MKViewer"
    trustDir = new File(mkViewerDir, "trust");
    if (!trustDir.exists()) {
        if (!trustDir.mkdir()) abort("Couldn't create root certificate folder");
    }

    // create the log area
    log = new JTextArea(5, 20);
    //Provide space around the text.
    Insets spaceAround = new Insets(5, 5, 5, 5);
    log.setMargin(spaceAround);
    log.setEditable(false);
    JScrollPane logScrollPane = new JScrollPane(log);

    //Create a file chooser
    fc = new JFileChooser();
    fc.setApproveButtonText("Select");

    //Create the buttons.
    rootButton = new JButton("Root Certificate...", createImageIcon(baseRes+"cert.gif"));
    rootButton.addActionListener(this);

    clientButton = new JButton("Client Certificate...", createImageIcon(baseRes+"cert.gif"));
    clientButton.addActionListener(this);

    //For layout purposes, put the buttons in a separate panel
    JPanel buttonPanel = new JPanel(); //use FlowLayout
    buttonPanel.add(rootButton);
    buttonPanel.add(clientButton);

    //Add the buttons and the log to this panel.
    add(buttonPanel, BorderLayout.PAGE_START);
    add(logScrollPane, BorderLayout.CENTER);
  }

  public void actionPerformed(ActionEvent evt) {

    if (evt.getSource() == rootButton) {
      fc.setFileFilter(new FileFilter() {
            //Accept all directories and .crt, .cer, and .pem files.
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                String extension = null;
                String s = f.getName();
                int i = s.lastIndexOf('.');

                // The dot must be neither the first nor the last character. For example, "ca.PEM"
                // gives "pem", while ".pem" and "ca." give no extension and are rejected.
                if (i > 0 &&  i < s.length() - 1) {
                    extension = s.substring(i+1).toLowerCase();
                }

                if (extension == null) return false;

                if ( (extension.equals("crt"))  ||
                     (extension.equals("cer"))  ||
                     (extension.equals("pem"))) {
                    return true;
                } else {
                    return false;
                }
            }

            //The description of this filter
            public String getDescription() {
                return "X509 certificate (*.crt; *.cer; *.pem)";
            }
      });
      //Handle open button action.
      int returnVal = fc.showOpenDialog(ImportCertificate.this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File file = fc.getSelectedFile();
        try {
          storeRootCertificate(file);
        } catch (Exception e) {
          abort("Root certificate store error: " + e.getMessage());
        }
        log.append("Successful import of root certificate: " + file.getName() + "." + newline);
        } else {
        log.append("Importing cancelled by user." + newline);
      }
    } else if (evt.getSource() == clientButton) {
      // Used p12 as the extension for those certificate(s) in keystore.
      fc.setFileFilter(new FileFilter() {
            //Accept all directories and .p12 files.
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                String extension = null;
                String s = f.getName();
                int i = s.lastIndexOf('.');

                // Same extension rule as the root filter, so "id.P12" is accepted and ".p12" is
                // not.
                if (i > 0 &&  i < s.length() - 1) {
                    extension = s.substring(i+1).toLowerCase();
                }

                if (extension == null) return false;

                if (extension.equals("p12"))
                  return true;
                else
                  return false;
            }

            //The description of this filter
            public String getDescription() {
                return "PKCS#12 user identity information (*.p12)";
            }
      });
      // The approve label was set to "Select" once in the constructor, so this save dialog shows
      // the same label as the open dialog. A typed name that doesn't exist makes the import abort
      // before any current certificate is deleted.
      int returnVal = fc.showSaveDialog(ImportCertificate.this);

      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // Copy it, keeping its name, to: <Home>/.MKViewer/certs/
        File file = fc.getSelectedFile();
        try {
          File[] lf = certDir.listFiles();
          if (lf.length != 0) {
            if (!file.isFile() || !file.canRead())
              abort("Source file is unreadable: " + file.getName());
            if (JOptionPane.YES_OPTION !=
                JOptionPane.showConfirmDialog(null,
                    "Delete current client certificate(s)", "Warning",
                        JOptionPane.YES_NO_OPTION))
                  System.exit(0);

            // The folder is cleared first, except for the chosen file itself, so it afterwards holds
            // only the newly imported file. Normally this also means copy finds no existing file to
            // ask about.
            for (int i = 0; i < lf.length; i++)
              if (!lf[i].getCanonicalFile().equals(file.getCanonicalFile()))
                lf[i].delete();
          }

          copy(file, certDir);
        } catch (Exception e) {
          abort("File copy error");
        }
        log.append("Successful import of client certificate: " +
            file.getName() + "." + newline);
      } else {
          log.append("Importing cancelled by user." + newline);
      }
    }
  }

  /** Returns an ImageIcon, or null if the path was invalid. */
  protected static ImageIcon createImageIcon(String path) {
    // The relative path resolves against this class's package. A null icon leaves the button
    // showing text only.
    URL imgURL = ImportCertificate.class.getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    } else {
      System.err.println("Couldn't find file: " + path);
      return null;
    }
  }

  protected static void abort(String msg) {
    //Error message and exit
    JOptionPane.showMessageDialog(null,
                                  msg,
                                  "Error",
                                  JOptionPane.ERROR_MESSAGE);
    // abort never returns, and callers rely on this. For example, the success messages in
    // actionPerformed are reached only when the store or copy did not abort.
    System.exit(1);
  }

  protected void storeRootCertificate(File rootFile)
  throws Exception {
    // Load the root certificate
    InputStream inStream = new FileInputStream(rootFile);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The X.509 factory reads one certificate from the stream, in DER or PEM form.
    X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
    inStream.close();

    // create an empty keystore
    KeyStore ks = KeyStore.getInstance("jks");
    // A KeyStore must be loaded before entries can be set. Loading from null creates it empty, so
    // root.cert ends up holding only the "root" entry.
    ks.load(null, "password".toCharArray());

    // get TrustedCAEntry
    ks.setCertificateEntry("root", cert);

    // Save the new keystore contents to the file named 'root.cert'.
    // If it already exists, will replace but getting confirm.
    File fo = new File(trustDir, "root.cert");
    if (fo.exists()) {
      if (!fo.canWrite())
        abort("Root certificate is unwriteable: ");
      else {
        if (JOptionPane.YES_OPTION !=
          JOptionPane.showConfirmDialog(null,
            "Replace current root certificate", "Warning",
              JOptionPane.YES_NO_OPTION))
                System.exit(0);
      }
    }

    // The file is opened only after the replace prompt. Answering "No" exits first, so the
    // existing root.cert is left untouched.
    OutputStream outStream = new FileOutputStream(fo);
    // Anything that reads root.cert must open it as JKS with this same password and look up the
    // alias "root".
    ks.store(outStream, "password".toCharArray());
    outStream.close();

  }

  protected static void copy(File from_file, File to_file) throws IOException {

    if (!from_file.exists())
      abort("No such source file: " + from_file.getName());
    if (!from_file.isFile())
      abort("Can't copy directory: " + from_file.getName());
    if (!from_file.canRead())
      abort("Source file is unreadable: " + from_file.getName());

    // A directory target takes the source's name. For example, certs plus "me.p12" becomes
    // certs/me.p12.
    if (to_file.isDirectory())
      to_file = new File(to_file, from_file.getName());

    // A file already in place is left as it is: opening it for output would empty it first.
    if (to_file.getCanonicalFile().equals(from_file.getCanonicalFile()))
      return;

    if (to_file.exists()) {
      if (!to_file.canWrite())
        abort("Destination file is unwriteable: " + to_file.getName());
      else {
        if (JOptionPane.YES_OPTION !=
          JOptionPane.showConfirmDialog(null,
            "Replace current " + to_file.getName(), "Warning",
              JOptionPane.YES_NO_OPTION))
                System.exit(0);
      }

    } else {
      String parent = to_file.getParent();
      // getParent is null for a bare relative name, which resolves against the working directory.
      if (parent == null) parent = System.getProperty("user.dir");
      File dir = new File(parent);
      if (!dir.exists())
        abort("Destination directory doesn't exist: " + parent);
      if (dir.isFile())
        abort("Destination is not a directory: " + parent);
      if (!dir.canWrite())
        abort("Destination directory is unwriteable: " + parent);
    }

    FileInputStream from = null;
    FileOutputStream to = null;
    try {
      from = new FileInputStream(from_file);
      to = new FileOutputStream(to_file);
      byte[] buffer = new byte[4096];
      int bytes_read;

      // Only the bytes actually read are written. For example, a 10000-byte file goes out as 4096,
      // 4096 and 1808.
      while ((bytes_read = from.read(buffer)) != -1)
        to.write(buffer, 0, bytes_read); // write
    }

    finally {
      // Each close is guarded on its own so that a failure closing one stream still lets the other
      // close. Errors from the copy loop still propagate.
      if (from != null)
        try { from.close(); } catch (IOException e) {}
      if (to != null)
        try { to.close(); } catch (IOException e) {}
    }
  }

  public static void main(String[] args) {
     JFrame.setDefaultLookAndFeelDecorated(true);
     JDialog.setDefaultLookAndFeelDecorated(true);

     //Create and set up the window.
     JFrame frame = new JFrame("Import Certificate");
     frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

     //Create and set up the content pane.
     JComponent newContentPane = new ImportCertificate();
     newContentPane.setOpaque(true); //content panes must be opaque
     frame.setContentPane(newContentPane);

     //Display the window.
     frame.pack();
     frame.setVisible(true);
  }

}

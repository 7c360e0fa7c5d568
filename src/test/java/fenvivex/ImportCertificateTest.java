/*
 * Tests the certificate import panel without opening any dialog: before each test the home
 * directory is pointed at a temporary folder and a fresh panel is built. Each test swaps in a stub
 * file chooser that returns a fixed answer and file, then fires the panel's action with a chosen
 * button as source. Results are checked in the files under .MKViewer/trust and .MKViewer/certs, in
 * the log text, and in the file filter the panel left on the chooser.
 */
package fenvivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportCertificateTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  File home;
  ImportCertificate panel;

  @Before
  public void makePanel() throws Exception {
    home = tmp.newFolder("home");
    // Set before the panel is constructed, so every path the tests check sits inside the temporary
    // folder.
    System.setProperty("user.home", home.getPath());
    panel = new ImportCertificate();
  }

  /** Presses the panel's button, with a chooser that returns answer and selects chosen. */
  void press(JButton button, File chosen, int answer) {
    // Both dialogs return the same answer, so the test holds whichever one the panel calls.
    panel.fc = new JFileChooser() {
      public int showOpenDialog(Component parent) { return answer; }
      public int showSaveDialog(Component parent) { return answer; }
      public File getSelectedFile() { return chosen; }
    };
    // The two imports differ only in the event source, so the button passed here chooses which
    // import runs.
    panel.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, null));
  }

  void assertFilter(String[] accepted, String[] rejected) {
    FileFilter filter = panel.fc.getFileFilter();
    // Directories must pass the filter, or the user could not browse into folders.
    assertTrue(filter.accept(home));
    for (String name : accepted) assertTrue(name, filter.accept(new File(home, name)));
    for (String name : rejected) assertFalse(name, filter.accept(new File(home, name)));
  }

  @Test
  public void rootImportStoresCertificateAsJksKeystore() throws Exception {
    File pem = new File(getClass().getResource("root.pem").toURI());
    press(panel.rootButton, pem, JFileChooser.APPROVE_OPTION);

    // The stored file must open as a JKS keystore with password "password" and hold the
    // certificate under alias "root".
    KeyStore ks = KeyStore.getInstance("jks");
    try (InputStream in = new FileInputStream(new File(home, ".MKViewer/trust/root.cert"))) {
      ks.load(in, "password".toCharArray());
    }
    try (InputStream in = new FileInputStream(pem)) {
      assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(in),
          ks.getCertificate("root"));
    }
    assertTrue(panel.log.getText().contains("Successful import of root certificate: root.pem."));
    // Extension matching ignores case and needs a non-empty base name: "ca.PEM" passes, while
    // ".pem" and "ca." fail.
    assertFilter(new String[] {"ca.PEM", "a.crt", "a.cer"}, new String[] {".pem", "ca.", "ca.txt"});
  }

  @Test
  public void clientImportCopiesP12IntoCerts() throws Exception {
    // The seed makes the 10000 bytes the same on every run, and random data is no valid PKCS#12
    // file, so a passing test shows the bytes were copied without being parsed.
    byte[] bytes = new byte[10000];
    new Random(1).nextBytes(bytes);
    File p12 = tmp.newFile("me.p12");
    Files.write(p12.toPath(), bytes);
    press(panel.clientButton, p12, JFileChooser.APPROVE_OPTION);

    File[] certs = new File(home, ".MKViewer/certs").listFiles();
    assertEquals(1, certs.length);
    assertEquals("me.p12", certs[0].getName());
    assertArrayEquals(bytes, Files.readAllBytes(certs[0].toPath()));
    assertTrue(panel.log.getText().contains("Successful import of client certificate: me.p12."));
    assertFilter(new String[] {"id.P12"}, new String[] {".p12", "id.pem"});

    // Choosing a certificate that is already in certs/ leaves it whole.
    ImportCertificate.copy(certs[0], certs[0].getParentFile());
    assertArrayEquals(bytes, Files.readAllBytes(certs[0].toPath()));
  }

  @Test
  public void cancelWritesNothing() throws Exception {
    File pem = new File(getClass().getResource("root.pem").toURI());
    press(panel.rootButton, pem, JFileChooser.CANCEL_OPTION);
    press(panel.clientButton, pem, JFileChooser.CANCEL_OPTION);

    // Each cancel adds exactly one log line, and both directories exist but stay empty.
    assertEquals("Importing cancelled by user.\nImporting cancelled by user.\n", panel.log.getText());
    assertEquals(0, new File(home, ".MKViewer/trust").list().length);
    assertEquals(0, new File(home, ".MKViewer/certs").list().length);
  }

  @Test
  public void storeRootCertificateRejectsANonCertificate() throws Exception {
    File bad = tmp.newFile("bad.pem");
    Files.writeString(bad.toPath(), "not a certificate");

    // Parsing fails before the keystore is written, so no root.cert file is left behind.
    assertThrows(CertificateException.class, () -> panel.storeRootCertificate(bad));
    assertFalse(new File(home, ".MKViewer/trust/root.cert").exists());
  }
}

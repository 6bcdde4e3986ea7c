/*
 * STAND-IN for what the device gives the app: its default hostname verifier (this one checks the
 * certificate's DNS and IP names), its trust of the site's certificate (site.p12 made by Site),
 * the media provider (MediaStub) and a device that offers picture-in-picture. NetHelp's DoH resolvers point at 127.0.0.1, where Site
 * answers DNS-over-HTTPS.
 */
package stubs;

import android.content.pm.PackageManager;

import ir.velnoto.app.NetHelp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class Host {
  /** Checks that the peer certificate names the host: a DNS name or an IP. */
  public static final HostnameVerifier VERIFIER = (host, session) -> {
    try {
      X509Certificate c = (X509Certificate) session.getPeerCertificates()[0];
      Collection<List<?>> names = c.getSubjectAlternativeNames();
      if (names == null) return false;
      for (List<?> n : names) {
        if (String.valueOf(n.get(1)).equalsIgnoreCase(host)) return true;
      }
    } catch (Exception e) {}
    return false;
  };

  public static void install(File keystore) throws Exception {
    NetHelp.DOH = new String[]{ "127.0.0.1", "127.0.0.1" };
    if (keystore.isFile()) { // none while the site runs without HTTPS
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) { ks.load(in, Site.PASS.toCharArray()); }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, tmf.getTrustManagers(), null);
      SSLContext.setDefault(sc);
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
    HttpsURLConnection.setDefaultHostnameVerifier(VERIFIER);
    Robolectric.setupContentProvider(MediaStub.class, "media");
    Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
  }
}

/*
 * Checks SocketFactory, built from a trust store holding a single self-signed certificate, over an
 * already-connected socket. The TLS handshake must complete when the expected host name is
 * localhost, and SSLException must be thrown for any other name. The certificate is generated with
 * the JDK's keytool at run time. A loopback SSLServerSocket serves it, handling exactly two
 * connections on a background thread.
 */
package com.chinaums.pppay.unify;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketFactoryTest {

    @Test
    public void trustsStoredCertAndChecksHostName() throws Exception {
        // 测试时生成 localhost 的自签名证书
        Path ks = Files.createTempDirectory("tls").resolve("s.p12");
        char[] pw = "secret".toCharArray();
        // keytool must exit with 0; the SAN entry names localhost for the host-name check, and the
        // same password protects both the store and the key.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "secret").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(ks), pw);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, so the generated certificate is the only
        // trusted entry.
        trust.load(null, null);
        trust.setCertificateEntry("s", keys.getCertificate("s"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Serves two connections, one per createSocket call; read blocks until the client closes,
        // and errors such as the failed second handshake are ignored.
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            }
        }).start();
        int port = server.getLocalPort();
        SocketFactory factory = new SocketFactory(trust);

        // The plain socket is already connected and is wrapped with localhost as the expected
        // name; autoClose true closes it together with the TLS socket.
        Socket ok = factory.createSocket(new Socket("127.0.0.1", port), "localhost", port, true);
        assertEquals("CN=localhost", ((SSLSocket) ok).getSession().getPeerPrincipal().getName());
        ok.close();
        try {
            // The certificate is the same trusted one but the expected name differs, so
            // createSocket must throw instead of returning a socket.
            factory.createSocket(new Socket("127.0.0.1", port), "example.invalid", port, true);
            fail();
        } catch (SSLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("hostname in certificate didn't match"));
        }
    }
}

// Shows the library at work on loopback: a server socket with an identity, a client socket that
// trusts it, and an HTTPS fetch from the same server. Run from the project root (see README).

import com.zalmerix.net.ssl.HttpsURLConnection;
import com.zalmerix.net.ssl.SSLContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class Example {
    static final String CERTS = "src/test/resources/certs/";

    public static void main(String[] args) throws Exception {
        SSLContext server = new SSLContext();
        server.loadLocalIdentity(new FileInputStream(CERTS + "server-identity.pem"), "secret".toCharArray());
        SSLContext client = new SSLContext();
        client.loadTrustedCertificates(new FileInputStream(CERTS + "ca.pem"));

        // Port 0 lets the system pick a free port; both client connections below read it back with
        // getLocalPort.
        ServerSocket listener = server.getServerSocketFactory().createServerSocket(0);
        Thread serving = new Thread(() -> {
            try {
                // Exactly two connections are served in turn, the raw socket exchange and then the
                // HTTPS fetch, after which the listener is closed; a third connect would find no
                // listener.
                for (int i = 0; i < 2; i++) {
                    try (Socket s = listener.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                        String line = in.readLine();
                        // A first line starting with "GET " is treated as HTTP: the header lines
                        // are read up to the blank line that ends them, then a fixed HTTP/1.0
                        // response is written. Any other first line is echoed back with an "echo:
                        // " prefix.
                        if (line.startsWith("GET ")) {
                            while (in.readLine().length() > 0) {
                            }
                            out.print("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nHello over HTTPS\n");
                            out.flush();
                        } else {
                            out.println("echo: " + line);
                        }
                        // Passes false for hasPeer because the client context was given no
                        // identity, so getPeerPrincipal is not asked for on this side.
                        report("server, connection " + (i + 1), ((SSLSocket)s).getSession(), false);
                    }
                }
                listener.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();

        // The socket closes at the end of this block, before the HTTPS request opens the server's
        // second connection.
        try (SSLSocket socket = (SSLSocket)client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("a line of text");
            // Prints the server's reply, here "echo: a line of text".
            System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            report("client socket", socket.getSession(), true);
        }

        // Built with the client context, so the HTTPS fetch checks the server against the same CA
        // file as the raw socket.
        HttpsURLConnection https = new HttpsURLConnection(new URL("https://localhost:" + listener.getLocalPort() + "/"), client);
        System.out.println("HTTPS " + https.getResponseCode() + ": "
            + new String(https.getInputStream().readAllBytes()).trim());
        System.out.println("  HTTPS client: suite " + https.getCipherSuite() + ", server "
            + https.getServerCertificateChain()[0].getSubjectDN());
        // Waits for the server thread, which ends after its second connection.
        serving.join();
    }

    /**
     * getPeerPrincipal is only called when hasPeer is true, since a session whose peer showed no
     * certificate throws from it.
     */
    static void report(String who, SSLSession session, boolean hasPeer) throws Exception {
        System.out.println("  " + who + ": suite " + session.getCipherSuite() + ", protocol " + session.getProtocol()
            + (hasPeer ? ", peer " + session.getPeerPrincipal().getName() : ""));
    }
}

// Stands in for the remote sites the app calls by fixed host names (stubs/net/hosts points them
// at 127.0.0.1): one HTTP server on port 80 and one HTTPS server on port 443 (key from
// -Dstub.keystore), each site registering its own paths. Data files: -Dstub.data.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static final String DATA = System.getProperty("stub.data", "stubs/server/data");

	/** Starts both servers once per JVM (each Robolectric sandbox has its own copy of this class). */
	public static synchronized void start() {
		if (System.getProperty("stub.started") != null) return;
		try {
			char[] pass = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			MapSite.register(http);
			ReportSites.register(http);
			OsmSite.register(http);
			FeedbackSite.register(https);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			https.setExecutor(http.getExecutor());
			http.start();
			https.start();
			System.setProperty("stub.started", "true");
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	/** Sends one whole response: status, content type and body. */
	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

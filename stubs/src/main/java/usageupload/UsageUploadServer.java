// Stand-in for the usage upload server: a small HTTPS server on localhost that takes the multipart POST
// on /upload, parses the JSON of each part and keeps what it received for a run or a test to read.
// Its key is made here with the JDK's keytool (subject alternative name localhost) and trusted through
// javax.net.ssl.trustStore; host() as the setting LIFECYCLE_ANALYTICS_UPLOAD_HOST points the tracker at it.
package usageupload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class UsageUploadServer implements AutoCloseable {

	/** One part of an upload: its upload number (from 1), part name, file name and parsed JSON. */
	public record Part(int upload, String name, String fileName, JSONObject event) {
	}

	private static final String PASSWORD = "changeit";
	private static File keyStore;

	private final HttpsServer server;
	private final List<Part> parts = new ArrayList<>();
	private int uploads;

	private UsageUploadServer(HttpsServer server) {
		this.server = server;
	}

	/** Starts a server on a free localhost port, its key made (once per JVM) and trusted. */
	public static UsageUploadServer start() throws Exception {
		File ks = keyStore();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		UsageUploadServer s = new UsageUploadServer(https);
		https.createContext("/upload", s::handle);
		https.start();
		return s;
	}

	private static synchronized File keyStore() throws Exception {
		if (keyStore == null) {
			File dir = Files.createTempDirectory("usage-upload").toFile();
			File ks = new File(dir, "upload.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
					"upload", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext",
					"SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASSWORD,
					"-keypass", PASSWORD, "-noprompt").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed: " + out);
			}
			ks.deleteOnExit();
			dir.deleteOnExit();
			System.setProperty("javax.net.ssl.trustStore", ks.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			keyStore = ks;
		}
		return keyStore;
	}

	/** The host and port to give as LIFECYCLE_ANALYTICS_UPLOAD_HOST. */
	public String host() {
		return "localhost:" + server.getAddress().getPort();
	}

	/** Every part received so far, in arrival order. */
	public synchronized List<Part> parts() {
		return new ArrayList<>(parts);
	}

	/** Number of uploads (POST requests) received so far. */
	public synchronized int uploads() {
		return uploads;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		try {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			if (!ex.getRequestMethod().equals("POST") || !b.find()) {
				code = 400;
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				List<Part> got = new ArrayList<>();
				String[] sections = body.split(Pattern.quote("--" + b.group(1)));
				synchronized (this) {
					for (int i = 1; i < sections.length; i++) {
						String s = sections[i];
						int end = s.indexOf("\r\n\r\n");
						if (s.startsWith("--") || end < 0) {
							continue;
						}
						String head = s.substring(0, end);
						String json = s.substring(end + 4).replaceAll("\r\n$", "");
						got.add(new Part(uploads + 1, header(head, "name"), header(head, "filename"), new JSONObject(json)));
					}
					uploads++;
					parts.addAll(got);
				}
			}
		} catch (RuntimeException e) {
			code = 400;
		}
		ex.sendResponseHeaders(code, -1);
		ex.close();
	}

	private static String header(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

/*
 * Stand-in for the maker's book repository, a server this machine cannot have: a small HTTPS
 * server that answers GET (or POST) /users/<userId>/books/<bookId> from a catalogue file
 * (catalogue.properties beside this file): the book's JSON (bookId, downloadUrl, key) when the
 * authToken sent as a header (or form field) is the user's, 401 for a missing or wrong token, 404
 * for an unknown user or book. Its certificate comes from the key store named by
 * javax.net.ssl.keyStore / keyStorePassword (the build makes target/localhost.p12).
 * Start: java -Djavax.net.ssl.keyStore=target/localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit
 *        stubs/BookRepository.java PORT [catalogue]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookRepository {

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/catalogue.properties");
		System.out.println("book repository at https://localhost:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on the port (0: a free one) with the catalogue file. */
	public static HttpsServer start(int port, String catalogueFile) throws Exception {
		final Properties catalogue = new Properties();
		try (InputStream in = new FileInputStream(catalogueFile)) {
			catalogue.load(in);
		}
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/users/", exchange -> answer(exchange, catalogue));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Properties catalogue) throws java.io.IOException {
		// "", "users", userId, "books", bookId
		String[] path = exchange.getRequestURI().getPath().split("/");
		String token = exchange.getRequestHeaders().getFirst("authToken");
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("authToken")) {
				token = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
			}
		}
		String user = path.length == 5 && path[3].equals("books") ? path[2] : "";
		String book = user + ".book." + (path.length == 5 ? path[4] : "");
		String userToken = catalogue.getProperty(user + ".authToken");

		int status = 404;
		String body = "{\"error\":\"not found\"}";
		if (userToken != null && !userToken.equals(token)) {
			status = 401;
			body = "{\"error\":\"unauthorized\"}";
		} else if (userToken != null && catalogue.getProperty(book + ".downloadUrl") != null) {
			status = 200;
			body = "{\"bookId\":" + quote(path[4]) + ",\"downloadUrl\":" + quote(catalogue.getProperty(book + ".downloadUrl"))
					+ ",\"key\":" + quote(catalogue.getProperty(book + ".key")) + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}

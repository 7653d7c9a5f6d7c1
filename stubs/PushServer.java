// Stand-in for push-server.example and for GCM's servers, which can't be had here. Its own process,
// started from the project's root: java stubs/PushServer.java
// - HTTPS on this machine's port 443 for push-server.example, with the certificate in
//   stubs/push-server.p12: /connect, and /notification?delay=N&pushId=ID, which pushes one message
//   to the registration ID N seconds later.
// - GCM's part on http://localhost:5228: /register gives out a new registration ID, /unregister?id=ID
//   drops one, /messages?id=ID hands over the messages waiting for it, a line each (404 when the ID
//   is not held).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer
{
	/** The message that /notification pushes, as the GCM data "key=value&..." that becomes the intent's extras. */
	private static final String MESSAGE = "message=Push+notification+test";

	/** Registration ID to the messages waiting for it. */
	private static final Map<String, Queue<String>> registrations = new ConcurrentHashMap<>();

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws Exception
	{
		char[] password = "push-server".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/push-server.p12"))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

		HttpsServer push = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		push.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		push.createContext("/connect", exchange -> answer(exchange, 200, "1", true));
		push.createContext("/notification", exchange -> {
			Map<String, String> query = query(exchange);
			Queue<String> messages = registrations.get(query.getOrDefault("pushId", ""));
			if (messages != null)
				timer.schedule(() -> messages.add(MESSAGE), Long.parseLong(query.getOrDefault("delay", "0")), TimeUnit.SECONDS);
			answer(exchange, 200, messages != null ? "1" : "0", true);
		});

		HttpServer gcm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5228), 0);
		gcm.createContext("/register", exchange -> {
			String id = UUID.randomUUID().toString();
			registrations.put(id, new ConcurrentLinkedQueue<>());
			answer(exchange, 200, id, false);
		});
		gcm.createContext("/unregister", exchange -> {
			boolean held = registrations.remove(query(exchange).getOrDefault("id", "")) != null;
			answer(exchange, held ? 200 : 404, "", false);
		});
		gcm.createContext("/messages", exchange -> {
			Queue<String> messages = registrations.get(query(exchange).getOrDefault("id", ""));
			StringBuilder body = new StringBuilder();
			for (String message; (messages != null) && ((message = messages.poll()) != null); )
				body.append(message).append('\n');
			answer(exchange, messages != null ? 200 : 404, body.toString(), false);
		});

		push.start();
		gcm.start();
		System.out.println("PushServer: push-server.example on port 443, GCM on http://localhost:5228");
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null) ? new String[0] : raw.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void answer(HttpExchange exchange, int status, String body, boolean gzip) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (gzip)
		{
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped))
			{
				out.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}

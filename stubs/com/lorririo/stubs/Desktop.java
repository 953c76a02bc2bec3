/*
 * Stand-in for the desktop program that the phone pairs and syncs with, which can't be had. It
 * offers pairing to the phone's listener on this machine, serves wake.html and the sync session on
 * this machine over http, or https with a self-signed certificate made here by the JDK's keytool,
 * or over the streams of a Bluetooth connection the phone made to it, hands out the commands of a
 * file, one JSON command a line, prints each reply, and then ends the session with END_SYNC.
 * A WRITE_FILE command carries the desktop's file of that path, in the folder of the commands
 * file, as its MARF blob; the blob of a reply is kept with it.
 */
package com.lorririo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Desktop {
	/** This machine: the desktop serves here and reaches the phone here. */
	private static final String HOST = "127.0.0.1";
	/** The port the phone listens on for pairing. */
	private static final int PAIRING_PORT = 39154;
	private static final File KEYSTORE = new File("target", "desktop.jks");
	private static final String PASSWORD = "desktop";
	private static final String END_SYNC = "{\"command\":\"END_SYNC\"}";
	private static final String PROTOCOL_HEADER = "X-Protocol-Header";

	/** The name the desktop shows, also as a Bluetooth device. */
	public final String name;
	private final String key;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final LinkedList<String> commands = new LinkedList<String>();
	private volatile long pause = 0;
	private Thread offer;
	// where the files it sends are: the folder of the last commands file
	private File folder;

	/** The phone's replies, in order. */
	public final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
	/** The blob of each reply, null for a reply without one. */
	public final List<byte[]> blobs = Collections.synchronizedList(new ArrayList<byte[]>());

	/**
	 * Makes the https certificate for this machine, if there is none yet, and names it as the
	 * trust store. It must run before the app's SSLContext.init, so that the default trust
	 * manager takes it.
	 */
	public static void trust() throws IOException, InterruptedException {
		if (!KEYSTORE.exists()) {
			KEYSTORE.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "desktop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST, "-storetype", "JKS",
					"-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
	}

	/** Starts serving on an ephemeral port of this machine, https when secure, else http. */
	public Desktop(String name, String key, boolean secure) throws IOException, GeneralSecurityException,
			InterruptedException {
		this.name = name;
		this.key = key;
		InetSocketAddress address = new InetSocketAddress(HOST, 0);
		if (secure) {
			trust();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keyStore.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/wake.html", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, "<html><body>" + Desktop.this.name + "</body></html>");
			}
		});
		server.createContext("/unity", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("POST")) {
					received(exchange.getRequestHeaders().getFirst(PROTOCOL_HEADER), exchange.getRequestBody().readAllBytes());
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
				} else {
					String command = nextCommand();
					byte[] blob = blobFor(command);
					if (blob == null) {
						respond(exchange, command);
					} else {
						byte[] message = message(command, blob);
						exchange.getResponseHeaders().add(PROTOCOL_HEADER, "MARF " + message.length + " " + blob.length);
						exchange.sendResponseHeaders(200, message.length);
						try (OutputStream out = exchange.getResponseBody()) {
							out.write(message);
						}
					}
				}
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/** Queues the commands of a file, one JSON object a line; blank lines and # lines are skipped. */
	public void load(File file) throws IOException {
		folder = file.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#"))
				synchronized (commands) {
					commands.add(line.trim());
				}
		}
	}

	/** Waits this long before handing out each command. */
	public void setPause(long millis) {
		pause = millis;
	}

	/** The pairing-info line: name, the address syncs are served on, the key shown to the user. */
	public String pairingLine() {
		return "{\"name\":\"" + name + "\",\"address\":\"" + HOST + ":" + server.getAddress().getPort()
				+ "\",\"key\":\"" + key + "\"}";
	}

	/** For the next 10 s, tries to reach the phone's pairing listener and send the pairing line. */
	public void offerPairing() {
		offer = new Thread() {
			@Override
			public void run() {
				long until = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < until) {
					try (Socket socket = new Socket(HOST, PAIRING_PORT)) {
						OutputStream out = socket.getOutputStream();
						out.write((pairingLine() + "\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
						return;
					} catch (IOException e) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException stop) {
							return;
						}
					}
				}
			}
		};
		offer.start();
	}

	/**
	 * One sync session over a Bluetooth connection the phone made: each command goes as
	 * "MARK <len>\n" and the JSON, or "MARF <len> <blob len>\n", the JSON and the blob, and the
	 * reply comes back framed the same way. Returns after END_SYNC's reply, or when the phone
	 * hangs up.
	 */
	public void bluetoothSession(InputStream fromPhone, OutputStream toPhone) {
		try {
			String command;
			do {
				command = nextCommand();
				byte[] blob = blobFor(command);
				byte[] message = message(command, blob);
				String header = blob == null ? "MARK " + message.length : "MARF " + message.length + " " + blob.length;
				toPhone.write((header + "\n").getBytes(StandardCharsets.UTF_8));
				toPhone.write(message);
				toPhone.flush();

				ByteArrayOutputStream line = new ByteArrayOutputStream();
				for (int c = fromPhone.read(); c != '\n'; c = fromPhone.read()) {
					if (c < 0) return;
					line.write(c);
				}
				header = line.toString("UTF-8");
				byte[] body = new byte[Integer.parseInt(header.split(" ")[1])];
				for (int n = 0; n < body.length; ) {
					int read = fromPhone.read(body, n, body.length - n);
					if (read < 0) return;
					n += read;
				}
				received(header, body);
			} while (!command.equals(END_SYNC));
		} catch (IOException e) {
			System.out.println("desktop: Bluetooth connection lost: " + e.getMessage());
		}
	}

	public void stop() {
		if (offer != null)
			offer.interrupt();
		server.stop(0);
		executor.shutdownNow();
	}

	private String nextCommand() {
		try {
			Thread.sleep(pause);
		} catch (InterruptedException e) {
			// stopping
		}
		synchronized (commands) {
			return commands.isEmpty() ? END_SYNC : commands.removeFirst();
		}
	}

	// the desktop's file that a WRITE_FILE command sends, null for other commands
	private byte[] blobFor(String command) throws IOException {
		try {
			JSONObject c = new JSONObject(command);
			if (!c.getString("command").equals("WRITE_FILE")) return null;
			return Files.readAllBytes(new File(folder, c.getString("path")).toPath());
		} catch (JSONException e) {
			return null;
		}
	}

	private static byte[] message(String json, byte[] blob) {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		if (blob == null) return bytes;
		byte[] message = Arrays.copyOf(bytes, bytes.length + blob.length);
		System.arraycopy(blob, 0, message, bytes.length, blob.length);
		return message;
	}

	// a reply, with its blob when its header is "MARF <len> <blob len>"
	private void received(String header, byte[] body) {
		String[] marf = header == null ? new String[0] : header.split(" ");
		int blobLen = marf.length == 3 && marf[0].equals("MARF") ? Integer.parseInt(marf[2]) : 0;
		String reply = new String(body, 0, body.length - blobLen, StandardCharsets.UTF_8);
		byte[] blob = blobLen == 0 ? null : Arrays.copyOfRange(body, body.length - blobLen, body.length);
		System.out.println(reply + (blob == null ? "" : " + a blob of " + blob.length + " bytes"));
		blobs.add(blob);
		replies.add(reply);
	}

	private static void respond(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

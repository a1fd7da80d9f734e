/*
 * Stand-in for the maker's three servers (host side, test class path only), on the JDK's HttpServer:
 * - registration, POST .../BSS/appreg (multipart form): records the posted fields under the user hash
 *   (hex SHA-1 of scout_user_id) and answers {"scamp":{"params":{"hiway_host":..},"user_hash":..,"user_psk":..}};
 * - status ping and reply upload, POST .../SmsToAudio/reply_message: the ping (no "uploadedfile" part) is
 *   answered unpaid, {"status":{"code":"402"}}; an upload gets no transcription result, {"result":[]};
 * - voice data, GET .../<crc32 of the file name, 8 hex digits>: the file of that name under the voice
 *   folder (stubs/voice), gzip-compressed; an unknown name is a 404.
 * The code's host names reach it through stubs/hosts (-Djdk.net.hosts.file); it listens on port 80.
 */
package com.zalnodor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class MakerServer {

	/** Voice data served: the CRC32 name asked for -> the file's path under the voice folder. */
	public final Map<String, String> voice = new ConcurrentHashMap<String, String>();
	/** Registered users: user hash -> the posted fields. */
	public final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();
	/** Every request, "<Host header> <method> <path>", in order. */
	public final List<String> requests = Collections.synchronizedList(new LinkedList<String>());

	private final File voiceDir;
	private final HttpServer server;

	private MakerServer(String address, int port, File voiceDir) throws IOException {
		this.voiceDir = voiceDir;
		try (Stream<Path> files = Files.walk(voiceDir.toPath())) {
			files.filter(Files::isRegularFile).forEach(p -> {
				String name = voiceDir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
				voice.put(crcName(name.getBytes(StandardCharsets.US_ASCII)), name);
			});
		}
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on address:port serving the voice data in voiceDir. */
	public static MakerServer start(String address, int port, File voiceDir) throws IOException {
		return new MakerServer(address, port, voiceDir);
	}

	/** Starts the stand-in on 127.0.0.1:port serving stubs/voice. */
	public static MakerServer start(int port) throws IOException {
		return start("127.0.0.1", port, new File("stubs/voice"));
	}

	public void stop() {
		server.stop(0);
	}

	/** CRC32 as 8 lower-case hex digits, the form SvoxInstaller asks for and compares. */
	public static String crcName(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return String.format("%08x", crc.getValue());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String file = voice.get(path.substring(path.lastIndexOf('/') + 1));
		String request = ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestMethod() + " " + path;
		requests.add(request);
		System.out.println("MakerServer: " + request);
		if (path.endsWith("/BSS/appreg")) {
			Map<String, String> fields = form(ex);
			String hash = sha1(fields.get("scout_user_id"));
			users.put(hash, fields);
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			answer(ex, 200, "{\"scamp\":{\"params\":{\"hiway_host\":\"" + host + "\"},\"user_hash\":\"" + hash
					+ "\",\"user_psk\":\"" + UUID.randomUUID() + "\"}}");
		} else if (path.endsWith("/SmsToAudio/reply_message")) {
			if (form(ex).containsKey("uploadedfile")) {
				answer(ex, 200, "{\"result\":[]}");
			} else {
				answer(ex, 200, "{\"status\":{\"code\":\"402\"}}");
			}
		} else if (file != null) {
			byte[] data = Files.readAllBytes(new File(voiceDir, file).toPath());
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = new GZIPOutputStream(ex.getResponseBody())) {
				out.write(data);
			}
		} else {
			answer(ex, 404, "not found: " + path);
		}
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** The multipart/form-data fields of the request: name -> value (a file part's content, as text). */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : body.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (end > 0 && name > 0 && name < end) {
				String value = part.substring(end + 4, part.length() - 2);
				fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the stand-in until the process ends: MakerServer [port [voice folder]]. */
	public static void main(String[] args) throws IOException {
		MakerServer s = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 80,
				new File(args.length > 1 ? args[1] : "stubs/voice"));
		System.out.println("MakerServer: serving " + s.voice);
	}
}

/*
 * A stand-in replacement for the Google Cloud Print service, which can't be had here.
 * It answers the two calls net.qualavik.naturalforms.api.CloudPrintManager makes:
 *   GET  /search?output=json                      -> {"printers":[{"name":..,"id":..},...]}
 *   POST /submit?output=json&printerid=..&title=.. (multipart form, the PDF in part "image")
 *        -> {"success":true,...}; the PDF is kept as a job file in the jobs folder
 * checking "Authorization: GoogleLogin auth=<token>" (403 for an unknown token) and refusing an
 * unknown printer (400, success false).
 * It serves HTTPS on the loopback address with the forms server stand-in's certificate (made by
 * src/build/formsserver-cert.sh, trusted by the test JVM and the start command). Start after mvn compile:
 *   mvn -q exec:java -Dexec.mainClass=cloudprint.CloudPrintStandIn -Dexec.args="--token <token>
 *     --printer <id>=<name> ... [--port 8444] [--jobs target/cloudprint-jobs]"
 * and point the app at it with -Dnaturalforms.cloudprint.url=https://127.0.0.1:8444
 */
package cloudprint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import formsserver.FormsServer;

public class CloudPrintStandIn {
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Map<String, String> printers; // id -> name
	private final Set<String> tokens;
	private final Path jobs;
	private final AtomicInteger jobCount = new AtomicInteger();
	private HttpsServer server;

	public CloudPrintStandIn(Map<String, String> printers, Set<String> tokens, Path jobs) {
		this.printers = printers;
		this.tokens = tokens;
		this.jobs = jobs;
	}

	/** Starts on the loopback address and the port (0: any free port), HTTPS with the forms server stand-in's key. Returns the port. */
	public int start(int port) throws Exception {
		Files.createDirectories(jobs);
		try (Stream<Path> kept = Files.list(jobs)) {
			jobCount.set((int) kept.count()); // numbers go on after the jobs kept from earlier runs
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(FormsServer.tls(FormsServer.KEY_STORE)));
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			ObjectNode answer = JSON.createObjectNode();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("GoogleLogin auth=") || !tokens.contains(auth.substring(17))) {
				send(ex, 403, answer.put("success", false).put("message", "Token invalid"));
			} else if (path.equals("/search") && ex.getRequestMethod().equals("GET")) {
				ArrayNode list = answer.put("success", true).putArray("printers");
				printers.forEach((id, name) -> list.addObject().put("name", name).put("id", id));
				send(ex, 200, answer);
			} else if (path.equals("/submit") && ex.getRequestMethod().equals("POST")) {
				String printerId = query.get("printerid");
				byte[] pdf = part(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
				if (printerId == null || !printers.containsKey(printerId)) {
					send(ex, 400, answer.put("success", false).put("message", "Unknown printer: " + printerId));
				} else if (pdf == null) {
					send(ex, 400, answer.put("success", false).put("message", "No document in part \"image\""));
				} else {
					String title = query.getOrDefault("title", "untitled");
					String id = String.format("%04d", jobCount.incrementAndGet());
					Path file = jobs.resolve(id + "_" + safe(printerId) + "_" + safe(title) + ".pdf");
					Files.write(file, pdf);
					answer.put("success", true).put("message", "Print job added.").putObject("job")
						.put("id", id).put("printerid", printerId).put("title", title).put("file", file.toString());
					send(ex, 200, answer);
				}
			} else {
				send(ex, 404, answer.put("success", false).put("message", "No such call"));
			}
		}
	}

	private static String safe(String s) {
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** The bytes of form part "image" of a multipart/form-data body, or null. */
	private static byte[] part(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start + delimiter.length);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"image\"")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next - 2); // the part ends with CRLF
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, ObjectNode answer) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(answer);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> printers = new LinkedHashMap<>();
		Set<String> tokens = new java.util.HashSet<>();
		int port = 8444;
		String jobs = "target/cloudprint-jobs";
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
				case "--port": port = Integer.parseInt(value); break;
				case "--jobs": jobs = value; break;
				case "--token": tokens.add(value); break;
				case "--printer": printers.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1)); break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		int bound = new CloudPrintStandIn(printers, tokens, Path.of(jobs)).start(port);
		System.out.println("Cloud print stand-in on port " + bound + ", jobs in " + Path.of(jobs).toAbsolutePath()
			+ ", printers " + printers + ", " + tokens.size() + " token(s)");
	}
}

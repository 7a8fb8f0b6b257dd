/*
 * Stand-in for the dictation service's HTTP server, which can't be had here. It answers each
 * request that the app makes as the app sends and reads it: sign-in, the send-to list, uploads,
 * email links, the job status page and its downloads, and the number to dial for a recorded call.
 * Accounts, destinations and the dial-in number come from a properties file (accounts.properties
 * beside this folder); uploads and emailed files are stored in a folder and served back from it.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=dictation.DictationServer \
 *        -Dexec.args="8080 stubs/accounts.properties [storage folder]"
 */
package dictation;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds the port in the constructor, then either serve blocks in an accept loop or start runs that
 * loop on a daemon thread, and stop closes the socket so the loop ends. Each accepted connection
 * gets its own daemon thread that reads one request and then closes the socket. The request line,
 * headers and body are parsed into a Request, with the body read either chunked or by
 * Content-Length, and query or multipart fields merged into its maps. answer dispatches on the
 * path, and write sends the status, headers and body with Connection: close. Job numbers and email
 * folders share one counter that starts above 1000, and both are stored under the storage folder
 * that the status page and downloads read back.
 */
public class DictationServer {
	private final ServerSocket serverSocket;
	private final Properties accounts;
	private final File storage;
	private final AtomicInteger numbers = new AtomicInteger(1000);

	/** One request: its method, path, query and form fields, and its uploaded files by name. */
	private static class Request {
		String method;
		String path;
		final Map<String, String> fields = new HashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	/** One answer: status, headers as the app reads them, and a body. */
	private static class Response {
		int status = 200;
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];

		Response(int status) {
			this.status = status;
		}

		Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	public DictationServer(int port, Properties accounts, File storage) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.accounts = accounts;
		this.storage = storage;
	}

	public static void main(String[] args) throws IOException {
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			accounts.load(in);
		}
		File storage = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("dictation").toFile();
		DictationServer server = new DictationServer(Integer.parseInt(args[0]), accounts, storage);
		System.out.println("Dictation stand-in at " + server.getAddress() + ", storing in " + storage);
		server.serve();
	}

	public String getAddress() {
		return "http://localhost:" + serverSocket.getLocalPort();
	}

	/** Serves on a background thread. */
	public void start() {
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> handle(socket));
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"))
					? readChunked(in) : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

			Request request = new Request();
			request.method = requestLine[0];
			String target = requestLine[1];
			int question = target.indexOf('?');
			request.path = URLDecoder.decode(question < 0 ? target : target.substring(0, question), "UTF-8");
			if (question >= 0) {
				parseQuery(target.substring(question + 1), request.fields);
			}
			String contentType = headers.get("content-type");
			if (body.length > 0 && contentType != null && contentType.startsWith("multipart/")) {
				parseMultipart(body, contentType, request);
			}
			write(s.getOutputStream(), answer(request));
		} catch (IOException | RuntimeException | FileUploadException e) {
			e.printStackTrace();
		}
	}

	private Response answer(Request request) throws IOException {
		String path = request.path;
		if (request.method.equals("GET") && path.startsWith("/status/")) {
			return statusPage(path.substring("/status/".length()));
		} else if (request.method.equals("GET") && path.startsWith("/files/")) {
			return download(new File(storage, path.substring("/files/".length())));
		} else if (path.equals("/authenticate")) {
			return new Response(200).header("authenticated", isKnown(request) ? "True" : "False");
		} else if (path.equals("/email")) {
			return email(request);
		} else if (!isKnown(request)) {
			return new Response(401);
		}
		String account = request.fields.get("AccountNumber");
		switch (path) {
		case "/sendtolist":
			return new Response(200).header("sendtolist", accounts.getProperty("sendto." + account, ""));
		case "/upload":
			String jobNumber = String.valueOf(numbers.incrementAndGet());
			store(new File(new File(storage, account), jobNumber), request.files);
			return new Response(200).header("customerjobnumber", jobNumber);
		case "/statuslink":
			return new Response(200).header("statuslink", getAddress() + "/status/" + account);
		case "/phonenumber":
			return new Response(200).header("phonenumber", accounts.getProperty("dialin") + "," + request.fields.get("PhoneNumber"));
		default:
			return new Response(404);
		}
	}

	private boolean isKnown(Request request) {
		String pin = accounts.getProperty("account." + request.fields.get("AccountNumber"));
		return pin != null && pin.equals(request.fields.get("PIN"));
	}

	private Response email(Request request) throws IOException {
		String folder = "email/" + numbers.incrementAndGet();
		store(new File(storage, folder), request.files);
		if (request.files.isEmpty()) {
			return new Response(400);
		}
		String name = request.files.keySet().iterator().next();
		return new Response(200).header("EmailDownloadUrl", getAddress() + "/files/" + folder + "/" + encode(name));
	}

	/** The account's uploads, each file a link that downloads it. */
	private Response statusPage(String account) {
		StringBuilder html = new StringBuilder("<html><body><h1>Jobs of " + account + "</h1><ul>");
		File[] jobs = new File(storage, account).listFiles();
		if (jobs != null) {
			for (File job : jobs) {
				for (String name : job.list()) {
					html.append("<li><a href=\"").append(getAddress()).append("/files/").append(account).append('/')
							.append(job.getName()).append('/').append(encode(name)).append("\">").append(job.getName())
							.append(": ").append(name).append("</a></li>");
				}
			}
		}
		Response response = new Response(200).header("Content-Type", "text/html; charset=UTF-8");
		response.body = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
		return response;
	}

	private Response download(File file) throws IOException {
		if (!file.isFile()) {
			return new Response(404);
		}
		Response response = new Response(200).header("Content-Type", "application/octet-stream")
				.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		response.body = Files.readAllBytes(file.toPath());
		return response;
	}

	private static void store(File folder, Map<String, byte[]> files) throws IOException {
		folder.mkdirs();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Files.write(new File(folder, new File(file.getKey()).getName()).toPath(), file.getValue());
		}
	}

	/** A name as one segment of a link's path. */
	private static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static void parseQuery(String query, Map<String, String> fields) throws IOException {
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String contentType, Request request) throws FileUploadException, IOException {
		Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return contentType;
			}

			public int getContentLength() {
				return body.length;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}
		});
		for (FileItem item : items.values().stream().flatMap(List::stream).toArray(FileItem[]::new)) {
			if (item.isFormField()) {
				request.fields.put(item.getFieldName(), item.getString("UTF-8"));
			} else {
				request.files.put(item.getName(), item.get());
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
			body.write(in.readNBytes(size));
			readLine(in);
		}
		readLine(in);
		return body.toByteArray();
	}

	private static void write(OutputStream out, Response response) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Error") + "\r\n");
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}
}

/*
 * STAND-IN for the file appliance that this client talks to; the real appliance can't be had here.
 * It answers the calls the client makes (see README) on 127.0.0.1, serving a folder on disk: the
 * files there are the remote files, and uploads, new folders, renames and deletes happen there.
 * Folder duids and file ids come from their paths and follow them through renames made by these
 * calls; the folder served is duid "*".
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class ApplianceStandIn {

	private final String domain, email, password;
	private final Path root;
	private final Path versionFile;
	private final HttpServer server;
	/** A folder holding more files than this answers 413. */
	public int maxFiles = 100000;

	// relative path ("" is the root) <-> duid, and relative path <-> file id
	private final Map<String, String> duidByPath = new HashMap<>();
	private final Map<String, Long> idByPath = new HashMap<>();
	private final Map<String, String> md5Cache = new HashMap<>();
	private final Set<String> sessions = new HashSet<>();
	private final Map<String, JsonObject> uploads = new HashMap<>();

	public ApplianceStandIn(int port, String domain, String email, String password, Path root, Path versionFile)
			throws IOException {
		this.domain = domain;
		this.email = email;
		this.password = password;
		this.root = root.toAbsolutePath().normalize();
		this.versionFile = versionFile;
		duidByPath.put("", "*");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Every folder served, relative path to duid, after a fresh look at the disk. */
	public synchronized Map<String, String> folders() throws IOException {
		Map<String, String> result = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(root)) {
			for (Path p : walk.filter(Files::isDirectory).collect(Collectors.toList())) {
				result.put(rel(p), duidOf(p));
			}
		}
		return result;
	}

	/** The id of the file at a path relative to the served folder. */
	public synchronized long fileId(String relativePath) {
		return idOf(root.resolve(relativePath));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: ApplianceStandIn PORT DOMAIN EMAIL PASSWORD FOLDER [VERSION_FILE]");
			System.exit(64);
		}
		Path folder = Paths.get(args[4]);
		Files.createDirectories(folder);
		ApplianceStandIn standIn = new ApplianceStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], folder,
				Paths.get(args.length > 5 ? args[5] : "stubs/version.txt"));
		standIn.start();
		System.out.println("Appliance stand-in at http://127.0.0.1:" + standIn.getPort() + "/ serving " + standIn.root);
		for (Map.Entry<String, String> e : standIn.folders().entrySet()) {
			System.out.println("  DUID " + e.getValue() + "  /" + e.getKey());
		}
	}

	private String rel(Path p) {
		return root.relativize(p).toString();
	}

	/** From the path, so that duids and ids stay the same when the stand-in restarts. */
	private static UUID fromPath(String relativePath) {
		return UUID.nameUUIDFromBytes(relativePath.getBytes(StandardCharsets.UTF_8));
	}

	private String duidOf(Path dir) {
		return duidByPath.computeIfAbsent(rel(dir), k -> duidByPath.containsValue(fromPath(k).toString())
				? UUID.randomUUID().toString() : fromPath(k).toString());
	}

	private long idOf(Path file) {
		return idByPath.computeIfAbsent(rel(file), this::newId);
	}

	private long newId(String relativePath) {
		long id = fromPath(relativePath).getMostSignificantBits() & 0xffffffffffL;
		while (idByPath.containsValue(id)) id++;
		return id;
	}

	private Path folderByDuid(String duid) {
		for (Map.Entry<String, String> e : duidByPath.entrySet()) {
			Path p = root.resolve(e.getKey());
			if (e.getValue().equals(duid) && Files.isDirectory(p)) return p;
		}
		return null;
	}

	private Path fileById(long id) {
		for (Map.Entry<String, Long> e : idByPath.entrySet()) {
			Path p = root.resolve(e.getKey());
			if (e.getValue() == id && Files.isRegularFile(p)) return p;
		}
		return null;
	}

	/** Keeps the ids and duids of what a rename or move takes along. */
	private <T> void remap(Map<String, T> map, String from, String to) {
		for (String key : new ArrayList<>(map.keySet())) {
			if (key.equals(from) || key.startsWith(from + File.separator)) {
				map.put(to + key.substring(from.length()), map.remove(key));
			}
		}
	}

	private static boolean plainName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.contains("/")
				&& !name.contains("\\");
	}

	private static boolean hasPermission(Path p, PosixFilePermission perm) throws IOException {
		return Files.getPosixFilePermissions(p).contains(perm);
	}

	private String md5(Path file) throws IOException {
		String key = rel(file) + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
		String cached = md5Cache.get(key);
		if (cached == null) {
			try (InputStream in = Files.newInputStream(file)) {
				cached = Base64.getEncoder().encodeToString(DigestUtils.md5(in));
			}
			md5Cache.put(key, cached);
		}
		return cached;
	}

	private static String rfc1123(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private boolean validCredentials(String d, String u, String p) {
		return domain.equals(d) && email.equals(u) && password.equals(p);
	}

	private boolean headerCredentials(HttpExchange ex) {
		return validCredentials(ex.getRequestHeaders().getFirst("fg-domain"), ex.getRequestHeaders().getFirst("fg-username"),
				ex.getRequestHeaders().getFirst("fg-password"));
	}

	private boolean authenticated(HttpExchange ex) {
		if (headerCredentials(ex)) return true;
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("GRID_SESSION") && sessions.contains(kv[1])) return true;
				}
			}
		}
		return false;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) result.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return result;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		boolean noBody = bytes.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
		if (!noBody) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	private static void refuse(HttpExchange ex, int status, String reason) throws IOException {
		ex.getResponseHeaders().set("Reason-Phrase", reason);
		send(ex, status, reason);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				route(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		String[] parts = path.substring(1).split("/", 2);
		String arg = parts.length > 1 ? parts[1] : "";

		if (path.equals("/dist/version.txt")) {
			send(ex, 200, new String(Files.readAllBytes(versionFile), StandardCharsets.UTF_8).trim() + "\n");
			return;
		}
		if (path.equals("/login") && method.equals("POST")) {
			Map<String, String> form = query(new String(readBody(ex), StandardCharsets.UTF_8));
			if (validCredentials(form.get("domain"), form.get("username"), form.get("password"))) {
				String session = "userid" + UUID.randomUUID().toString().replace("-", "");
				sessions.add(session);
				ex.getResponseHeaders().add("Set-Cookie", "GRID_SESSION=" + session + "; Path=/");
				ex.getResponseHeaders().set("Location", base);
				send(ex, 302, null);
			} else {
				refuse(ex, 401, "The domain, email or password you entered is incorrect.");
			}
			return;
		}
		if (path.startsWith("/user/")) {
			if (headerCredentials(ex) && email.equals(arg)) send(ex, 200, "{}");
			else refuse(ex, 401, "The credentials you supplied could not be verified.");
			return;
		}
		if (!authenticated(ex)) {
			refuse(ex, 401, "Not signed in.");
			return;
		}
		switch (parts[0] + " " + method) {
		case "folder GET":
			getFolder(ex, arg, query(ex.getRequestURI().getRawQuery()));
			break;
		case "folder PUT":
			putFolder(ex, arg, readJson(ex));
			break;
		case "file PUT":
			if (arg.equals("provision")) provision(ex, base, readJson(ex));
			else renameFile(ex, Long.parseLong(arg), readJson(ex));
			break;
		case "file GET":
		case "file HEAD":
		case "file DELETE":
			fileCall(ex, base, Long.parseLong(arg));
			break;
		case "content GET":
			content(ex, arg);
			break;
		case "upload PUT":
			upload(ex, arg);
			break;
		default:
			send(ex, 404, "Unknown call " + method + " " + path);
		}
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return IOUtils.toByteArray(in);
		}
	}

	private static JsonObject readJson(HttpExchange ex) throws IOException {
		return new JsonParser().parse(new String(readBody(ex), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private void getFolder(HttpExchange ex, String duid, Map<String, String> q) throws IOException {
		Path dir = folderByDuid(duid);
		if (dir == null) {
			send(ex, 404, "No folder " + duid);
			return;
		}
		if (!hasPermission(dir, PosixFilePermission.OWNER_READ)) {
			send(ex, 403, "Folder not readable");
			return;
		}
		List<Path> children;
		try (Stream<Path> list = Files.list(dir)) {
			children = list.sorted().collect(Collectors.toList());
		}
		JsonArray files = new JsonArray();
		JsonArray folders = new JsonArray();
		for (Path child : children) {
			JsonObject entry = new JsonObject();
			entry.addProperty("name", child.getFileName().toString());
			if (Files.isDirectory(child)) {
				entry.addProperty("duid", duidOf(child));
				folders.add(entry);
			} else if (Files.isRegularFile(child)) {
				entry.addProperty("id", idOf(child));
				entry.addProperty("size", Files.size(child));
				entry.addProperty("md5", md5(child));
				entry.addProperty("source-updated", Files.getLastModifiedTime(child).toMillis());
				files.add(entry);
			}
		}
		if (files.size() > maxFiles) {
			send(ex, 413, "Too many files");
			return;
		}
		JsonObject folder = new JsonObject();
		folder.addProperty("duid", duid);
		folder.addProperty("name", dir.equals(root) ? root.getFileName().toString() : dir.getFileName().toString());
		folder.addProperty("updated", rfc1123(Files.getLastModifiedTime(dir).toMillis()));
		folder.add("folders", folders);
		folder.add("files", files);
		String eTag = "\"" + DigestUtils.md5Hex(new Gson().toJson(folder) + ex.getRequestURI().getRawQuery()) + "\"";

		int start = Integer.parseInt(q.getOrDefault("files_start", "0"));
		int limit = Integer.parseInt(q.getOrDefault("files_limit", String.valueOf(Integer.MAX_VALUE)));
		JsonArray page = new JsonArray();
		for (int i = start; i < files.size() && i - start < limit; i++) page.add(files.get(i));
		folder.add("files", page);

		ex.getResponseHeaders().set("ETag", eTag);
		if (eTag.equals(ex.getRequestHeaders().getFirst("if-none-match"))) {
			send(ex, 304, null);
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			send(ex, 200, new Gson().toJson(folder));
		}
	}

	private void putFolder(HttpExchange ex, String duid, JsonObject body) throws IOException {
		String name = body.has("name") ? body.get("name").getAsString() : null;
		if (!plainName(name)) {
			send(ex, 400, "Bad folder name");
			return;
		}
		if (body.has("parentDuid")) {
			Path parent = folderByDuid(body.get("parentDuid").getAsString());
			if (parent == null) {
				send(ex, 404, "No parent folder");
			} else if (Files.exists(parent.resolve(name))) {
				send(ex, 409, "Exists");
			} else if (!hasPermission(parent, PosixFilePermission.OWNER_WRITE) || folderByDuid(duid) != null) {
				send(ex, 403, "Denied");
			} else {
				Files.createDirectory(parent.resolve(name));
				duidByPath.put(rel(parent.resolve(name)), duid);
				send(ex, 201, "{}");
			}
			return;
		}
		Path dir = folderByDuid(duid);
		if (dir == null || dir.equals(root)) {
			send(ex, 404, "No folder " + duid);
		} else if (Files.exists(dir.resolveSibling(name))) {
			send(ex, 409, "Exists");
		} else {
			move(dir, dir.resolveSibling(name));
			send(ex, 200, "{}");
		}
	}

	private void move(Path from, Path to) throws IOException {
		Files.move(from, to);
		remap(duidByPath, rel(from), rel(to));
		remap(idByPath, rel(from), rel(to));
	}

	private void renameFile(HttpExchange ex, long id, JsonObject body) throws IOException {
		Path file = fileById(id);
		String name = body.has("name") ? body.get("name").getAsString() : null;
		if (file == null) {
			send(ex, 404, "No file " + id);
		} else if (!plainName(name)) {
			send(ex, 400, "Bad file name");
		} else if (Files.exists(file.resolveSibling(name))) {
			send(ex, 409, "Exists");
		} else {
			move(file, file.resolveSibling(name));
			send(ex, 200, "{}");
		}
	}

	private void fileCall(HttpExchange ex, String base, long id) throws IOException {
		Path file = fileById(id);
		if (file == null) {
			send(ex, 404, "No file " + id);
		} else if (ex.getRequestMethod().equals("DELETE")) {
			Files.delete(file);
			idByPath.remove(rel(file));
			send(ex, 200, "{}");
		} else if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-isWritable", String.valueOf(hasPermission(file, PosixFilePermission.OWNER_WRITE)));
			ex.getResponseHeaders().set("Content-isLockedBy", "");
			ex.getResponseHeaders().set("Content-Folder", duidOf(file.getParent()));
			ex.getResponseHeaders().set("Source-MD5", md5(file));
			ex.getResponseHeaders().set("Content-Deleted", "false");
			send(ex, 200, null);
		} else if (!hasPermission(file, PosixFilePermission.OWNER_READ)) {
			send(ex, 403, "Not readable");
		} else {
			ex.getResponseHeaders().set("Location", base + "content/" + id + "/"
					+ URLEncoder.encode(file.getFileName().toString(), "UTF-8").replace("+", "%20"));
			send(ex, 302, null);
		}
	}

	private void content(HttpExchange ex, String arg) throws IOException {
		Path file = fileById(Long.parseLong(arg.split("/")[0]));
		if (file == null) {
			send(ex, 404, "Gone");
			return;
		}
		ex.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private void provision(HttpExchange ex, String base, JsonObject body) throws IOException {
		Path parent = folderByDuid(body.get("parentDuid").getAsString());
		String name = body.get("name").getAsString();
		if (parent == null) {
			send(ex, 404, "No parent folder");
			return;
		}
		Path target = parent.resolve(name);
		if (!plainName(name) || Files.isDirectory(target)) {
			send(ex, 400, "Bad file name");
		} else if (Files.isRegularFile(target) && md5(target).equals(body.get("md5").getAsString())) {
			send(ex, 409, "Unchanged");
		} else if (!hasPermission(Files.exists(target) ? target : parent, PosixFilePermission.OWNER_WRITE)) {
			send(ex, 403, "Denied");
		} else {
			String token = UUID.randomUUID().toString();
			long id = idByPath.containsKey(rel(target)) ? idByPath.get(rel(target)) : newId(rel(target));
			body.addProperty("id", id);
			body.addProperty("path", rel(target));
			body.addProperty("buffer", Files.createTempFile("standin", ".upload").toString());
			uploads.put(token, body);
			ex.getResponseHeaders().set("Location", base + "upload/" + token);
			ex.getResponseHeaders().set("provisioned-id", String.valueOf(id));
			send(ex, 302, null);
		}
	}

	/** Parts are appended in turn; the part without fg-eap is the last, and the file is then stored. */
	private void upload(HttpExchange ex, String arg) throws IOException {
		JsonObject pending = uploads.get(arg.split("/")[0]);
		if (pending == null) {
			send(ex, 404, "No such upload");
			return;
		}
		Path buffer = Paths.get(pending.get("buffer").getAsString());
		Files.write(buffer, readBody(ex), StandardOpenOption.APPEND);
		if ("true".equals(ex.getRequestHeaders().getFirst("fg-eap"))) {
			send(ex, 200, "{}");
			return;
		}
		uploads.remove(arg.split("/")[0]);
		if (!md5(buffer).equals(pending.get("md5").getAsString())) {
			Files.delete(buffer);
			send(ex, 400, "MD5 mismatch");
			return;
		}
		Path target = root.resolve(pending.get("path").getAsString());
		Files.move(buffer, target, StandardCopyOption.REPLACE_EXISTING);
		Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-r--r--"));
		Files.setLastModifiedTime(target, FileTime.fromMillis(Long.parseLong(pending.get("source-updated").getAsString())));
		idByPath.put(rel(target), pending.get("id").getAsLong());
		send(ex, 201, "{}");
	}
}

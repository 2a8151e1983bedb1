/*
 * STAND-IN, not the real service: a small working replacement for the cloud file service and its
 * sign-in portal, which can't be had here. One process serves HTTPS on a loopback port: the web
 * root, the API under /api, the portal sign-in under /portal/login and the presigned upload and
 * download URLs under /presigned. Its data comes from seed.json and is kept in memory while it
 * runs (uploads add files, deletes remove them). It answers the requests the client in
 * com.telralia sends, with the shapes its parser reads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStandIn {

	/** Lists are split into pages of this size (system property standin.pageSize). */
	private final int pageSize = Integer.getInteger("standin.pageSize", 2);

	private final HttpsServer server;
	private final String base;
	private final JSONArray users, organizations, groups, projects, workflows;
	private final Map<Integer, StoredFile> files = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>(); // API and portal tokens -> user id
	private final Map<String, String> presigned = new HashMap<>(); // signature -> resource path
	private int nextFileId = 1000;

	/** A file, or an upload in progress (completedAt null) with its chunks. */
	static class StoredFile {
		int id;
		Integer projectId, workflowId, lockBy;
		int owner;
		String path, filename, completedAt, flowIdentifier;
		byte[] content = new byte[0];
		List<byte[]> images = new ArrayList<>();
		Map<Integer, byte[]> chunks = new HashMap<>();
	}

	public static void main(String[] args) throws Exception {
		CloudStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Cloud stand-in running at " + standIn.getWebUrl());
		System.out.println("Give the programs these settings:");
		System.out.println(String.join(" ", standIn.getSettings()));
	}

	public static CloudStandIn start(int port) throws Exception {
		return new CloudStandIn(port);
	}

	private CloudStandIn(int port) throws Exception {
		JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
		users = seed.getJSONArray("users");
		organizations = seed.getJSONArray("organizations");
		groups = seed.getJSONArray("groups");
		projects = seed.getJSONArray("projects");
		workflows = seed.getJSONArray("workflows");
		for (Object o : seed.getJSONArray("files")) {
			JSONObject f = (JSONObject) o;
			StoredFile file = new StoredFile();
			file.id = f.getInt("id");
			file.projectId = f.isNull("project_id") ? null : f.getInt("project_id");
			file.workflowId = f.isNull("workflow_id") ? null : f.getInt("workflow_id");
			file.lockBy = f.isNull("lock_by") ? null : f.getInt("lock_by");
			file.owner = f.getInt("owner");
			file.path = f.getString("path");
			file.filename = f.getString("filename");
			file.completedAt = f.getString("completed_at");
			file.content = f.getString("content").getBytes(StandardCharsets.UTF_8);
			for (Object image : f.optJSONArray("images", new JSONArray())) {
				file.images.add(image.toString().getBytes(StandardCharsets.UTF_8));
			}
			files.put(file.id, file);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "standin".toCharArray();
		keyStore.load(new ByteArrayInputStream(resource("standin.p12")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "https://127.0.0.1:" + server.getAddress().getPort();
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = CloudStandIn.class.getClassLoader().getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	public void stop() {
		server.stop(0);
	}

	public String getWebUrl() {
		return base;
	}

	public String getApiUrl() {
		return base + "/api";
	}

	public String getPortalUrl() {
		return base + "/portal/login";
	}

	/** The three -D options that point the client at this stand-in. */
	public String[] getSettings() {
		return new String[] { "-Dbdrc.api.url=" + getApiUrl(), "-Dbdrc.web.url=" + getWebUrl(),
				"-Dbdrc.portal.url=" + getPortalUrl() };
	}

	/** The reply to one request. */
	private static class Reply {
		int code;
		byte[] body;

		Reply(int code, Object body) {
			this.code = code;
			this.body = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	private static Reply error(int code, String message) {
		return new Reply(code, new JSONObject().put("message", message));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				reply = route(exchange, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(500, "Stand-in error: " + e);
		}
		exchange.sendResponseHeaders(reply.code, reply.code == 204 ? -1 : reply.body.length);
		if (reply.code != 204) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}

	private Reply route(HttpExchange exchange, byte[] body) {
		String method = exchange.getRequestMethod();
		if ("PATCH".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
			method = "PATCH";
		}
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (path.startsWith("/presigned/")) {
			return presignedRequest(method, path, query, body);
		}
		if (path.equals("/portal/login")) {
			JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
			JSONObject user = findUser(request.optString("email"), request.optString("password"));
			if (user == null) {
				return error(400, "Incorrect email or password");
			}
			return new Reply(200, new JSONObject().put("token", issueToken(user.getInt("id"))));
		}
		if (!path.startsWith("/api/")) {
			return new Reply(200, "<html><body>Cloud stand-in</body></html>");
		}
		path = path.substring(4);
		if (path.equals("/login")) {
			JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
			Integer userId = request.has("portal_jwt") ? tokens.get(request.getString("portal_jwt")) : null;
			JSONObject user = findUser(request.optString("email"), request.optString("password"));
			if (user != null) {
				userId = user.getInt("id");
			}
			if (userId == null) {
				return error(401, "Invalid credentials");
			}
			JSONObject attributes = new JSONObject().put("token", issueToken(userId));
			return new Reply(200, new JSONObject().put("data",
					new JSONObject().put("type", "sessions").put("id", "" + userId).put("attributes", attributes)));
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		Integer userId = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
		if (userId == null) {
			return error(401, "Invalid token");
		}
		return api(method, path, query, body, userId, auth.replaceFirst("^Bearer ", ""));
	}

	private Reply api(String method, String path, Map<String, String> query, byte[] body, int userId, String token) {
		String[] p = path.substring(1).split("/");
		if (path.equals("/logout")) {
			tokens.remove(token);
			return new Reply(200, new JSONObject());
		}
		if (path.equals("/session")) {
			JSONArray included = new JSONArray();
			for (JSONObject org : list(organizations)) {
				if (contains(org.getJSONArray("users"), userId)) {
					included.put(resource("organizations", org.getInt("id"),
							new JSONObject().put("name", org.getString("name"))));
				}
			}
			return new Reply(200, new JSONObject().put("data", resource("sessions", userId, new JSONObject()))
					.put("included", included));
		}
		if (path.equals("/profile")) {
			return new Reply(200, new JSONObject().put("data", userJSON(find(users, userId)))
					.put("links", new JSONObject().put("self", getApiUrl() + "/profile")));
		}
		if (p[0].equals("files") && p.length >= 2) {
			StoredFile file = files.get(parseId(p[1]));
			if (file == null || !inOrganization(userId, organizationOf(file))) {
				return error(404, "File not found");
			}
			if (p.length == 2 && method.equals("DELETE")) {
				files.remove(file.id);
				return new Reply(204, "");
			}
			if (p.length == 2) {
				return new Reply(200, new JSONObject().put("data", fileJSON(file)));
			}
			if (p[2].equals("download")) {
				String url = presign("/presigned/download/" + file.id);
				return new Reply(200, new JSONObject().put("data", resource("downloads", file.id,
						new JSONObject().put("presignedUrl", url))));
			}
			if (p[2].equals("cvw-output-file-urls")) {
				JSONArray events = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("event_indexes");
				JSONArray data = new JSONArray();
				for (int i = 0; i < events.length(); i++) {
					int event = events.getInt(i);
					String url = event < file.images.size() ? presign("/presigned/image/" + file.id + "/" + event) : "";
					data.put(resource("cvw-output-file-urls", event, new JSONObject().put("presignedUrl", url)));
				}
				return new Reply(200, new JSONObject().put("data", data));
			}
		}
		if (p[0].equals("organizations") && p.length >= 3) {
			JSONObject org = find(organizations, parseId(p[1]));
			if (org == null || !inOrganization(userId, org.getInt("id"))) {
				return error(404, "Organization not found");
			}
			int orgId = org.getInt("id");
			switch (p[2]) {
			case "users":
				JSONArray included = new JSONArray();
				for (Object id : org.getJSONArray("users")) {
					included.put(userJSON(find(users, (Integer) id)));
				}
				return new Reply(200, new JSONObject().put("data", new JSONArray()).put("included", included));
			case "groups":
				return groupsReply(orgId);
			case "workflows":
				JSONArray data = new JSONArray();
				for (JSONObject w : list(workflows)) {
					if (w.getInt("organization_id") == orgId) {
						data.put(workflowJSON(w));
					}
				}
				return new Reply(200, new JSONObject().put("data", data));
			case "files":
				JSONArray all = new JSONArray();
				for (StoredFile file : files.values()) {
					if (file.completedAt != null && organizationOf(file) == orgId) {
						all.put(fileJSON(file));
					}
				}
				return new Reply(200, new JSONObject().put("data", all));
			case "upload":
				return upload(method, query, body, orgId, userId);
			case "projects":
				if (p.length == 3) {
					return projectsReply(orgId);
				}
				JSONObject project = find(projects, parseId(p[3]));
				if (project == null || project.getInt("organization_id") != orgId || p.length < 5) {
					return error(404, "Project not found");
				}
				return listing(project, true, query, userId);
			default:
				break;
			}
		}
		if (p[0].equals("groups") && p.length >= 4) {
			boolean isProject = p[2].equals("projects");
			JSONObject parent = find(isProject ? projects : workflows, parseId(p[3]));
			if (parent == null || parent.getInt("group_id") != parseId(p[1])
					|| !inOrganization(userId, parent.getInt("organization_id"))) {
				return error(404, "Not found");
			}
			if (p.length == 4 && method.equals("DELETE")) {
				remove(isProject ? projects : workflows, parent.getInt("id"));
				if (isProject) {
					for (JSONObject w : list(workflows)) {
						if (w.optInt("project_id", -1) == parent.getInt("id")) {
							remove(workflows, w.getInt("id"));
						}
					}
				}
				files.values().removeIf(f -> !hasParent(f));
				return new Reply(200, new JSONObject().put("meta", new JSONObject()));
			}
			if (!isProject && p.length == 5) {
				return listing(parent, false, query, userId);
			}
		}
		return error(404, "Unknown request " + method + " " + path);
	}

	// ---------------------------------------------------------------- listings

	private Reply projectsReply(int orgId) {
		JSONArray data = new JSONArray();
		JSONArray included = new JSONArray();
		for (JSONObject project : list(projects)) {
			if (project.getInt("organization_id") != orgId) {
				continue;
			}
			JSONObject attributes = new JSONObject().put("name", project.getString("name"))
					.put("description", project.getString("description")).put("group_id", project.getInt("group_id"))
					.put("organization_id", orgId).put("created_by", project.getInt("created_by"))
					.put("created_at", project.getString("created_at")).put("updated_at", project.getString("updated_at"));
			data.put(resource("projects", project.getInt("id"), attributes));
			for (JSONObject w : list(workflows)) {
				if (w.optInt("project_id", -1) == project.getInt("id")) {
					included.put(workflowJSON(w));
				}
			}
		}
		return new Reply(200, new JSONObject().put("data", data).put("included", included));
	}

	private Reply groupsReply(int orgId) {
		JSONArray data = new JSONArray();
		JSONArray included = new JSONArray();
		for (JSONObject group : list(groups)) {
			if (group.getInt("organization_id") != orgId) {
				continue;
			}
			JSONArray members = new JSONArray();
			for (Object user : group.getJSONArray("users")) {
				String id = group.getInt("id") + "-" + user;
				members.put(new JSONObject().put("type", "groupUsers").put("id", id));
				included.put(resource("groupUsers", id, new JSONObject().put("user_id", (Integer) user)
						.put("group_id", group.getInt("id"))));
			}
			JSONObject relationships = new JSONObject().put("groupUsers", new JSONObject().put("data", members));
			data.put(resource("groups", group.getInt("id"), new JSONObject().put("name", group.getString("name")))
					.put("relationships", relationships));
		}
		return new Reply(200, new JSONObject().put("data", data).put("included", included));
	}

	/**
	 * The files (or, with folders=true, the sub-folders) of a project or workflow at one folder
	 * path, one page at a time when a page is asked for.
	 */
	private Reply listing(JSONObject parent, boolean isProject, Map<String, String> query, int userId) {
		String path = query.getOrDefault("path", "");
		boolean incomplete = "true".equals(query.get("with_incomplete"));
		List<Object> items = new ArrayList<>();
		if ("true".equals(query.get("folders"))) {
			TreeSet<String> names = new TreeSet<>();
			for (StoredFile file : files.values()) {
				String under = path.isEmpty() ? file.path : file.path.startsWith(path + "/") ? file.path.substring(path.length() + 1) : "";
				if (inParent(file, parent, isProject) && !under.isEmpty()) {
					names.add(under.split("/")[0]);
				}
			}
			for (String name : names) {
				items.add(folderJSON(parent, isProject, path.isEmpty() ? name : path + "/" + name));
			}
		} else {
			for (StoredFile file : files.values()) {
				if (inParent(file, parent, isProject) && file.path.equals(path) && (incomplete || file.completedAt != null)) {
					items.add(fileJSON(file));
				}
			}
		}
		int pageCount = Math.max(1, (items.size() + pageSize - 1) / pageSize);
		int page = query.containsKey("page") ? Math.min(Math.max(1, Integer.parseInt(query.get("page"))), pageCount) : 0;
		List<Object> shown = page == 0 ? items : items.subList((page - 1) * pageSize, Math.min(items.size(), page * pageSize));
		JSONObject meta = new JSONObject().put("pagination", new JSONObject().put("page", Math.max(page, 1))
				.put("pageCount", page == 0 ? 1 : pageCount));
		JSONArray actions = new JSONArray();
		if (contains(find(groups, parent.getInt("group_id")).getJSONArray("users"), userId)) {
			String url = isProject ? getApiUrl() + "/groups/" + parent.getInt("group_id") + "/projects/" + parent.getInt("id") + "/upload"
					: getApiUrl() + "/groups/" + parent.getInt("group_id") + "/workflows/" + parent.getInt("id") + "/uploads";
			actions.put(new JSONObject().put("name", isProject ? "upload_to_project" : "upload_to_workflow").put("url", url));
		}
		meta.put("actions", actions);
		return new Reply(200, new JSONObject().put("data", new JSONArray(shown)).put("meta", meta));
	}

	private JSONObject folderJSON(JSONObject parent, boolean isProject, String folderPath) {
		String explorer = isProject
				? getApiUrl() + "/organizations/" + parent.getInt("organization_id") + "/projects/" + parent.getInt("id")
				: getApiUrl() + "/groups/" + parent.getInt("group_id") + "/workflows/" + parent.getInt("id");
		String encoded = URLEncoder.encode(folderPath, StandardCharsets.UTF_8).replace("+", "%20");
		explorer += "/file-explorer?path=" + encoded;
		String name = folderPath.substring(folderPath.lastIndexOf('/') + 1);
		return resource("folders", parent.getInt("id") + ":" + folderPath,
				new JSONObject().put("name", name).put("path", folderPath))
				.put("links", new JSONObject().put("files", explorer + "&grouping=filename")
						.put("folders", explorer + "&folders=true"));
	}

	private JSONObject fileJSON(StoredFile file) {
		JSONObject attributes = new JSONObject().put("filename", file.filename)
				.put("group_id", groupOf(file)).put("organization_id", organizationOf(file))
				.put("project_id", file.projectId == null ? JSONObject.NULL : file.projectId)
				.put("workflow_id", file.workflowId == null ? JSONObject.NULL : file.workflowId)
				.put("completed_at", file.completedAt == null ? JSONObject.NULL : file.completedAt)
				.put("lock_by", file.lockBy == null ? JSONObject.NULL : file.lockBy)
				.put("uuid", UUID.nameUUIDFromBytes(("file" + file.id).getBytes(StandardCharsets.UTF_8)).toString())
				.put("total_size", Integer.toString(file.content.length))
				.put("folders", file.path.isEmpty() ? new JSONArray() : new JSONArray(file.path.split("/")))
				.put("path", file.path);
		JSONObject owner = new JSONObject().put("data", new JSONObject().put("type", "users").put("id", "" + file.owner));
		JSONArray actions = new JSONArray();
		if (file.completedAt != null) {
			actions.put(new JSONObject().put("name", "download").put("url", getApiUrl() + "/files/" + file.id + "/download"));
		}
		return resource("files", file.id, attributes).put("relationships", new JSONObject().put("owner", owner))
				.put("meta", new JSONObject().put("actions", actions));
	}

	private JSONObject userJSON(JSONObject user) {
		return resource("users", user.getInt("id"), new JSONObject().put("first_name", user.getString("first_name"))
				.put("last_name", user.getString("last_name")).put("email", user.getString("email"))
				.put("profile_image_url", ""));
	}

	private JSONObject workflowJSON(JSONObject w) {
		JSONObject attributes = new JSONObject(w, "name", "group_id", "organization_id", "created_by", "created_at");
		for (String key : new String[] { "project_id", "published_at", "completed_at" }) {
			attributes.put(key, w.get(key));
		}
		return resource("workflows", w.getInt("id"), attributes);
	}

	private static JSONObject resource(String type, Object id, JSONObject attributes) {
		return new JSONObject().put("type", type).put("id", "" + id).put("attributes", attributes);
	}

	// ---------------------------------------------------------------- uploads and presigned URLs

	/**
	 * A chunk request answers the presigned URL for that chunk (or FOUND for an existing file
	 * that is not to be overwritten); the finishing PATCH joins the chunks into the file.
	 */
	private Reply upload(String method, Map<String, String> query, byte[] body, int orgId, int userId) {
		boolean isProject = "project".equals(query.get("parent"));
		JSONObject parent = find(isProject ? projects : workflows, parseId(query.get(isProject ? "project_id" : "workflow_id")));
		if (parent == null || parent.getInt("organization_id") != orgId) {
			return error(404, "Upload parent not found");
		}
		if (!contains(find(groups, parent.getInt("group_id")).getJSONArray("users"), userId)) {
			return error(403, "Not a member of the owning group");
		}
		if (method.equals("PATCH")) {
			Matcher m = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n(.*?)\r\n", Pattern.DOTALL)
					.matcher(new String(body, StandardCharsets.UTF_8));
			while (m.find()) {
				query.put(m.group(1), m.group(2));
			}
		}
		String relative = query.getOrDefault("flowRelativePath", "");
		String folder = relative.contains("/") ? relative.substring(0, relative.lastIndexOf('/')) : "";
		String name = query.getOrDefault("flowFilename", relative);
		StoredFile pending = null;
		StoredFile existing = null;
		for (StoredFile file : files.values()) {
			if (inParent(file, parent, isProject) && file.path.equals(folder) && file.filename.equals(name)) {
				if (file.completedAt == null && query.get("flowIdentifier").equals(file.flowIdentifier)) {
					pending = file;
				} else if (file.completedAt != null) {
					existing = file;
				}
			}
		}
		if (method.equals("PATCH")) {
			int total = Integer.parseInt(query.getOrDefault("flowTotalChunks", "1"));
			if (pending == null || pending.chunks.size() < total) {
				return error(400, "The upload has missing chunks");
			}
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (int i = 1; i <= total; i++) {
				joined.writeBytes(pending.chunks.get(i));
			}
			pending.content = joined.toByteArray();
			pending.chunks.clear();
			pending.completedAt = Instant.now().toString();
			if (existing != null) {
				files.remove(existing.id);
			}
			return new Reply(204, "");
		}
		if (existing != null && !"overwrite".equals(query.get("onDuplicate"))) {
			return new Reply(200, "FOUND");
		}
		if (pending == null) {
			pending = new StoredFile();
			pending.id = nextFileId++;
			pending.projectId = isProject ? parent.getInt("id") : null;
			pending.workflowId = isProject ? null : parent.getInt("id");
			pending.owner = userId;
			pending.path = folder;
			pending.filename = name;
			pending.flowIdentifier = query.get("flowIdentifier");
			files.put(pending.id, pending);
		}
		String url = presign("/presigned/upload/" + pending.id + "/" + query.getOrDefault("flowChunkNumber", "1"));
		return new Reply(200, new JSONObject().put("presigned_upload_url", url));
	}

	private String presign(String path) {
		String signature = UUID.randomUUID().toString();
		presigned.put(signature, path);
		return base + path + "?signature=" + signature;
	}

	private Reply presignedRequest(String method, String path, Map<String, String> query, byte[] body) {
		if (!path.equals(presigned.get(query.get("signature")))) {
			return error(403, "Bad signature");
		}
		String[] p = path.substring(1).split("/");
		StoredFile file = files.get(parseId(p[2]));
		if (file == null) {
			return error(404, "File not found");
		}
		if (p[1].equals("upload") && method.equals("PUT")) {
			file.chunks.put(Integer.parseInt(p[3]), body);
			return new Reply(200, "");
		}
		return new Reply(200, p[1].equals("image") ? file.images.get(Integer.parseInt(p[3])) : file.content);
	}

	// ---------------------------------------------------------------- data helpers

	private String issueToken(int userId) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, userId);
		return token;
	}

	private JSONObject findUser(String email, String password) {
		for (JSONObject user : list(users)) {
			if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(password)) {
				return user;
			}
		}
		return null;
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> result = new ArrayList<>();
		array.forEach(o -> result.add((JSONObject) o));
		return result;
	}

	private static JSONObject find(JSONArray array, int id) {
		for (JSONObject o : list(array)) {
			if (o.getInt("id") == id) {
				return o;
			}
		}
		return null;
	}

	private static void remove(JSONArray array, int id) {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getInt("id") == id) {
				array.remove(i);
				return;
			}
		}
	}

	private static boolean contains(JSONArray array, int value) {
		for (Object o : array) {
			if (((Integer) o) == value) {
				return true;
			}
		}
		return false;
	}

	private static int parseId(String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private boolean inOrganization(int userId, int orgId) {
		JSONObject org = find(organizations, orgId);
		return org != null && contains(org.getJSONArray("users"), userId);
	}

	private boolean hasParent(StoredFile file) {
		return file.workflowId != null ? find(workflows, file.workflowId) != null : find(projects, file.projectId) != null;
	}

	private boolean inParent(StoredFile file, JSONObject parent, boolean isProject) {
		int id = parent.getInt("id");
		return isProject ? file.workflowId == null && file.projectId != null && file.projectId == id
				: file.workflowId != null && file.workflowId == id;
	}

	private JSONObject parentOf(StoredFile file) {
		return file.workflowId != null ? find(workflows, file.workflowId) : find(projects, file.projectId);
	}

	private int groupOf(StoredFile file) {
		return parentOf(file).getInt("group_id");
	}

	private int organizationOf(StoredFile file) {
		return parentOf(file).getInt("organization_id");
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return query;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}

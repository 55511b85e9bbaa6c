/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's API calls (one JSON POST per call to <R.string.server><api>, multipart for the
 * uploads) from the content under stubs/server/content, keeps tokens and saved fields in memory,
 * keeps uploads in a temp dir, and serves those and the content's static files by GET.
 */
package com.rennevex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	/** One API call as received: its name and its JSON body (for uploads: the form fields). */
	public record Request(String api, JSONObject body) {}

	private static final Path CONTENT = Paths.get("stubs/server/content");
	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	private final HttpServer http;
	private final String base;
	private final Path media;
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	// token -> the fields saved for it; touched only on the server's single handler thread
	private final Map<String, JSONObject> sessions = new HashMap<>();
	private int counter;

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + port + "/";
		media = Files.createTempDirectory("standin-media");
		http.createContext("/", this::handle);
		http.start();
	}

	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	public List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** The body of the last request that came for that API. */
	public JSONObject last(String api) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).api().equals(api)) {
				return requests.get(i).body();
			}
		}
		throw new AssertionError("no " + api + " request");
	}

	public static void main(String[] args) {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
		System.out.println("stand-in server at " + server.base);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				Path file = path.startsWith("/media/") ? media.resolve(path.substring(7)) : CONTENT.resolve(path.substring(1));
				if (!Files.isRegularFile(file)) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String type = URLConnection.guessContentTypeFromName(file.toString());
				send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
				return;
			}
			String api = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = ex.getRequestBody().readAllBytes();
			JSONObject response = api.startsWith("upload")
					? upload(api, ex.getRequestHeaders().getFirst("Content-Type"), body)
					: api(api, new JSONObject(new String(body, StandardCharsets.UTF_8)));
			send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject api(String api, JSONObject req) throws Exception {
		requests.add(new Request(api, new JSONObject(req.toString()))); // a copy: the actions change req
		JSONObject session = sessions.get(req.optString("token"));
		switch (api) {
		case "getResources":
			return ok().put("resources", read("resources.json"));
		case "getInitialFlow":
			String flow = session != null ? "home" : "true".equals(req.optString("first_activation")) ? "welcome" : "login";
			return ok().put("flow", flow).put("pass_data", new JSONObject().put("out",
					new JSONObject().put("entry", flow).put("referrer_id", req.optString("referrer_id"))));
		case "getFlow":
			JSONObject json = flow(req.optString("flow_id"), session);
			return json == null ? fail(2, "unknown flow", "There is no flow named " + req.optString("flow_id") + ".") : ok().put("flow", json);
		case "callAction":
			if (session == null) {
				return fail(100, "invalid token", "Your session has ended, please log in again.");
			}
			// a known token: falls through to run the actions as callActionNoauth does
		case "callActionNoauth":
			return actions(req, session);
		default:
			return fail(3, "unknown api", "The server has no API named " + api + ".");
		}
	}

	/** Runs the request's actions in order on its "out"; the first failing one answers alone. */
	private JSONObject actions(JSONObject req, JSONObject session) throws Exception {
		JSONObject out = req.has("out") ? req.getJSONObject("out") : new JSONObject();
		JSONObject persistence = out.optJSONObject("persistence");
		JSONObject fields = new JSONObject(out.toString());
		fields.remove("persistence");
		JSONObject in = new JSONObject();
		JSONObject response = ok().put("in", in);
		JSONArray names = req.has("action") ? req.getJSONArray("action") : new JSONArray();
		for (int i = 0; i < names.length(); i++) {
			// deep links keep their leading "/", and callers without a token add "_noauth"
			String name = names.getString(i).replaceFirst("^/", "").replaceFirst("_noauth$", "");
			switch (name) {
			case "login":
				JSONObject user = out.has("user") ? out.getJSONObject("user") : new JSONObject();
				String email = user.optString("email"), facebookToken = out.optString("facebook_token");
				if ((email.isEmpty() || user.optString("password").isEmpty()) && facebookToken.isEmpty()) {
					return fail(1, "missing credentials", "Please fill in your e-mail and password.");
				}
				String token = "tok-" + ++counter;
				session = new JSONObject().put("user", new JSONObject().put("email", facebookToken.isEmpty() ? email : "facebook"));
				sessions.put(token, session);
				response.put("token", token);
				merge(in, session);
				break;
			case "save":
				if (session == null) {
					return fail(1, "not logged in", "Please log in first.");
				}
				merge(session, fields);
				merge(in, session);
				response.put("message", message("Saved", "Your answers are saved.", directive("OK", "close"), directive("Media", "flow:media")));
				break;
			case "visit":
				persistence = persistence == null ? new JSONObject() : persistence;
				int visits = persistence.optInt("visits") + 1;
				persistence.put("visits", visits);
				in.put("visits_text", "Visit number " + visits);
				break;
			case "forget": // answers an empty persistence, which clears the app's stored one
				persistence = new JSONObject();
				break;
			case "direct/direct_flow_and_task":
			case "open":
				JSONObject flow = flow(out.optString("flow_id"), session);
				if (flow == null) {
					return fail(2, "unknown flow", "There is no flow named " + out.optString("flow_id") + ".");
				}
				merge(flow.getJSONObject("in"), fields);
				response.put("flow", flow);
				break;
			default:
				return fail(1, "unknown action", "The server has no action named " + name + ".");
			}
		}
		if (persistence != null) {
			response.put("out", new JSONObject().put("persistence", persistence));
		}
		return response;
	}

	/** The flow file named flowId, with the session's saved fields added to its "in"; null if none. */
	private JSONObject flow(String flowId, JSONObject session) throws Exception {
		String name = "flows/" + flowId + ".json";
		if (!Files.isRegularFile(CONTENT.resolve(name))) {
			return null;
		}
		JSONObject flow = read(name);
		if (!flow.has("in")) {
			flow.put("in", new JSONObject());
		}
		if (session != null) {
			merge(flow.getJSONObject("in"), session);
		}
		return flow;
	}

	/** Multipart form with "token" and "file": keeps the file and answers the URL it is served at. */
	private JSONObject upload(String api, String contentType, byte[] body) throws Exception {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		JSONObject fields = new JSONObject();
		for (String part : text.split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher m = PART.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
			if (!m.find()) {
				continue;
			}
			String data = part.substring(headEnd + 4, part.length() - 2);
			if (m.group(3) == null) {
				fields.put(m.group(1), data);
			} else {
				String name = ++counter + "-" + m.group(3);
				Files.write(media.resolve(name), data.getBytes(StandardCharsets.ISO_8859_1));
				fields.put(m.group(1), name);
			}
		}
		requests.add(new Request(api, fields));
		if (!sessions.containsKey(fields.optString("token"))) {
			return fail(100, "invalid token", "Please log in first.");
		}
		return ok().put("uploadImage".equals(api) ? "image_url" : "url", base + "media/" + fields.optString("file"));
	}

	/** Puts from's fields into to; where both hold an object there, the two are merged key by key. */
	private static void merge(JSONObject to, JSONObject from) throws JSONException {
		for (Iterator<String> keys = from.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = from.get(key);
			if (value instanceof JSONObject && to.opt(key) instanceof JSONObject) {
				JSONObject both = new JSONObject(to.get(key).toString());
				merge(both, new JSONObject(value.toString()));
				value = both;
			}
			to.put(key, value);
		}
	}

	private static JSONObject read(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(CONTENT.resolve(name)), StandardCharsets.UTF_8));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", 1);
	}

	private static JSONObject fail(int errorCode, String reason, String text) throws JSONException {
		return new JSONObject().put("status", 0).put("error_code", errorCode).put("reason", reason)
				.put("message", message("Oops!", text, directive("OK", "close")));
	}

	private static JSONObject message(String title, String text, JSONObject... directives) throws JSONException {
		return new JSONObject().put("title_text", title).put("text", text).put("text_size", 1)
				.put("title_text_size", 1.2).put("directives", new JSONArray(Arrays.asList(directives)));
	}

	private static JSONObject directive(String text, String directive) throws JSONException {
		return new JSONObject().put("text", text).put("directive", directive);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}

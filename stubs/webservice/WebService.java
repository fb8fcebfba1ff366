package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the app's web service (the /api/*.php endpoints under the service URL and the
 * link config at /link.json). A small HTTP server on a loopback port that keeps shops, ratings,
 * photos and received messages in memory, seeded from stubs/webservice/shops.json
 * ({"tobas": [Toba JSON], "ratings": [Rating JSON]}). Run: java webservice.WebService [port]
 * (default 8090); tests use start(0), getBaseUrl() and stop().
 */
public class WebService {
	public static final String DATA_FILE = "stubs/webservice/shops.json";

	/** A rating as the app sends and reads it (entity.Rating). */
	static class Rating {
		int id, toba_id, created, modified;
		short rating;
		String comment, device_id;
	}

	private final Gson gson = new Gson();
	private final HttpServer server;
	/** Shops by id, in the app's Toba JSON form (without the rating counts). */
	public final Map<Integer, JsonObject> shops = new TreeMap<>();
	final List<Rating> ratings = new ArrayList<>();
	/** Bodies POSTed to message.php, correction.php and error_report.php, by path. */
	public final Map<String, List<JsonObject>> received = new HashMap<>();
	private final Map<Integer, byte[]> photos = new HashMap<>();
	private final Map<Integer, Integer> photoTimes = new HashMap<>();

	private WebService(int port) throws IOException {
		try (Reader r = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
			JsonObject data = JsonParser.parseReader(r).getAsJsonObject();
			for (JsonElement e : data.getAsJsonArray("tobas"))
				shops.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
			for (JsonElement e : data.getAsJsonArray("ratings"))
				ratings.add(gson.fromJson(e, Rating.class));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the service on the given loopback port (0 picks a free one). */
	public static WebService start(int port) throws IOException {
		WebService ws = new WebService(port);
		ws.server.start();
		return ws;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WebService ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Web service replacement at " + ws.getBaseUrl());
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			Object result;
			switch (path) {
				case "/link.json": result = map("url", getBaseUrl()); break;
				case "/api/tobas.php": result = tobas(Integer.parseInt(q.getOrDefault("timestamp", "0"))); break;
				case "/api/ratings.php": result = ratings(q, ex); break;
				case "/api/message.php":
				case "/api/correction.php":
				case "/api/error_report.php":
					received.computeIfAbsent(path, k -> new ArrayList<>()).add(JsonParser.parseString(body(ex)).getAsJsonObject());
					result = "SUCCESS";
					break;
				case "/api/image_mtime.php": result = photoTimes.getOrDefault(Integer.parseInt(q.get("toba_id")), 0); break;
				case "/api/image.php": result = image(q); type = "image/jpeg"; break;
				case "/api/image_upload.php": result = upload(q, ex); break;
				default: result = null;
			}
			if (result == null) {
				status = 404;
				answer = "NOT FOUND".getBytes(StandardCharsets.UTF_8);
			} else
				answer = result instanceof byte[] ? (byte[]) result
						: (result instanceof String ? (String) result : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			answer = ("ERROR " + e).getBytes(StandardCharsets.UTF_8);
		}
		if (status != 200) type = "text/plain; charset=utf-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, answer.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(answer);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static byte[] bytes(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(bytes(ex), StandardCharsets.UTF_8);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new TreeMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Counts of each star 1..5 of a shop, as the fields rating1..rating5. */
	private Map<String, Object> statistics(int tobaId) {
		Map<String, Object> m = new TreeMap<>();
		for (int s = 1; s <= 5; s++) {
			final int star = s;
			m.put("rating" + s, ratings.stream().filter(r -> r.toba_id == tobaId && r.rating == star).count());
		}
		return m;
	}

	private JsonArray tobas(int timestamp) {
		JsonArray a = new JsonArray();
		// a shop never modified has modified 0 and counts from its creation
		shops.values().stream().filter(s -> (s.get("modified").getAsInt() != 0 ? s.get("modified") : s.get("created")).getAsInt() > timestamp).forEach(s -> {
			JsonObject o = s.deepCopy();
			statistics(o.get("id").getAsInt()).forEach((k, v) -> o.addProperty(k, (Number) v));
			a.add(o);
		});
		return a;
	}

	private Object ratings(Map<String, String> q, HttpExchange ex) throws IOException {
		String op = q.getOrDefault("operation", "");
		switch (op) {
			case "statistics":
				return statistics(Integer.parseInt(q.get("toba_id")));
			case "get_ratings": {
				int tobaId = Integer.parseInt(q.get("toba_id"));
				String device = "POST".equals(ex.getRequestMethod()) ? JsonParser.parseString(body(ex)).getAsJsonObject().get("device_id").getAsString() : null;
				boolean noEmpty = "true".equals(q.get("filter_empty_comment"));
				return ratings.stream()
						.filter(r -> r.toba_id == tobaId && (device == null || device.equals(r.device_id))
								&& (!noEmpty || (r.comment != null && !r.comment.trim().isEmpty())))
						.sorted((a, b) -> b.modified != a.modified ? Integer.compare(b.modified, a.modified) : Integer.compare(b.id, a.id))
						.skip(Integer.parseInt(q.getOrDefault("offset", "0")))
						.limit(Integer.parseInt(q.getOrDefault("limit", "1000")))
						.collect(Collectors.toList());
			}
			case "rate": {
				Rating in = gson.fromJson(body(ex), Rating.class);
				if (!shops.containsKey(in.toba_id) || in.device_id == null || in.rating < 0 || in.rating > 5)
					throw new IllegalArgumentException("bad rating");
				Rating r = ratings.stream().filter(o -> o.toba_id == in.toba_id && in.device_id.equals(o.device_id)).findFirst().orElse(null);
				if (r == null) {
					r = in;
					r.id = ratings.stream().mapToInt(o -> o.id).max().orElse(0) + 1;
					r.created = now();
					ratings.add(r);
				}
				r.rating = in.rating;
				r.comment = in.comment;
				r.modified = now();
				return "SUCCESS";
			}
			case "get_rating_avg": {
				List<Object> list = new ArrayList<>();
				for (JsonElement e : JsonParser.parseString(body(ex)).getAsJsonArray()) {
					int id = e.getAsInt();
					ratings.stream().filter(r -> r.toba_id == id && r.rating > 0).mapToInt(r -> r.rating).average()
							.ifPresent(avg -> list.add(map("id", id, "avg", avg)));
				}
				return list;
			}
			default:
				return null;
		}
	}

	private byte[] image(Map<String, String> q) throws IOException {
		byte[] photo = photos.get(Integer.parseInt(q.get("toba_id")));
		if (photo == null)
			return null;
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(photo));
		int maxW = Integer.parseInt(q.getOrDefault("maxwidth", "0")), maxH = Integer.parseInt(q.getOrDefault("maxheight", "0"));
		double scale = Math.min(1, Math.min(maxW > 0 ? (double) maxW / src.getWidth() : 1, maxH > 0 ? (double) maxH / src.getHeight() : 1));
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bos);
		return bos.toByteArray();
	}

	/** Takes the multipart part named "uploadedfile" as the shop's photo. */
	private String upload(Map<String, String> q, HttpExchange ex) throws IOException {
		int tobaId = Integer.parseInt(q.get("toba_id"));
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(bytes(ex), StandardCharsets.ISO_8859_1);
		int part = body.indexOf("name=\"uploadedfile\"");
		int start = body.indexOf("\r\n\r\n", part) + 4;
		int end = body.indexOf("\r\n" + boundary, start);
		if (part < 0 || start < 4 || end < 0 || !shops.containsKey(tobaId))
			throw new IllegalArgumentException("no uploadedfile part or unknown shop");
		byte[] photo = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
		if (ImageIO.read(new ByteArrayInputStream(photo)) == null)
			throw new IllegalArgumentException("not an image");
		photos.put(tobaId, photo);
		photoTimes.put(tobaId, now());
		return "SUCCESS";
	}
}

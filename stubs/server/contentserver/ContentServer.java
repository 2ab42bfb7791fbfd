/*
 * Stand-in for the servers the app talks to, for tests and local runs where the real ones cannot be
 * reached:
 *  - the content server's output API named in com.fenvono.europe.network.ContentClient
 *    (getcontentlist and getcontentitems), as read by ContentManager and CacheManager;
 *  - the media files (header images, gallery images, audio) that CacheFileManager downloads;
 *  - the Google Static Maps API that GoogleStaticMapManager names, as a plain renderer that
 *    answers a one-colour PNG of the asked size.
 * Every answer is computed from the data folder (content.json and media/, see stubs/data) at the
 * time of the request. The app is pointed here by the system properties "europe.content.url"
 * (getBaseUrl()) and "europe.staticmap.url" (getStaticMapUrl()).
 */
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Usage: {@code ContentServer server = new ContentServer(new File("stubs/data")); server.start();}
 * then {@link #getBaseUrl()}, {@link #getStaticMapUrl()} and finally {@link #stop()}.
 *
 * <p>The data file {@code content.json} holds {@code "Items"}: each item has its
 * language-independent fields (Id, Type, Revision, ImageUrl, Latitude, Longitude, Relations,
 * timestamps, Phone, Website, Url, ...) at the top and its texts per language under
 * {@code "Texts": {"en": {...}, "nl": {...}}}. An item exists in a language when Texts has that
 * language; its fields in that language are the top fields overlaid with that language's texts.
 * ImageUrl and Url values without a scheme name files in the data folder (e.g.
 * "media/story1.png") and are answered as absolute URLs on this server's own address.
 */
public class ContentServer {

	private static final String API_PATH = "/api/outputapi/";
	private static final String MEDIA_PATH = "/media/";
	private static final String STATIC_MAP_PATH = "/staticmap";

	private static final String DATA_FILE = "content.json";
	private static final String MEDIA_DIR = "media";

	/** Fields of a content header in getcontentlist, in answer order (Relations follows). */
	private static final String[] HEADER_FIELDS = { "Title", "Description", "ImageUrl", "Address", "Latitude", "Longitude" };

	/** Fields of a content item in getcontentitems, in answer order (after Id, Type, Revision, Language). */
	private static final String[] DETAIL_FIELDS = { "Content", "BeginTimestamp", "EndTimestamp", "ShareUrl", "TouristInformation",
			"Address", "OpeningHours", "Phone", "Website", "Url", "Copyright" };

	/** Fields answered as numbers, with their kind; every other field is answered as a string. */
	private static final Set<String> LONG_FIELDS = new HashSet<String>(Arrays.asList("BeginTimestamp", "EndTimestamp"));
	private static final Set<String> DOUBLE_FIELDS = new HashSet<String>(Arrays.asList("Latitude", "Longitude"));

	/** Fields whose relative values are made absolute on this server's address. */
	private static final Set<String> URL_FIELDS = new HashSet<String>(Arrays.asList("ImageUrl", "Url"));

	/** The one colour of the rendered static maps (a light land colour). */
	private static final Color STATIC_MAP_COLOR = new Color(0xE8, 0xE4, 0xD8);

	private static final Map<String, String> MEDIA_TYPES = new HashMap<String, String>();
	static {
		MEDIA_TYPES.put("png", "image/png");
		MEDIA_TYPES.put("jpg", "image/jpeg");
		MEDIA_TYPES.put("jpeg", "image/jpeg");
		MEDIA_TYPES.put("gif", "image/gif");
		MEDIA_TYPES.put("ogg", "audio/ogg");
		MEDIA_TYPES.put("mp3", "audio/mpeg");
		MEDIA_TYPES.put("wav", "audio/wav");
	}

	private final File mDataDir;

	/** Items of the data file in file order, keyed by id. */
	private Map<Long, JSONObject> mItems;

	private HttpServer mServer;
	private ExecutorService mExecutor;
	/** Read by the request threads, hence volatile. */
	private volatile String mRootUrl;

	/**
	 * @param dataDir the folder holding content.json and media/ (e.g. stubs/data, relative to the
	 *                working directory)
	 */
	public ContentServer(File dataDir) {
		mDataDir = dataDir;
	}

	/**
	 * Reads the data file and starts serving on 127.0.0.1 on a free port.
	 *
	 * @throws IOException if the data file is missing or malformed, or the port cannot be bound
	 */
	public synchronized void start() throws IOException {
		mItems = loadItems(new File(mDataDir, DATA_FILE));

		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", this::handle);

		final AtomicInteger threadCount = new AtomicInteger();
		mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "content-server-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(mExecutor);
		server.start();

		mServer = server;
		mRootUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The value for ContentClient's base URL, e.g. "http://127.0.0.1:PORT/api/outputapi/".
	 */
	public synchronized String getBaseUrl() {
		return rootUrl() + API_PATH;
	}

	/**
	 * The value for GoogleStaticMapManager's base URL, e.g. "http://127.0.0.1:PORT/staticmap".
	 */
	public synchronized String getStaticMapUrl() {
		return rootUrl() + STATIC_MAP_PATH;
	}

	/**
	 * Stops serving at once. Calling it again, or before start, does nothing.
	 */
	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
		mRootUrl = null;
	}

	private String rootUrl() {
		if (mRootUrl == null) {
			throw new IllegalStateException("not started");
		}
		return mRootUrl;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Data                                                                        //
	////////////////////////////////////////////////////////////////////////////////

	/** Reads the data file's items, keyed by id. */
	private static Map<Long, JSONObject> loadItems(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Map<Long, JSONObject> items = new LinkedHashMap<Long, JSONObject>();

		try {
			JSONArray array = new JSONObject(text).getJSONArray("Items");
			for (int i = 0; i < array.length(); i++) {
				items.put(array.getJSONObject(i).getLong("Id"), array.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}

		return items;
	}

	/**
	 * The item's fields in the given language (top fields overlaid with that language's texts),
	 * or null if the item does not exist in that language.
	 */
	private static JSONObject localize(JSONObject item, String language) throws JSONException {
		JSONObject texts = item.getJSONObject("Texts").optJSONObject(language);
		if (texts == null) {
			return null;
		}

		JSONObject merged = new JSONObject();
		copyAll(item, merged);
		merged.remove("Texts");
		copyAll(texts, merged);
		return merged;
	}

	private static void copyAll(JSONObject from, JSONObject to) throws JSONException {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			to.put(key, from.get(key));
		}
	}

	/** The header of a content item, as in the getcontentlist answer. */
	private JSONObject header(JSONObject item, String language) throws JSONException {
		JSONObject header = fields(item, language, HEADER_FIELDS);

		JSONArray relations = new JSONArray();
		JSONArray childIds = item.optJSONArray("Relations");
		for (int r = 0; childIds != null && r < childIds.length(); r++) {
			relations.put(childIds.getLong(r));
		}
		header.put("Relations", relations);

		return header;
	}

	/** The details of a content item, as in the getcontentitems answer's Found list. */
	private JSONObject details(JSONObject item, String language) throws JSONException {
		return fields(item, language, DETAIL_FIELDS);
	}

	/** Id, Type, Revision and Language, then those of the named fields that the item has. */
	private JSONObject fields(JSONObject item, String language, String[] names) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("Id", item.getLong("Id"));
		answer.put("Type", item.getInt("Type"));
		answer.put("Revision", item.getLong("Revision"));
		answer.put("Language", language);
		for (String field : names) {
			copyField(item, answer, field);
		}
		return answer;
	}

	/** Copies a field that is present and not null, with its answer type. */
	private void copyField(JSONObject from, JSONObject to, String field) throws JSONException {
		if (from.isNull(field)) {
			return;
		}
		if (LONG_FIELDS.contains(field)) {
			to.put(field, from.getLong(field));
		} else if (DOUBLE_FIELDS.contains(field)) {
			to.put(field, from.getDouble(field));
		} else if (URL_FIELDS.contains(field)) {
			to.put(field, absoluteUrl(from.getString(field)));
		} else {
			to.put(field, from.getString(field));
		}
	}

	/** "media/a.png" becomes "http://127.0.0.1:PORT/media/a.png"; absolute URLs stay as they are. */
	private String absoluteUrl(String url) {
		if (URI.create(url).isAbsolute()) {
			return url;
		}
		return URI.create(rootUrl() + "/").resolve(url).toString();
	}

	////////////////////////////////////////////////////////////////////////////////
	// HTTP                                                                        //
	////////////////////////////////////////////////////////////////////////////////

	/** An answer other than 200, with a short plain-text reason. */
	private static class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();

			if (path.equals(API_PATH + "getcontentlist")) {
				sendJson(exchange, contentList(queryParameters(exchange)));
			} else if (path.equals(API_PATH + "getcontentitems")) {
				Map<String, String> parameters = queryParameters(exchange);
				parameters.putAll(bodyParameters(exchange));
				sendJson(exchange, contentItems(parameters));
			} else if (path.startsWith(MEDIA_PATH)) {
				File file = mediaFile(path.substring(MEDIA_PATH.length()));
				send(exchange, 200, mediaType(file.getName()), Files.readAllBytes(file.toPath()));
			} else if (path.equals(STATIC_MAP_PATH)) {
				send(exchange, 200, "image/png", staticMap(queryParameters(exchange)));
			} else {
				throw new HttpError(404, "not found: " + path);
			}
		} catch (HttpError e) {
			send(exchange, e.code, "text/plain; charset=utf-8", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// JSONException is checked in Android's org.json and unchecked in others, so both
			// kinds are caught here.
			send(exchange, 500, "text/plain; charset=utf-8", ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** GET getcontentlist?apikey=..&language=L: the headers of all items that exist in L. */
	private JSONArray contentList(Map<String, String> parameters) throws HttpError, JSONException {
		requireApiKey(parameters);
		String language = requireParameter(parameters, "language");

		JSONArray list = new JSONArray();
		for (JSONObject item : mItems.values()) {
			JSONObject localized = localize(item, language);
			if (localized != null) {
				list.put(header(localized, language));
			}
		}
		return list;
	}

	/**
	 * POST getcontentitems with apikey=..&language=L&items=1,2,3: {"Found": [details of each asked
	 * id that exists in L], "Unknown": [the other asked ids]}, in the asked order.
	 */
	private JSONObject contentItems(Map<String, String> parameters) throws HttpError, JSONException {
		requireApiKey(parameters);
		String language = requireParameter(parameters, "language");
		String itemList = parameters.get("items");
		if (itemList == null) {
			throw new HttpError(400, "missing parameter: items");
		}

		Set<Long> ids = new LinkedHashSet<Long>();
		for (String part : itemList.split(",")) {
			if (part.trim().isEmpty()) {
				continue;
			}
			ids.add(Long.parseLong(part.trim()));
		}

		JSONArray found = new JSONArray();
		JSONArray unknown = new JSONArray();
		for (long id : ids) {
			JSONObject item = mItems.get(id);
			JSONObject localized = item != null ? localize(item, language) : null;
			if (localized != null) {
				found.put(details(localized, language));
			} else {
				unknown.put(id);
			}
		}

		JSONObject answer = new JSONObject();
		answer.put("Found", found);
		answer.put("Unknown", unknown);
		return answer;
	}

	/** The file under media/ for a request path. */
	private File mediaFile(String name) throws HttpError {
		File file = new File(new File(mDataDir, MEDIA_DIR), name);
		if (!file.isFile()) {
			throw new HttpError(404, "no such media file: " + name);
		}
		return file;
	}

	private static String mediaType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String type = dot >= 0 ? MEDIA_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * A plain map image: one colour, size=WxH points times scale (default 1) pixels, as Google
	 * answers. center, zoom and the rest are accepted and not drawn.
	 */
	private static byte[] staticMap(Map<String, String> parameters) throws HttpError, IOException {
		String[] dimensions = requireParameter(parameters, "size").split("x");
		int width = Integer.parseInt(dimensions[0]);
		int height = Integer.parseInt(dimensions[1]);
		String scaleText = parameters.get("scale");
		int scale = scaleText == null ? 1 : Integer.parseInt(scaleText);

		BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setColor(STATIC_MAP_COLOR);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		} finally {
			graphics.dispose();
		}

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "png", png)) {
			throw new IOException("no PNG writer");
		}
		return png.toByteArray();
	}

	/** Any non-empty key is accepted; a request without one is refused. */
	private static void requireApiKey(Map<String, String> parameters) throws HttpError {
		String key = parameters.get("apikey");
		if (key == null || key.trim().isEmpty()) {
			throw new HttpError(403, "missing apikey");
		}
	}

	private static String requireParameter(Map<String, String> parameters, String name) throws HttpError {
		String value = parameters.get(name);
		if (value == null || value.isEmpty()) {
			throw new HttpError(400, "missing parameter: " + name);
		}
		return value;
	}

	private static Map<String, String> queryParameters(HttpExchange exchange) {
		return parseForm(exchange.getRequestURI().getRawQuery());
	}

	private static Map<String, String> bodyParameters(HttpExchange exchange) throws IOException {
		InputStream body = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = body.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return parseForm(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}

	/** Parses "a=1&b=2" (URL-encoded, UTF-8); a name given twice keeps its last value. */
	private static Map<String, String> parseForm(String form) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return parameters;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = equals >= 0 ? pair.substring(0, equals) : pair;
			String value = equals >= 0 ? pair.substring(equals + 1) : "";
			parameters.put(decode(name), decode(value));
		}
		return parameters;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * Sends JSON as pure ASCII (every other character escaped as \\uXXXX, which can only occur
	 * inside JSON strings), so the answer reads the same whatever charset the client decodes with:
	 * ContentClient.readStream uses the platform default.
	 */
	private static void sendJson(HttpExchange exchange, Object json) throws IOException {
		String text = json.toString();
		StringBuilder ascii = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x80) {
				ascii.append(c);
			} else {
				ascii.append(String.format("\\u%04x", (int) c));
			}
		}
		send(exchange, 200, "application/json; charset=utf-8", ascii.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", contentType);
		headers.set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}

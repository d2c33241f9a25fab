/*
 * Stand-in server: replaces the app's backend (gm.example form API, rpc.example JSON-RPC, media.example images) and the
 * sign-in services it calls (Twitter OAuth + REST 1, VK, Odnoklassniki, Facebook graph), one stand-in account per network.
 * Everything is kept in memory; the backend answers from what it stored. Listens on 127.0.0.1:80 (http) and :443 (https),
 * virtual hosts by the Host header. Certificate/keystore (key store here, trust store for clients), made with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname CN=standin -storetype JKS
 *     -keystore stubs/standin.jks -storepass standin -keypass standin -ext SAN=dns:gm.example,dns:rpc.example,
 *     dns:media.example,dns:api.twitter.com,dns:twitter.com,dns:api.vkontakte.ru,dns:api.vk.com,dns:oauth.vk.com,
 *     dns:graph.facebook.com,dns:www.odnoklassniki.ru,dns:api.odnoklassniki.ru
 * The keystore is read from -Dstandin.keystore or stubs/standin.jks (relative to the working directory).
 */
package com.torvifen.shagomer.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StandinServer {

	public static final class Track {
		public final int id, userId, steps;
		public final long length, duration, date;
		/** Points as {latE6, lonE6}. */
		public final List<int[]> coords;
		public final List<Photo> photos = new ArrayList<>();

		Track(int id, int userId, long length, int steps, long duration, long date, List<int[]> coords) {
			this.id = id;
			this.userId = userId;
			this.length = length;
			this.steps = steps;
			this.duration = duration;
			this.date = date;
			this.coords = coords;
		}
	}

	public static final class Photo {
		public final int id, number;
		/** {latE6, lonE6} or null. */
		public final int[] coords;
		public final byte[] data;

		Photo(int id, int number, int[] coords, byte[] data) {
			this.id = id;
			this.number = number;
			this.coords = coords;
			this.data = data;
		}
	}

	private static final class User {
		int id, agree;
		String network, socialId, name = "";
		Map<String, Object> physique;
		long planStart;
	}

	private record Reply(int code, String type, byte[] body, String location) {
	}

	private static final String MEDIA = "http://media.example/";
	private static final String[] PHYSIQUE = { "gender", "height", "weight", "age", "workoutsPerWeek", "constitution" };
	private static final Map<String, String> PROFILE_URLS = Map.of("Facebook", "https://www.facebook.com/profile.php?id=",
			"Twitter", "https://twitter.com/intent/user?user_id=", "Vkontakte", "http://vkontakte.ru/id", "Google",
			"https://plus.google.com/", "Odnoklassniki", "http://www.odnoklassniki.ru/profile/");
	private static final int WEEKS = 8;
	private static final long WEEK = 7 * 86400L;
	private static final Pattern POINT = Pattern.compile("\\((-?\\d+);(-?\\d+)\\)");
	// The stand-in accounts of the sign-in services.
	private static final long TW_ID = 20120001L, VK_ID = 5550001L, OK_ID = 7770001L;
	private static final String FB_ID = "100000000000001";
	private static final long BORN = System.currentTimeMillis();

	private static final Object LOCK = new Object();
	private static final List<User> USERS = new ArrayList<>();
	private static final List<Track> TRACKS = new ArrayList<>();
	private static final Map<Integer, Photo> PHOTOS = new LinkedHashMap<>();
	private static final Map<String, List<String>> POSTS = new LinkedHashMap<>();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});
	private static HttpServer http, https;
	private static int photoSeq;
	private static long vkLastPost;

	public static void main(String[] args) {
		start();
		System.out.println("Stand-in server listening on 127.0.0.1:80 and :443");
	}

	public static synchronized void start() {
		if (http != null)
			return;
		try {
			InetAddress lo = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
			https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
			((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", StandinServer::handle);
				s.setExecutor(POOL);
				s.start();
			}
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stand-in server cannot start", e);
		}
	}

	public static synchronized void stop() {
		for (HttpServer s : new HttpServer[] { http, https })
			if (s != null)
				s.stop(0);
		http = https = null;
	}

	/** Posts made to a network's wall ("Twitter", "Vkontakte", "Facebook"), oldest first. */
	public static List<String> posts(String network) {
		synchronized (LOCK) {
			return new ArrayList<>(POSTS.getOrDefault(network, List.of()));
		}
	}

	public static List<Track> tracks() {
		synchronized (LOCK) {
			return new ArrayList<>(TRACKS);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] pw = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.jks"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = x.getRequestURI().getRawPath();
			byte[] body = x.getRequestBody().readAllBytes();
			Reply r;
			try {
				synchronized (LOCK) {
					r = route(host, path, x.getRequestURI().getRawQuery(), body);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = text(500, "text/plain", String.valueOf(e));
			}
			x.getResponseHeaders().set("Content-Type", r.type);
			if (r.location != null)
				x.getResponseHeaders().set("Location", r.location);
			x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			x.getResponseBody().write(r.body);
		} finally {
			x.close();
		}
	}

	private static Reply route(String host, String path, String query, byte[] body) {
		Map<String, String> q = form(query, StandardCharsets.UTF_8);
		switch (host) {
		case "gm.example":
			if (path.equals("/api/gm/call/"))
				return json(backend(form(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1).get("request")));
			if (path.equals("/events/green-marathon/map/"))
				return text(200, "text/html; charset=utf-8", "<html><body>\n<div class=\"pedometer\">\n"
						+ String.format(Locale.ROOT, "%,d", TRACKS.stream().mapToLong(t -> t.steps).sum()).replace(',', ' ')
						+ "\n</div>\n</body></html>\n");
			break;
		case "rpc.example":
			if (path.equals("/ws/Services/JSONService.ashx"))
				return json(rpc(new String(body, StandardCharsets.UTF_8)));
			break;
		case "api.twitter.com":
			q.putAll(form(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			Reply t = twitter(path, q);
			if (t != null)
				return t;
			break;
		case "api.vkontakte.ru":
			if (path.equals("/oauth/authorize"))
				return redirect(q.get("redirect_uri") + "#access_token=" + token() + "&expires_in=86400&user_id=" + VK_ID);
			if (path.matches("/method/+getProfiles"))
				return json(obj("response", List.of(obj("uid", VK_ID, "first_name", "Stand-in", "last_name", "VK",
						"photo_medium", "https://api.vkontakte.ru/avatar/vk.png"))));
			if (path.equals("/method/wall.post")) {
				// like VK, a wall post within 10 s of the last one needs a captcha (error 14)
				if (System.currentTimeMillis() - vkLastPost < 10000)
					return json(obj("error", obj("error_code", 14, "error_msg", "Captcha needed")));
				vkLastPost = System.currentTimeMillis();
				// The token is not checked, unlike VK, and the message is stored as given; post_id
				// counts the posts made to this network since the server started, beginning at 1.
				return json(obj("response", obj("post_id", post("Vkontakte", q.get("message")))));
			}
			break;
		case "www.odnoklassniki.ru":
			if (path.equals("/oauth/authorize"))
				return redirect(q.get("redirect_uri") + "#access_token=" + token() + "&expires_in=86400&user_id=" + OK_ID);
			break;
		case "api.odnoklassniki.ru":
			// No signature, application key or token is checked here, whereas Odnoklassniki
			// rejects an unsigned call; the fixed account is always the current user.
			if (path.equals("/fb.do") && "users.getCurrentUser".equals(q.get("method")))
				return json(obj("uid", String.valueOf(OK_ID), "name", "Stand-in OK", "pic_1", "https://api.odnoklassniki.ru/avatar/ok.png"));
			break;
		case "graph.facebook.com":
			q.putAll(form(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			Reply f = facebook(path, q, body.length > 0);
			if (f != null)
				return f;
			break;
		case "media.example":
			Matcher m = Pattern.compile("/(photo|preview)/(\\d+)\\.jpg").matcher(path);
			Photo p = m.matches() ? PHOTOS.get(Integer.valueOf(m.group(2))) : null;
			if (p != null)
				return new Reply(200, "image/jpeg", m.group(1).equals("photo") ? p.data : preview(p.data), null);
			break;
		}
		if (path.matches("/avatar/[\\w.-]+\\.png"))
			return new Reply(200, "image/png", avatar(path), null);
		return text(404, "text/plain", "not found: " + host + path);
	}

	// ---- app backend: form endpoint ----

	@SuppressWarnings("unchecked")
	private static Object backend(String requestText) {
		Map<String, Object> req = (Map<String, Object>) ((Map<String, Object>) read(requestText)).get("request");
		String cmd = String.valueOf(req.get("command"));
		Map<String, Object> p = (Map<String, Object>) req.getOrDefault("parameters", Map.of());
		Object resp = null;
		switch (cmd) {
		case "getUserInfo": {
			User u = user(str(p.get("socialNetworkName")), str(p.get("socialUserId")), str(p.get("socialUserName")));
			List<Track> own = TRACKS.stream().filter(t -> t.userId == u.id).toList();
			List<boolean[]> plan = plan(u);
			resp = obj("userId", u.id, "totalSteps", own.stream().mapToLong(t -> t.steps).sum(), "totalTracks", own.size(),
					"agree", u.agree, "workoutsLeftThisWeek", plan.isEmpty() ? null : left(plan.get(currentWeek(u))));
			break;
		}
		case "getTrackStartPoints": {
			List<Object> points = new ArrayList<>();
			for (Track t : TRACKS)
				if (!t.coords.isEmpty() && distance(t.coords.get(0), num(p.get("latitude")), num(p.get("longitude"))) <= num(p.get("radius")))
					points.add(obj("gpsCoords", "(" + deg(t.coords.get(0)[0]) + ";" + deg(t.coords.get(0)[1]) + ")",
							"trackId", String.valueOf(t.id), "userId", String.valueOf(t.userId)));
			resp = obj("points", points);
			break;
		}
		case "getTrackInfo":
		case "getDetailedTrackInfo": {
			Track t = track(num(p.get("trackId")));
			if (t == null)
				return status(cmd, 0, "no such track", null);
			User u = USERS.get(t.userId - 1);
			Map<String, Object> r = obj("userId", u.id, "socialUserName", u.name, "trackLength", t.length, "trackSteps", t.steps,
					"createDate", t.date, "trackDuration", t.duration, "socialProfileUrl",
					PROFILE_URLS.getOrDefault(u.network, "") + u.socialId, "userAvatarUrl", MEDIA + "avatar/" + u.id + ".png");
			if (cmd.equals("getDetailedTrackInfo")) {
				StringBuilder line = new StringBuilder();
				for (int[] c : t.coords)
					line.append(line.length() > 0 ? "," : "").append("(").append(c[0]).append(";").append(c[1]).append(")");
				List<Object> photos = new ArrayList<>();
				for (Photo ph : t.photos)
					if (ph.coords != null)
						photos.add(obj("photoId", String.valueOf(ph.id), "photoNumber", ph.number, "gpsCoords",
								"(" + ph.coords[0] + ";" + ph.coords[1] + ")", "photoPreviewURL", MEDIA + "preview/" + ph.id + ".jpg"));
				r.put("gpsCoords", line.toString());
				r.put("smallPhotos", photos);
			}
			resp = r;
			break;
		}
		case "getPhoto": {
			Photo ph = PHOTOS.get((int) num(p.get("photoId")));
			if (ph == null)
				return status(cmd, 0, "no such photo", null);
			resp = obj("photoURL", MEDIA + "photo/" + ph.id + ".jpg");
			break;
		}
		case "getPhysicalConditionTestResults":
		case "postPhysicalConditionTestResults":
		case "postUserSettings": {
			User u = userById(num(p.get("userId")));
			if (u == null)
				return status(cmd, 0, "no such user", null);
			if (cmd.equals("postUserSettings")) {
				u.agree = (int) num(p.get("accept"));
			} else if (cmd.startsWith("post")) {
				if (u.physique == null)
					u.physique = new LinkedHashMap<>();
				for (String k : PHYSIQUE)
					u.physique.put(k, p.get(k));
				if (u.planStart == 0 && p.get("workoutsPerWeek") != null)
					u.planStart = now();
			} else {
				Map<String, Object> r = obj("userId", u.id);
				for (String k : PHYSIQUE)
					r.put(k, u.physique == null ? null : u.physique.get(k));
				resp = r;
			}
			break;
		}
		case "getTrainingSchedule": {
			User u = userById(num(p.get("userId")));
			if (u == null)
				return status(cmd, 0, "no such user", null);
			List<Object> weeks = new ArrayList<>();
			List<boolean[]> plan = plan(u);
			for (int k = 0; k < plan.size(); k++) {
				List<Object> w = new ArrayList<>();
				for (boolean done : plan.get(k))
					w.add(obj("length", workoutLength(k), "done", done));
				weeks.add(obj("weekNumber", k, "workouts", w));
			}
			resp = obj("currentWeekNumber", plan.isEmpty() ? 0 : currentWeek(u), "schedule", weeks);
			break;
		}
		default:
			return status(cmd, 0, "unknown command", null);
		}
		return status(cmd, 1, "OK", resp);
	}

	private static Map<String, Object> status(String cmd, int code, String message, Object response) {
		Map<String, Object> r = obj("command", cmd, "status", obj("code", code, "message", message));
		if (response != null)
			r.put("response", response);
		return r;
	}

	private static User user(String network, String socialId, String name) {
		for (User u : USERS)
			if (u.network.equals(network) && u.socialId.equals(socialId)) {
				if (!name.isEmpty())
					u.name = name;
				return u;
			}
		User u = new User();
		u.id = USERS.size() + 1;
		u.network = network;
		u.socialId = socialId;
		u.name = name;
		USERS.add(u);
		return u;
	}

	private static User userById(long id) {
		return id < 1 || id > USERS.size() ? null : USERS.get((int) id - 1);
	}

	private static Track track(long id) {
		return id < 1 || id > TRACKS.size() ? null : TRACKS.get((int) id - 1);
	}

	/** A plain plan: WEEKS weeks from the day the physique data came, workoutsPerWeek runs a week, done by long enough tracks. */
	private static List<boolean[]> plan(User u) {
		List<boolean[]> plan = new ArrayList<>();
		Object perWeek = u.physique == null ? null : u.physique.get("workoutsPerWeek");
		if (perWeek == null || num(perWeek) < 1)
			return plan;
		for (int k = 0; k < WEEKS; k++) {
			long from = u.planStart + k * WEEK, len = workoutLength(k);
			long runs = TRACKS.stream().filter(t -> t.userId == u.id && t.date >= from && t.date < from + WEEK && t.length >= len).count();
			boolean[] w = new boolean[(int) num(perWeek)];
			for (int i = 0; i < w.length; i++)
				w[i] = i < runs;
			plan.add(w);
		}
		return plan;
	}

	private static int currentWeek(User u) {
		return (int) Math.max(0, Math.min(WEEKS - 1, (now() - u.planStart) / WEEK));
	}

	private static long workoutLength(int week) {
		return 2000 + 500 * week;
	}

	private static int left(boolean[] week) {
		int n = 0;
		for (boolean done : week)
			n += done ? 0 : 1;
		return n;
	}

	private static double distance(int[] c, long latE6, long lonE6) {
		double la1 = Math.toRadians(c[0] / 1e6), la2 = Math.toRadians(latE6 / 1e6), dlo = Math.toRadians((c[1] - lonE6) / 1e6);
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// ---- app backend: JSON-RPC endpoint ----

	@SuppressWarnings("unchecked")
	private static Object rpc(String text) {
		Map<String, Object> call = (Map<String, Object>) read(text);
		List<Object> a = (List<Object>) call.getOrDefault("params", List.of());
		String method = String.valueOf(call.get("method"));
		Object result;
		if (method.equals("PostTrackShagomer") && a.size() == 13) {
			User u = userById(num(a.get(0)));
			if (u == null)
				u = user(str(a.get(11)), str(a.get(4)), "");
			if (!str(a.get(10)).isEmpty())
				u.name = str(a.get(10));
			List<int[]> coords = new ArrayList<>();
			for (Matcher m = POINT.matcher(str(a.get(8))); m.find();)
				coords.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
			long date = num(a.get(3));
			Track t = new Track(TRACKS.size() + 1, u.id, num(a.get(1)), (int) num(a.get(2)), num(a.get(6)), date > 0 ? date : now(), coords);
			TRACKS.add(t);
			result = obj("trackId", t.id, "shagomerTrackId", t.id);
		} else if (method.equals("AddTrackPhotoShagomer") && a.size() == 7) {
			Track t = track(num(a.get(3)));
			byte[] data = Base64.getMimeDecoder().decode(str(a.get(1)));
			if (t == null || data.length == 0) {
				result = obj("result", t == null ? "no such track" : "no image");
			} else {
				Matcher m = POINT.matcher(str(a.get(0)));
				int number = (int) num(a.get(5));
				t.photos.removeIf(ph -> ph.number == number && PHOTOS.remove(ph.id) != null);
				Photo ph = new Photo(++photoSeq, number,
						m.find() ? new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) } : null, data);
				PHOTOS.put(ph.id, ph);
				t.photos.add(ph);
				result = obj("result", "ok");
			}
		} else {
			return obj("id", call.get("id"), "result", null, "error", obj("message", "unknown method " + method));
		}
		return obj("id", call.get("id"), "result", toJson(result), "error", null);
	}

	// ---- sign-in services ----

	private static Reply twitter(String path, Map<String, String> q) {
		switch (path) {
		case "/oauth/request_token":
			// Twitter requires an OAuth-signed request here; this stub checks no signature or
			// consumer key and mints random token and secret strings.
			return text(200, "text/plain", "oauth_token=" + token() + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		case "/oauth/authorize":
			return redirect("callback:///?oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + token());
		case "/oauth/access_token":
			// Neither the request token nor the verifier is checked, unlike Twitter; every
			// exchange yields the fixed account's id and a new token pair.
			return text(200, "text/plain", "oauth_token=" + TW_ID + "-" + token() + "&oauth_token_secret=" + token() + "&user_id=" + TW_ID
					+ "&screen_name=standin");
		case "/1/account/verify_credentials.json":
			// Credentials are not verified, unlike Twitter; the fixed account is always returned.
			return json(twitterUser());
		case "/1/users/show.json":
			// Only the fixed account is found, by its id or the screen name standin; any other
			// user gives 404, whereas Twitter would return that user.
			return String.valueOf(TW_ID).equals(q.get("user_id")) || "standin".equals(q.get("screen_name")) ? json(twitterUser())
					: new Reply(404, "application/json", "{\"error\":\"Not found\"}".getBytes(), null);
		case "/1/statuses/update.json":
			// Twitter rejects duplicate or over-long statuses and gives large unique ids; this
			// stub stores any text and numbers the posts 1, 2, 3 and so on.
			long id = post("Twitter", q.get("status"));
			return json(obj("id", id, "text", q.get("status"), "created_at", twitterDate(System.currentTimeMillis()), "user", twitterUser()));
		}
		return null;
	}

	private static Map<String, Object> twitterUser() {
		return obj("id", TW_ID, "name", "Stand-in Twitter", "screen_name", "standin", "profile_image_url",
				"http://api.twitter.com/avatar/twitter.png", "created_at", twitterDate(BORN), "statuses_count",
				POSTS.getOrDefault("Twitter", List.of()).size());
	}

	private static String twitterDate(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static Reply facebook(String path, Map<String, String> q, boolean isPost) {
		// Facebook needs a client id, secret and code before it issues a token; this stub hands
		// one out for any request.
		if (path.equals("/oauth/access_token"))
			return json(obj("access_token", token(), "expires_in", "86400"));
		// The access token is not checked, unlike Facebook; the reply is always the fixed account.
		if (path.equals("/me"))
			return json(obj("id", FB_ID, "name", "Stand-in Facebook", "link", PROFILE_URLS.get("Facebook") + FB_ID));
		if (path.equals("/me/feed") && isPost)
			return json(obj("id", FB_ID + "_" + post("Facebook", q.get("name") + " " + q.get("link"))));
		// Facebook answers a picture request with a redirect to the user's photo; this stub
		// returns a generated PNG directly for any id or name.
		if (path.matches("/[^/]+/picture"))
			return new Reply(200, "image/png", avatar(path), null);
		return null;
	}

	private static long post(String network, String text) {
		List<String> l = POSTS.computeIfAbsent(network, k -> new ArrayList<>());
		l.add(text);
		return l.size();
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---- images ----

	/** A small generated picture, its colour taken from the path. */
	private static byte[] avatar(String key) {
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int colour = key.hashCode() & 0x7f7f7f;
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				im.setRGB(x, y, (x - 32) * (x - 32) + (y - 26) * (y - 26) < 200 || (y > 44 && Math.abs(x - 32) < y - 28) ? 0xffffff : colour);
		return encode(im, "png");
	}

	private static byte[] preview(byte[] jpeg) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
			int w = 96, h = Math.max(1, src.getHeight() * w / src.getWidth());
			BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					im.setRGB(x, y, src.getRGB(x * src.getWidth() / w, y * src.getHeight() / h));
			return encode(im, "jpg");
		} catch (Exception e) {
			return jpeg;
		}
	}

	private static byte[] encode(BufferedImage im, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- small helpers: replies, forms, JSON ----

	private static Reply json(Object o) {
		return text(200, "application/json; charset=utf-8", toJson(o));
	}

	private static Reply text(int code, String type, String s) {
		return new Reply(code, type, s.getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply redirect(String location) {
		return new Reply(302, "text/plain", new byte[0], location);
	}

	private static Map<String, String> form(String raw, Charset cs) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty())
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
			}
		return m;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static long num(Object o) {
		return o instanceof Number n ? n.longValue() : (long) Double.parseDouble(str(o).trim());
	}

	private static String deg(int e6) {
		return java.math.BigDecimal.valueOf(e6, 6).toPlainString();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static String toJson(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map<?, ?> m) {
			for (Map.Entry<?, ?> e : m.entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(":").append(toJson(e.getValue()));
			return b.length() == 0 ? "{}" : b.append("}").toString();
		}
		if (o instanceof List<?> l) {
			for (Object e : l)
				b.append(b.length() == 0 ? "[" : ",").append(toJson(e));
			return b.length() == 0 ? "[]" : b.append("]").toString();
		}
		if (!(o instanceof String s))
			return String.valueOf(o);
		b.append('"');
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** Reads JSON with org.json into plain maps, lists, strings, numbers and booleans (null for JSON null). */
	private static Object read(String text) {
		try {
			return plain(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object plain(Object o) {
		if (o instanceof JSONObject j) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> k = j.keys(); k.hasNext();) {
				String key = k.next();
				m.put(key, plain(j.opt(key)));
			}
			return m;
		}
		if (o instanceof JSONArray a) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				l.add(plain(a.opt(i)));
			return l;
		}
		return o == JSONObject.NULL ? null : o;
	}
}

/*
 * Answers every request through handle and route, which dispatch on method and path on a
 * four-thread pool and reply with JSON, HTML, media or a playlist. Users, tokens, login codes,
 * devices, view counts and uploads live only in this instance's maps and list, so a restart clears
 * them. Data files are re-read on every request, with {{BASE}} replaced by the request's base URL.
 * Refusals are thrown as HttpError and become JSON error bodies.
 */
package tv.revolt.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stands in for the app's REST back end: accounts, the OAuth login form and tokens, feed, search,
 * videos, schedule, legal pages, uploads and push devices, computed from the files in its data
 * folder. It listens on loopback only; every URL it returns is built from the Host it is reached at.
 * Run: {@code StandInServer <port> [dataDir]}.
 */
public class StandInServer implements HttpHandler {
    private static final String REDIRECT_URI = "revolt://code-grant";
    private static final String BASE = "{{BASE}}";
    private static final long CODE_MILLIS = 5 * 60 * 1000L;
    /** Feed content types of the API: 1 news, 2 video, 6 social, 14 shows. */
    private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
    static {
        CONTENT_TYPES.put("1", "news");
        CONTENT_TYPES.put("2", "video");
        CONTENT_TYPES.put("6", "social");
        CONTENT_TYPES.put("14", "shows");
    }

    private final HttpServer mServer;
    private final File mDataDir;
    private final File mUploadDir;
    private final JsonObject mConfig;
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * User ids count up from 1, with the config users first; me() parses them back as ints.
     */
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final Map<String, Grant> mAccessTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> mRefreshTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> mCodes = new ConcurrentHashMap<String, Grant>();
    private final Map<String, String> mDevices = new ConcurrentHashMap<String, String>();
    private final Map<String, AtomicInteger> mViews = new ConcurrentHashMap<String, AtomicInteger>();
    /** Each stored upload's answer, with the id of the user who sent it. */
    private final List<JsonObject> mUploads = Collections.synchronizedList(new ArrayList<JsonObject>());

    static class User {
        String id, email, username, firstName, surname, birthday, salt, hash;
    }

    static class Grant {
        final String userId;
        final long expires;

        Grant(String userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8144;
        StandInServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
    }

    /**
     * @param port 0 picks a free port
     */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    private StandInServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mUploadDir = Files.createTempDirectory("standin-uploads").toFile();
        mConfig = read("config.json").getAsJsonObject();
        for (JsonElement e : mConfig.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            addUser(str(u, "email"), str(u, "password"), str(u, "username"), str(u, "firstName"),
                    str(u, "surname"), str(u, "birthday"));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * An HttpError keeps its status, and any other RuntimeException becomes a 500 with its text;
     * IOException propagates, and the exchange is always closed.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (HttpError e) {
            error(ex, e.code, e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        String[] p = path.split("/");
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + getPort());
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (get && path.equals("/auth")) {
            // A code parameter wins; otherwise the refresh_token is used, and a missing one gives
            // 401.
            json(ex, 200, q.containsKey("code") ? exchangeCode(q.get("code")) : refresh(q.get("refresh_token")));
        } else if (path.equals("/as/authorization.oauth2")) {
            login(ex, post ? query(new String(readBody(ex, 8192), StandardCharsets.UTF_8)) : null, q);
        } else if (get && path.equals("/me")) {
            json(ex, 200, me(requireUser(ex)));
        } else if (post && path.equals("/users")) {
            json(ex, 201, me(signUp(body(ex))));
        } else if (post && path.equals("/users/password-reset")) {
            resetPassword(str(body(ex), "email"));
            json(ex, 200, obj("status", "sent"));
        } else if (post && p.length == 4 && p[1].equals("users") && p[3].equals("ugc")) {
            json(ex, 201, upload(ex, p[2]));
        } else if (get && p.length == 4 && p[1].equals("users") && p[3].equals("ugc")) {
            String userId = requireUser(ex).id;
            JsonArray mine = new JsonArray();
            synchronized (mUploads) {
                for (JsonObject o : mUploads) if (userId.equals(str(o, "userId"))) mine.add(o);
            }
            json(ex, 200, mine);
        } else if (post && path.equals("/push/devices")) {
            String deviceId = str(body(ex), "deviceId");
            if (deviceId == null || deviceId.isEmpty()) throw new HttpError(400, "deviceId is required");
            User user = user(ex);
            mDevices.put(deviceId, user != null ? user.id : "");
            JsonObject o = obj("deviceId", deviceId);
            o.addProperty("type", "android");
            json(ex, 201, o);
        } else if ("DELETE".equals(method) && path.startsWith("/push/devices/")) {
            JsonObject o = new JsonObject();
            o.addProperty("removed", mDevices.remove(path.substring("/push/devices/".length())) != null);
            json(ex, 200, o);
        } else if (get && path.startsWith("/push/devices/")) {
            String deviceId = path.substring("/push/devices/".length());
            if (!mDevices.containsKey(deviceId)) throw new HttpError(404, "no device " + deviceId);
            JsonObject o = obj("deviceId", deviceId);
            o.addProperty("type", "android");
            json(ex, 200, o);
        } else if (get && path.equals("/feed")) {
            String type = CONTENT_TYPES.get(q.get("contentType"));
            json(ex, 200, feed(base, type, null, intParam(q, "limit", 50), intParam(q, "offset", 0)));
        } else if (get && path.equals("/search")) {
            String term = q.get("q") != null ? q.get("q").trim().toLowerCase(Locale.US) : "";
            json(ex, 200, feed(base, null, term, intParam(q, "limit", 50), intParam(q, "offset", 0)));
        } else if (get && p.length == 3 && p[1].equals("feed")) {
            json(ex, 200, find(feedItems(base, true), p[2], "no feed item "));
        } else if (get && path.equals("/videos")) {
            // Both values are raised to at least 1; page 2 of size 15 starts at item 15.
            int size = Math.max(1, intParam(q, "pageSize", 15)), page = Math.max(1, intParam(q, "page", 1));
            json(ex, 200, slice(videos(base), (page - 1) * size, size));
        } else if (get && p.length == 3 && p[1].equals("media")) {
            json(ex, 200, find(videos(base), p[2], "no video "));
        } else if (p.length == 4 && p[1].equals("media") && p[3].equals("views")) {
            // The lookup only turns an unknown id into a 404; any method counts a view.
            find(videos(base), p[2], "no video ");
            JsonObject o = obj("id", p[2]);
            o.addProperty("views", views(p[2]).incrementAndGet());
            json(ex, 200, o);
        } else if (get && path.equals("/schedule")) {
            json(ex, 200, schedule(base, q.get("startDate"), q.get("endDate")));
        } else if (get && p.length == 3 && p[1].equals("legal")) {
            JsonArray pages = new JsonArray();
            for (JsonElement e : read("legal.json").getAsJsonArray()) {
                if (p[2].equals(str(e.getAsJsonObject(), "legalTypeId"))) pages.add(e);
            }
            if (pages.size() == 0) throw new HttpError(404, "no legal page of type " + p[2]);
            json(ex, 200, pages);
        } else if (get && path.equals("/ugc/limits")) {
            JsonObject o = new JsonObject();
            o.add("maxBytes", mConfig.get("maxBytes"));
            o.add("maxTime", mConfig.get("maxTime"));
            json(ex, 200, o);
        } else if (get && path.equals("/externalMedia")) {
            image(ex, q.get("link") != null ? URI.create(q.get("link").trim()).getPath() : null);
        } else if (get && path.startsWith("/static/")) {
            image(ex, path);
        } else if (get && path.equals("/rmc")) {
            send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(mDataDir, "rmc.html").toPath()));
        } else if (get && path.equals("/live/stream.m3u8")) {
            send(ex, 200, "application/vnd.apple.mpegurl", Files.readAllBytes(new File(mDataDir, "live.m3u8").toPath()));
        } else {
            throw new HttpError(404, "no route for " + method + " " + path);
        }
    }

    // ---- accounts and tokens

    private User addUser(String email, String password, String username, String firstName, String surname,
            String birthday) {
        User u = new User();
        u.id = String.valueOf(mNextId.getAndIncrement());
        u.email = email;
        u.username = username;
        u.firstName = firstName;
        u.surname = surname;
        u.birthday = birthday;
        u.salt = token();
        u.hash = hash(password, u.salt);
        mUsers.put(u.id, u);
        return u;
    }

    private static String hash(String password, String salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User byEmail(String email) {
        for (User u : mUsers.values()) {
            if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        }
        return null;
    }

    private User signUp(JsonObject b) {
        String email = str(b, "email"), password = str(b, "password"), username = str(b, "username");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(400, "a valid email is required");
        if (password == null || password.length() < 8) throw new HttpError(400, "the password needs 8 characters or more");
        if (username == null || username.trim().isEmpty()) username = str(b, "handle");
        if (username == null || username.trim().isEmpty()) throw new HttpError(400, "a username is required");
        // The duplicate checks and addUser share one lock, and only signUp adds users after
        // start-up, so two concurrent sign-ups can't both take one email or username.
        synchronized (mUsers) {
            if (byEmail(email) != null) throw new HttpError(409, "this email is taken");
            for (User u : mUsers.values()) {
                if (u.username.equalsIgnoreCase(username)) throw new HttpError(409, "this username is taken");
            }
            String birthday = null;
            JsonElement d = b.get("birthday");
            if (d != null && d.isJsonObject() && d.getAsJsonObject().has("year")) {
                JsonObject o = d.getAsJsonObject();
                int y = o.get("year").getAsInt(), m = o.get("month").getAsInt(), day = o.get("day").getAsInt();
                // A zero or negative part leaves the birthday null.
                if (y > 0 && m > 0 && day > 0) birthday = String.format(Locale.US, "%04d-%02d-%02d", y, m, day);
            }
            return addUser(email.trim(), password, username.trim(), str(b, "firstName"), str(b, "surname"), birthday);
        }
    }

    /** Only notes the request: the stand-in sends no mail. */
    private void resetPassword(String email) {
        User u = byEmail(email);
        if (u == null) throw new HttpError(404, "no account for this email");
        System.out.println("password reset requested for user " + u.id);
    }

    private String token() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private JsonObject issueTokens(String userId) {
        long seconds = mConfig.get("accessTokenSeconds").getAsLong();
        String access = token(), refresh = token();
        mAccessTokens.put(access, new Grant(userId, System.currentTimeMillis() + seconds * 1000));
        // Refresh tokens never expire by time.
        mRefreshTokens.put(refresh, new Grant(userId, Long.MAX_VALUE));
        JsonObject o = obj("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", seconds);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    private JsonObject exchangeCode(String code) {
        // The code is removed before the expiry check, so even an expired code can't be retried.
        Grant g = code != null ? mCodes.remove(code) : null;
        if (g == null || g.expires < System.currentTimeMillis()) throw new HttpError(400, "unknown or used code");
        return issueTokens(g.userId);
    }

    /** The refresh token is single-use: a new pair replaces it. */
    private JsonObject refresh(String refreshToken) {
        Grant g = refreshToken != null ? mRefreshTokens.remove(refreshToken) : null;
        if (g == null) throw new HttpError(401, "unknown refresh token");
        return issueTokens(g.userId);
    }

    /**
     * The user of a valid bearer token, or null. The app sends Base64 of the token; a raw token is
     * taken too.
     */
    private User user(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        // Drops a case-insensitive bearer prefix and all whitespace, then looks the rest up as is
        // and, failing that, Base64-decoded; invalid Base64 gives null.
        String t = h.replaceFirst("(?i)^\\s*bearer\\s+", "").replaceAll("\\s", "");
        Grant g = mAccessTokens.get(t);
        if (g == null) {
            try {
                g = mAccessTokens.get(new String(Base64.getDecoder().decode(t), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return g != null && g.expires > System.currentTimeMillis() ? mUsers.get(g.userId) : null;
    }

    private User requireUser(HttpExchange ex) {
        User u = user(ex);
        if (u == null) throw new HttpError(401, "sign-in required");
        return u;
    }

    private JsonObject me(User u) {
        JsonObject o = obj("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("firstName", u.firstName);
        o.addProperty("surname", u.surname);
        o.addProperty("birthday", u.birthday);
        JsonObject handle = new JsonObject();
        handle.addProperty("id", Integer.parseInt(u.id));
        handle.addProperty("handleType", "email");
        handle.addProperty("handle", u.email);
        handle.addProperty("show", 1);
        handle.addProperty("active", 1);
        handle.addProperty("handleTypeId", 1);
        handle.addProperty("userId", u.id);
        JsonArray handles = new JsonArray();
        handles.add(handle);
        o.add("handles", handles);
        o.addProperty("show", 1);
        return o;
    }

    /**
     * GET shows the form; a POST with the right e-mail and password redirects to the app with a
     * one-time code (or, for response_type=token, the token itself), otherwise shows the form again.
     */
    private void login(HttpExchange ex, Map<String, String> form, Map<String, String> q) throws IOException {
        String message = "";
        if (form != null) {
            User u = byEmail(form.get("email"));
            if (u != null && u.hash.equals(hash(form.get("password") != null ? form.get("password") : "", u.salt))) {
                String location;
                if ("token".equals(q.get("response_type"))) {
                    JsonObject t = issueTokens(u.id);
                    location = REDIRECT_URI + "#access_token=" + str(t, "access_token") + "&expires_in=" + str(t, "expires_in");
                } else {
                    String code = token();
                    mCodes.put(code, new Grant(u.id, System.currentTimeMillis() + CODE_MILLIS));
                    location = REDIRECT_URI + "?code=" + code;
                }
                ex.getResponseHeaders().set("Location", location);
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                ex.sendResponseHeaders(302, -1);
                return;
            }
            message = "<p class=\"error\">The e-mail or password is wrong.</p>";
        }
        String email = form != null && form.get("email") != null ? escape(form.get("email")) : "";
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in</title></head><body><h1>Sign in</h1>" + message
                + "<form method=\"post\"><p><label>E-mail <input type=\"email\" name=\"email\" value=\"" + email + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>"
                + "<p><a href=\"/as/forgot-password\">Forgot password?</a> | "
                + "<a href=\"" + REDIRECT_URI + "?error=access_denied\">Cancel</a></p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- catalogue

    /** Feed items with dates made from their ages, views filled in, and every URL on this server. */
    private List<JsonObject> feedItems(String base, boolean withHero) throws IOException {
        JsonObject data = read("feed.json", base).getAsJsonObject();
        List<JsonObject> items = new ArrayList<JsonObject>();
        // dated removes ageHours from the parsed objects, which does no harm because read parses
        // the file anew on each call.
        for (JsonElement e : data.getAsJsonArray("items")) items.add(dated(e.getAsJsonObject(), "date"));
        if (withHero) items.add(dated(data.getAsJsonObject("hero"), "date"));
        for (JsonObject item : items) {
            JsonObject media = item.getAsJsonObject("media");
            if (media != null && media.get("videos") instanceof JsonArray) {
                for (JsonElement v : media.getAsJsonArray("videos")) {
                    JsonObject video = v.getAsJsonObject();
                    if (video.has("mediaId")) video.addProperty("views", views(str(video, "mediaId")).get());
                }
            }
        }
        sortNewestFirst(items, "date");
        return items;
    }

    private JsonObject feed(String base, String type, String term, int limit, int offset) throws IOException {
        List<JsonObject> matches = new ArrayList<JsonObject>();
        for (JsonObject item : feedItems(base, false)) {
            if (type != null && !type.equalsIgnoreCase(str(item, "contentType"))) continue;
            // An empty search term matches nothing.
            if (term != null && (term.isEmpty() || !searchText(item).contains(term))) continue;
            matches.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("feed", slice(matches, offset, limit));
        // The hero is read and dated afresh because the list was built without it; searches get no
        // hero.
        if (term == null) o.add("hero", dated(read("feed.json", base).getAsJsonObject().getAsJsonObject("hero"), "date"));
        return o;
    }

    private static String searchText(JsonObject item) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[] { "title", "teaser", "hashtag", "slug" }) s.append(str(item, key)).append(' ');
        if (item.get("content") instanceof JsonArray) {
            for (JsonElement c : item.getAsJsonArray("content")) s.append(str(c.getAsJsonObject(), "body")).append(' ');
        }
        return s.toString().toLowerCase(Locale.US);
    }

    private List<JsonObject> videos(String base) throws IOException {
        List<JsonObject> videos = new ArrayList<JsonObject>();
        for (JsonElement e : read("videos.json", base).getAsJsonArray()) {
            JsonObject v = dated(e.getAsJsonObject(), "startDate");
            v.addProperty("views", String.valueOf(views(str(v, "id")).get()));
            videos.add(v);
        }
        sortNewestFirst(videos, "startDate");
        return videos;
    }

    /** The daily template repeated over every day from startDate to endDate (UTC days). */
    private JsonArray schedule(String base, String startDate, String endDate) throws IOException {
        SimpleDateFormat day = utc("yyyy-MM-dd");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date end;
        try {
            c.setTime(day.parse(startDate));
            end = day.parse(endDate);
        } catch (Exception e) {
            throw new HttpError(400, "startDate and endDate must be yyyy-MM-dd");
        }
        // Dates more than 31 whole days apart are refused; an end before the start gives an empty
        // array.
        if ((end.getTime() - c.getTimeInMillis()) / 86400000L > 31) throw new HttpError(400, "at most 31 days at once");
        JsonArray template = read("schedule.json", base).getAsJsonArray(), out = new JsonArray();
        SimpleDateFormat stamp = utc("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
        for (; !c.getTime().after(end); c.add(Calendar.DAY_OF_YEAR, 1)) {
            int dayNumber = Integer.parseInt(utc("yyyyMMdd").format(c.getTime()));
            for (int slot = 0; slot < template.size(); slot++) {
                // Copies the slot through its JSON text so the template stays unchanged for later
                // days.
                JsonObject s = new JsonParser().parse(template.get(slot).toString()).getAsJsonObject();
                String[] hm = str(s, "time").split(":");
                // A time of 19:30 adds 1170 minutes, or 70200000 ms, to that UTC midnight.
                long air = c.getTimeInMillis() + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * 60000L;
                s.remove("time");
                // The yyyyMMdd day number times 100 plus the slot index, so the id of slot 3 of a
                // day ends in 03.
                s.addProperty("programmingId", dayNumber * 100 + slot);
                s.addProperty("airTime", stamp.format(new Date(air)));
                out.add(s);
            }
        }
        return out;
    }

    private AtomicInteger views(String id) {
        mViews.putIfAbsent(id, new AtomicInteger());
        return mViews.get(id);
    }

    private static JsonObject find(List<JsonObject> items, String id, String message) {
        for (JsonObject item : items) {
            if (id.equals(str(item, "id"))) return item;
        }
        throw new HttpError(404, message + id);
    }

    /** Replaces "ageHours" by the date that many hours before now, to the second, in UTC. */
    private static JsonObject dated(JsonObject o, String key) {
        // An ageHours of 1.5 gives now minus 5400000 ms, then truncated to a whole second.
        long millis = System.currentTimeMillis() - (long) (o.remove("ageHours").getAsDouble() * 3600000L);
        o.addProperty(key, utc("yyyy-MM-dd'T'HH:mm:ss'.000Z'").format(new Date(millis / 1000 * 1000)));
        return o;
    }

    private static void sortNewestFirst(List<JsonObject> items, final String key) {
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, key).compareTo(str(a, key));
            }
        });
    }

    private static JsonArray slice(List<JsonObject> items, int offset, int limit) {
        JsonArray a = new JsonArray();
        // A negative offset starts at 0; a limit of 0 or less gives an empty array.
        for (int i = Math.max(0, offset); i < items.size() && a.size() < limit; i++) a.add(items.get(i));
        return a;
    }

    // ---- uploads and images

    /** Stores the multipart "file" part in the upload folder if the caller owns userId and it fits the limit. */
    private JsonObject upload(HttpExchange ex, String userId) throws IOException {
        User u = requireUser(ex);
        if (!u.id.equals(userId)) throw new HttpError(403, "uploads go to your own account");
        long max = mConfig.get("maxBytes").getAsLong();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new HttpError(400, "multipart body expected");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char and back, so the file bytes survive the string
        // splitting; the extra 65536 bytes leave room for part headers and text fields.
        String body = new String(readBody(ex, max + 65536), StandardCharsets.ISO_8859_1);
        Map<String, String> text = new HashMap<String, String>();
        byte[] file = null;
        String fileName = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
                fileName = attribute(headers, "filename");
            } else if (name != null) {
                // Text fields are re-decoded as UTF-8, and one pair of surrounding quotes is
                // dropped.
                String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                text.put(name, value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                        ? value.substring(1, value.length() - 1) : value);
            }
        }
        if (file == null || file.length == 0) throw new HttpError(400, "the file part is missing");
        if (file.length > max) throw new HttpError(413, "the file is larger than " + max + " bytes");
        String id = token();
        // Anything but letters, digits, dot, underscore and hyphen becomes _, and the random id
        // prefix keeps equal names apart.
        String safeName = fileName != null ? fileName.replaceAll("[^A-Za-z0-9._-]", "_") : "upload";
        Files.write(new File(mUploadDir, id + "-" + safeName).toPath(), file);
        JsonObject o = obj("id", id);
        o.addProperty("title", text.get("title"));
        o.addProperty("caption", text.get("caption"));
        o.addProperty("size", file.length);
        o.addProperty("userId", u.id);
        mUploads.add(o);
        return o;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Serves the media file named by the last segment of the path; nothing is fetched from elsewhere. */
    private void image(HttpExchange ex, String path) throws IOException {
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        File f = new File(new File(mDataDir, "media"), name);
        // Only the last path segment counts and names starting with a dot are refused, so the file
        // is looked up directly in the media folder.
        if (name.isEmpty() || name.startsWith(".") || !f.isFile()) throw new HttpError(404, "no media " + name);
        ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
        send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // ---- plumbing

    private JsonElement read(String name) throws IOException {
        return read(name, "");
    }

    private JsonElement read(String name, String base) throws IOException {
        String text = new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace(BASE, base));
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                // A pair without = gets an empty value; a repeated key keeps its last value.
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new HttpError(400, "bad query");
            }
        }
        return q;
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        try {
            JsonElement e = new JsonParser().parse(new String(readBody(ex, 65536), StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // reported below
        }
        throw new HttpError(400, "a JSON object body is expected");
    }

    /** Reads at most max bytes; a longer body is refused with 413. */
    private static byte[] readBody(HttpExchange ex, long max) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            // Checked after each chunk: exactly max bytes pass, and max + 1 fails.
            if (out.size() > max) throw new HttpError(413, "the request is larger than " + max + " bytes");
        }
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("error", message);
        json(ex, status, o);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Stand-in for the DemoNews backend, which can't be had: used by the tests and the start command.
// It answers every call of the app's ApiService from in-memory state and serves the files.
package com.demo.demonews.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.demo.demonews.stub.Store.Category;
import com.demo.demonews.stub.Store.Comment;
import com.demo.demonews.stub.Store.Message;
import com.demo.demonews.stub.Store.Post;
import com.demo.demonews.stub.Store.User;

/**
 * HTTP server on 127.0.0.1: "/api/..." answers the envelope {ok, data, error} (app/config a bare
 * object), "/files/..." serves shipped files (stub/files on the class path) and uploads.
 */
public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store = new Store();
    private final String root;

    /** A refused call: answered as ok:false with this text. */
    private static final class Refused extends RuntimeException {
        Refused(String msg) { super(msg); }
    }

    /** One API request: path segments, query, JSON or multipart body, and the caller if any. */
    private static final class Req {
        String method;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        JsonObject json = new JsonObject();
        Map<String, Multipart.Part> parts = new HashMap<>();
        User user;
        String token;

        String str(String key) {
            JsonElement e = json.get(key);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
            Multipart.Part p = parts.get(key);
            return p != null && p.filename == null ? p.text() : null;
        }

        int num(String key, int def) {
            String v = str(key) != null ? str(key) : query.get(key);
            try { return v == null || v.trim().isEmpty() ? def : (int) Double.parseDouble(v.trim()); }
            catch (NumberFormatException e) { return def; }
        }

        int id(int i) { return Integer.parseInt(seg[i]); }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return root + "api/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    // ---- read-only lookups for tests ----

    /** Reports kept, each as "postId:userId:text". */
    public synchronized List<String> reports() { return new ArrayList<>(store.reports); }

    /** The push token last sent by that user (0: sent without login), or null. */
    public synchronized String pushToken(int userId) { return store.pushTokens.get(userId); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                byte[] out = api(ex, path.substring(5)).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private String api(HttpExchange ex, String rawPath) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.seg = Arrays.stream(rawPath.split("/")).filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            r.parts = Multipart.parse(type, body);
        } else if (body.length > 0) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) r.json = e.getAsJsonObject();
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            if (auth != null && auth.startsWith("Bearer ")) {
                r.token = auth.substring(7).trim();
                Integer uid = store.tokens.get(r.token);
                if (uid != null) r.user = store.users.get(uid);
            }
            // the route: numeric segments become "#", e.g. "POST posts/#/like"
            String route = r.method + " " + Arrays.stream(r.seg).map(s -> s.matches("-?\\d+") ? "#" : s)
                    .collect(Collectors.joining("/"));
            if (route.equals("GET app/config")) return GSON.toJson(config());
            Map<String, Object> env = new LinkedHashMap<>();
            try {
                Object data = route(route, r);
                env.put("ok", true);
                env.put("data", data);
            } catch (Refused e) {
                env.put("ok", false);
                env.put("error", e.getMessage());
            }
            return GSON.toJson(env);
        }
    }

    private Object route(String route, Req r) {
        if (route.startsWith("POST notifications/hide/") && r.seg.length == 4 && route.endsWith("#")) {
            return hideNotification(r, r.seg[2], r.id(3));
        }
        switch (route) {
            case "POST auth/login": return login(r);
            case "POST auth/register": return register(r);
            case "POST auth/logout": return logout(r);
            case "GET me": return userDto(me(r), true);
            case "POST me/update": return updateMe(r);
            case "GET me/counters": return Map.of("unread_messages", unreadMessages(me(r)),
                    "unread_notifications", notifications(me(r)).size());
            case "GET me/unread": return Map.of("unread_messages", unreadMessages(me(r)));
            case "POST me/avatar": return uploadAvatar(r);
            case "POST me/avatar/delete": me(r).foto = ""; return Map.of("foto", "");
            case "GET posts": return posts(r);
            case "GET posts/#": return post(r);
            case "GET posts/#/comments": return comments(r);
            case "POST posts/#/comments": return addComment(r);
            case "POST posts/#/like": return likePost(r);
            case "POST comments/#/like": return likeComment(r);
            case "POST posts/#/bookmark": return toggleBookmark(r);
            case "GET bookmarks": return bookmarks(r);
            case "GET search": return search(r);
            case "GET categories": return store.categories.stream().map(this::categoryDto).collect(Collectors.toList());
            case "GET categories/#/xfields": return xfields(r);
            case "POST posts": return createPost(r);
            case "POST posts/#/report": return report(r);
            case "GET dialogs": return dialogs(r);
            case "GET dialogs/#": return messages(r);
            case "POST dialogs/#": return sendMessage(r);
            case "POST dialogs/delete/#": return deleteDialog(r);
            case "POST messages/delete/#": return deleteMessage(r);
            case "GET users/search": return searchUsers(r);
            case "GET notifications": return notifications(me(r));
            case "POST push/token": return pushToken(r);
            case "GET app/update": return update();
            default: throw new Refused("Неизвестный запрос: " + route);
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Store.Upload up;
        synchronized (this) { up = store.uploads.get(name); }
        byte[] data;
        String type;
        if (up != null) {
            data = up.data;
            type = up.contentType;
        } else {
            try (InputStream in = BackendServer.class.getResourceAsStream("/stub/files/" + name)) {
                if (in == null) { ex.sendResponseHeaders(404, -1); return; }
                data = in.readAllBytes();
            }
            type = null;
        }
        if (type == null || type.isEmpty() || type.endsWith("/*")) type = contentType(name, type);
        int from = 0, to = data.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && data.length > 0) {
            String[] p = range.substring(6).split("-", -1);
            if (!p[0].isEmpty()) from = Integer.parseInt(p[0]);
            if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
            if (p[0].isEmpty() && !p[1].isEmpty()) { from = Math.max(0, data.length - Integer.parseInt(p[1])); to = data.length - 1; }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int len = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(status, len == 0 ? -1 : len);
        try (OutputStream out = ex.getResponseBody()) { out.write(data, from, len); }
    }

    private static String contentType(String name, String given) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (given != null && given.startsWith("image/")) return "image/jpeg";
        if (given != null && given.startsWith("video/")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private String abs(String rel) {
        if (rel == null || rel.isEmpty() || rel.startsWith("http://") || rel.startsWith("https://")) return rel;
        return root + rel;
    }

    private User me(Req r) {
        if (r.user == null) throw new Refused("Нужна авторизация");
        return r.user;
    }

    private Post postOf(Req r, int i) {
        Post p = store.posts.get(r.id(i));
        if (p == null) throw new Refused("Новость не найдена");
        return p;
    }

    private static String required(Req r, String key, String error) {
        String v = r.str(key);
        if (v == null || v.trim().isEmpty()) throw new Refused(error);
        return v.trim();
    }

    private static <T> List<T> page(List<T> all, Req r, int defLimit) {
        int limit = r.num("limit", defLimit), page = r.num("page", 1);
        if (limit <= 0) limit = defLimit;
        int from = Math.max(0, page - 1) * limit;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private String store(Multipart.Part part) {
        String file = part.filename == null || part.filename.isEmpty() ? "file" : part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String key = "uploads/" + store.nextId() + "-" + file;
        store.uploads.put(key, new Store.Upload(part.contentType, part.data));
        return "files/" + key;
    }

    private Object loginOf(User u) {
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, u.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("user_id", u.id);
        m.put("user_name", u.name);
        m.put("user_avatar", abs(u.foto));
        return m;
    }

    // ---- auth and profile ----

    private Object login(Req r) {
        User u = store.userByName(String.valueOf(r.str("login")));
        if (u == null || !u.password.equals(r.str("password"))) throw new Refused("Неверный логин или пароль");
        return loginOf(u);
    }

    private Object register(Req r) {
        String name = required(r, "name", "Укажите логин");
        String password = required(r, "password", "Укажите пароль");
        if (store.userByName(name) != null) throw new Refused("Логин уже занят");
        User u = new User();
        u.id = store.nextId();
        u.name = name;
        u.password = password;
        u.email = r.str("email") == null ? "" : r.str("email").trim();
        u.fullname = r.str("fullname") == null ? "" : r.str("fullname").trim();
        u.foto = u.info = u.land = "";
        u.user_group = 4;
        store.users.put(u.id, u);
        return loginOf(u);
    }

    private Object logout(Req r) {
        if (r.token != null) store.tokens.remove(r.token);
        return null;
    }

    private Object updateMe(Req r) {
        User u = me(r);
        if (r.str("email") != null) u.email = r.str("email");
        if (r.str("fullname") != null) u.fullname = r.str("fullname");
        if (r.str("land") != null) u.land = r.str("land");
        if (r.str("info") != null) u.info = r.str("info");
        String pw = r.str("password");
        if (pw != null && !pw.isEmpty()) u.password = pw;
        return userDto(u, true);
    }

    private Object uploadAvatar(Req r) {
        User u = me(r);
        Multipart.Part part = r.parts.get("avatar");
        if (part == null || part.data.length == 0) throw new Refused("Нет файла аватара");
        u.foto = store(part);
        return Map.of("foto", abs(u.foto));
    }

    private Map<String, Object> userDto(User u, boolean withEmail) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("name", u.name);
        m.put("fullname", u.fullname);
        m.put("foto", abs(u.foto));
        if (withEmail) m.put("email", u.email);
        m.put("info", u.info);
        m.put("land", u.land);
        m.put("user_group", u.user_group);
        m.put("news_num", store.posts.values().stream().filter(p -> p.author_id == u.id).count());
        m.put("comm_num", store.comments.stream().filter(c -> c.user_id == u.id).count());
        return m;
    }

    private Object searchUsers(Req r) {
        String q = r.query.getOrDefault("q", "").trim().toLowerCase();
        return store.users.values().stream()
                .filter(u -> r.user == null || u.id != r.user.id)
                .filter(u -> u.name.toLowerCase().contains(q) || (u.fullname != null && u.fullname.toLowerCase().contains(q)))
                .map(u -> userDto(u, false)).collect(Collectors.toList());
    }

    // ---- posts ----

    private Map<String, Object> postDto(Post p, User me, boolean detail) {
        User author = store.users.get(p.author_id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("title", p.title);
        m.put("short_story", p.short_story);
        m.put("alt_name", p.alt_name);
        m.put("author", author == null ? "" : author.name);
        m.put("date", p.date);
        m.put("rating", p.rating);
        m.put("views", p.views);
        m.put("comments_count", store.commentsCount(p.id));
        m.put("like_count", p.likes);
        m.put("bookmarked", me != null && me.bookmarks.contains(p.id));
        m.put("liked", me != null && p.likedBy.contains(me.id));
        m.put("image_url", abs(p.image_url));
        m.put("video_url", abs(p.video_url));
        List<String> cats = new ArrayList<>();
        for (int id : p.categories) { Category c = store.category(id); if (c != null) cats.add(c.name); }
        m.put("categories", cats);
        if (detail) {
            m.put("full_story", p.full_story == null ? "" : p.full_story.replace("{base}", root));
            m.put("images", p.images.stream().map(this::abs).collect(Collectors.toList()));
            m.put("tags", p.tags);
            m.put("xfields", p.xfields);
        }
        return m;
    }

    private List<Map<String, Object>> postList(List<Post> list, Req r) {
        return page(list, r, 10).stream().map(p -> postDto(p, r.user, false)).collect(Collectors.toList());
    }

    private static final Comparator<Post> BY_DATE =
            Comparator.comparing((Post p) -> p.date).thenComparingInt(p -> p.id).reversed();

    private Object posts(Req r) {
        int cat = r.num("category_id", 0);
        Set<Integer> cats = new HashSet<>();
        if (cat > 0) {
            // a parent category's feed holds its sub-categories' posts too
            cats.add(cat);
            for (boolean grew = true; grew; ) {
                grew = false;
                for (Category c : store.categories) if (cats.contains(c.parent_id) && cats.add(c.id)) grew = true;
            }
        }
        String tag = r.query.getOrDefault("tag", "").trim();
        List<Post> list = store.posts.values().stream()
                .filter(p -> cat <= 0 || p.categories.stream().anyMatch(cats::contains))
                .filter(p -> tag.isEmpty() || (p.tags != null && Arrays.stream(p.tags.split(",")).anyMatch(t -> t.trim().equalsIgnoreCase(tag))))
                .collect(Collectors.toList());
        Comparator<Post> order;
        switch (r.query.getOrDefault("sort", "date")) {
            case "popular": order = Comparator.comparingInt((Post p) -> -p.views); break;
            case "likes": order = Comparator.comparingInt((Post p) -> -p.likes); break;
            case "comments": order = Comparator.comparingInt((Post p) -> -store.commentsCount(p.id)); break;
            case "rating": order = Comparator.comparingDouble((Post p) -> -p.rating); break;
            default: order = (a, b) -> 0;
        }
        list.sort(order.thenComparing(BY_DATE));
        return postList(list, r);
    }

    private Object post(Req r) {
        Post p = postOf(r, 1);
        p.views++;
        return postDto(p, r.user, true);
    }

    private Object search(Req r) {
        String q = r.query.getOrDefault("q", "").trim().toLowerCase();
        if (q.isEmpty()) return new ArrayList<>();
        List<Post> list = store.posts.values().stream()
                .filter(p -> (p.title + "\n" + p.short_story + "\n" + p.full_story).replaceAll("<[^>]*>", " ").toLowerCase().contains(q))
                .sorted(BY_DATE).collect(Collectors.toList());
        return postList(list, r);
    }

    private Object likePost(Req r) {
        User u = me(r);
        Post p = postOf(r, 1);
        boolean like = r.num("value", 1) != 0;
        if (like && p.likedBy.add(u.id)) p.likes++;
        if (!like && p.likedBy.remove(u.id)) p.likes--;
        return Map.of("liked", like, "like_count", p.likes);
    }

    private Object toggleBookmark(Req r) {
        User u = me(r);
        Post p = postOf(r, 1);
        boolean now = !u.bookmarks.remove((Integer) p.id);
        if (now) u.bookmarks.add(p.id);
        return Map.of("bookmarked", now);
    }

    private Object bookmarks(Req r) {
        User u = me(r);
        List<Post> list = new ArrayList<>();
        for (int i = u.bookmarks.size() - 1; i >= 0; i--) {
            Post p = store.posts.get(u.bookmarks.get(i));
            if (p != null) list.add(p);
        }
        return postList(list, r);
    }

    private Object createPost(Req r) {
        User u = me(r);
        String title = required(r, "title", "Пустой заголовок");
        int cat = r.num("category", 0);
        if (store.category(cat) == null) throw new Refused("Неверная категория");
        Post p = new Post();
        p.id = store.nextId();
        p.author_id = u.id;
        p.title = title;
        p.short_story = r.str("short_story") == null ? "" : r.str("short_story");
        p.full_story = r.str("full_story") == null ? "" : r.str("full_story");
        p.tags = r.str("tags") == null ? "" : r.str("tags");
        p.xfields = r.str("xfields") == null ? "{}" : r.str("xfields");
        p.alt_name = title.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        p.date = Store.now();
        p.categories.add(cat);
        Multipart.Part image = r.parts.get("image"), video = r.parts.get("video");
        if (image != null && image.data.length > 0) {
            p.image_url = store(image);
            p.images.add(p.image_url);
        }
        if (video != null && video.data.length > 0) p.video_url = store(video);
        store.posts.put(p.id, p);
        store.newsNotes.add(0, p.id);
        return Map.of("id", p.id);
    }

    private Object report(Req r) {
        User u = me(r);
        Post p = postOf(r, 1);
        store.reports.add(p.id + ":" + u.id + ":" + required(r, "text", "Пустая жалоба"));
        return null;
    }

    // ---- categories ----

    private Map<String, Object> categoryDto(Category c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("parent_id", c.parent_id);
        m.put("name", c.name);
        m.put("alt_name", c.alt_name);
        m.put("icon", abs(c.icon));
        m.put("descr", c.descr);
        return m;
    }

    private Object xfields(Req r) {
        Category c = store.category(r.id(1));
        if (c == null) throw new Refused("Категория не найдена");
        return c.xfields == null ? new ArrayList<>() : c.xfields;
    }

    // ---- comments ----

    private Map<String, Object> commentDto(Comment c, User me) {
        User u = store.users.get(c.user_id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("post_id", c.post_id);
        m.put("user_id", c.user_id);
        m.put("author", u.name);
        m.put("user_avatar", abs(u.foto));
        m.put("user_fullname", u.fullname);
        m.put("date", c.date);
        m.put("text", c.text);
        m.put("like_count", c.likes);
        m.put("liked", me != null && c.likedBy.contains(me.id));
        m.put("parent", c.parent);
        for (Comment p : store.comments) {
            if (c.parent > 0 && p.id == c.parent) {
                User pu = store.users.get(p.user_id);
                m.put("reply_to", Map.of("author", pu.name, "fullname", pu.fullname));
            }
        }
        return m;
    }

    private Object comments(Req r) {
        Post p = postOf(r, 1);
        List<Comment> list = store.comments.stream().filter(c -> c.post_id == p.id)
                .sorted(Comparator.comparingInt((Comment c) -> c.id).reversed()).collect(Collectors.toList());
        return page(list, r, 50).stream().map(c -> commentDto(c, r.user)).collect(Collectors.toList());
    }

    private Object addComment(Req r) {
        User u = me(r);
        Post p = postOf(r, 1);
        String text = required(r, "text", "Пустой комментарий");
        int parent = r.num("parent", 0);
        if (parent > 0 && store.comments.stream().noneMatch(c -> c.id == parent && c.post_id == p.id)) {
            throw new Refused("Комментарий не найден");
        }
        Comment c = new Comment();
        c.id = store.nextId();
        c.post_id = p.id;
        c.user_id = u.id;
        c.parent = Math.max(0, parent);
        c.text = text;
        c.date = Store.now();
        store.comments.add(c);
        return commentDto(c, u);
    }

    private Object likeComment(Req r) {
        User u = me(r);
        Comment c = store.comments.stream().filter(x -> x.id == r.id(1)).findFirst()
                .orElseThrow(() -> new Refused("Комментарий не найден"));
        boolean like = r.num("value", 1) != 0;
        if (like && c.likedBy.add(u.id)) c.likes++;
        if (!like && c.likedBy.remove(u.id)) c.likes--;
        return Map.of("liked", like, "like_count", c.likes);
    }

    // ---- dialogs and messages ----

    private List<Message> visible(int conv, User me) {
        return store.messages.stream().filter(m -> m.conv == conv && !m.hiddenFor.contains(me.id))
                .collect(Collectors.toList());
    }

    private int other(int conv, User me) {
        int[] pair = store.convUsers.get(conv);
        return pair[0] == me.id ? pair[1] : pair[0];
    }

    private long unread(int conv, User me) {
        return visible(conv, me).stream().filter(m -> m.to == me.id && !m.read).count();
    }

    private long unreadMessages(User me) {
        return store.messages.stream().filter(m -> m.to == me.id && !m.read && !m.hiddenFor.contains(me.id)).count();
    }

    private Map<String, Object> messageDto(Message m, User me) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", m.id);
        d.put("sender_id", m.from);
        d.put("sender_avatar", abs(store.users.get(m.from).foto));
        d.put("content", m.text);
        d.put("created_at", m.created_at);
        d.put("is_out", m.from == me.id);
        d.put("is_read", m.read);
        return d;
    }

    private Object dialogs(Req r) {
        User me = me(r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int conv : store.convUsers.keySet()) {
            if (!Arrays.stream(store.convUsers.get(conv)).anyMatch(id -> id == me.id)) continue;
            List<Message> msgs = visible(conv, me);
            if (msgs.isEmpty()) continue;
            Message last = msgs.get(msgs.size() - 1);
            User o = store.users.get(other(conv, me));
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("user_id", o.id);
            d.put("conversation_id", conv);
            d.put("fullname", o.fullname);
            d.put("name", o.name);
            d.put("foto", abs(o.foto));
            d.put("unread_count", unread(conv, me));
            d.put("last", Map.of("id", last.id, "text", last.text, "created_at", last.created_at));
            out.add(d);
        }
        out.sort(Comparator.comparing((Map<String, Object> d) -> (Integer) ((Map<?, ?>) d.get("last")).get("id")).reversed());
        return out;
    }

    private User otherUser(Req r, User me) {
        User o = store.users.get(r.id(1));
        if (o == null || o.id == me.id) throw new Refused("Пользователь не найден");
        return o;
    }

    private Object messages(Req r) {
        User me = me(r);
        User o = otherUser(r, me);
        Integer conv = store.existingConversation(me.id, o.id);
        if (conv == null) return new ArrayList<>();
        int before = r.num("before_id", 0), limit = r.num("limit", 50);
        List<Message> msgs = visible(conv, me);
        for (Message m : msgs) if (m.to == me.id) m.read = true;
        msgs.removeIf(m -> before > 0 && m.id >= before);
        if (limit > 0 && msgs.size() > limit) msgs = msgs.subList(msgs.size() - limit, msgs.size());
        return msgs.stream().map(m -> messageDto(m, me)).collect(Collectors.toList());
    }

    private Object sendMessage(Req r) {
        User me = me(r);
        User o = otherUser(r, me);
        Message m = new Message();
        m.text = required(r, "text", "Пустое сообщение");
        m.id = store.nextId();
        m.from = me.id;
        m.to = o.id;
        m.conv = store.conversation(me.id, o.id);
        m.created_at = Store.now();
        store.messages.add(m);
        return messageDto(m, me);
    }

    private Object deleteDialog(Req r) {
        User me = me(r);
        int[] pair = store.convUsers.get(r.id(2));
        if (pair == null || (pair[0] != me.id && pair[1] != me.id)) throw new Refused("Диалог не найден");
        for (Message m : store.messages) if (m.conv == r.id(2)) m.hiddenFor.add(me.id);
        return null;
    }

    private Object deleteMessage(Req r) {
        User me = me(r);
        Message m = store.messages.stream().filter(x -> x.id == r.id(2) && (x.from == me.id || x.to == me.id)
                && !x.hiddenFor.contains(me.id)).findFirst().orElseThrow(() -> new Refused("Сообщение не найдено"));
        String scope = String.valueOf(r.str("scope"));
        if (scope.equals("all")) {
            if (m.from != me.id || m.read) throw new Refused("Удалить у всех можно только своё непрочитанное сообщение");
            store.messages.remove(m);
        } else if (scope.equals("me")) {
            m.hiddenFor.add(me.id);
        } else {
            throw new Refused("Неверный scope");
        }
        return null;
    }

    // ---- notifications, push, app ----

    private List<Map<String, Object>> notifications(User me) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Integer> hiddenNews = store.hiddenNews.getOrDefault(me.id, Set.of());
        for (int id : store.newsNotes) {
            Post p = store.posts.get(id);
            if (p == null || p.author_id == me.id || hiddenNews.contains(id)) continue;
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("id", p.id);
            n.put("type", "news");
            n.put("title", p.title);
            n.put("date", p.date);
            out.add(n);
        }
        Map<Integer, Integer> hiddenChats = store.hiddenChats.getOrDefault(me.id, Map.of());
        for (int conv : store.convUsers.keySet()) {
            List<Message> unread = visible(conv, me);
            unread.removeIf(m -> m.to != me.id || m.read);
            if (unread.isEmpty()) continue;
            Message last = unread.get(unread.size() - 1);
            if (last.id <= hiddenChats.getOrDefault(conv, 0)) continue;
            User o = store.users.get(other(conv, me));
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("id", conv);
            n.put("type", "message");
            n.put("title", "Новое сообщение");
            n.put("date", last.created_at);
            n.put("conversation_id", conv);
            n.put("from_user_id", o.id);
            n.put("from_user_name", o.fullname == null || o.fullname.isEmpty() ? o.name : o.fullname);
            n.put("unread_count", unread.size());
            out.add(n);
        }
        out.sort(Comparator.comparing((Map<String, Object> n) -> (String) n.get("date")).reversed());
        return out;
    }

    private Object hideNotification(Req r, String type, int id) {
        User me = me(r);
        if (type.equals("news")) {
            if (store.posts.get(id) == null) throw new Refused("Новость не найдена");
            store.hiddenNews.computeIfAbsent(me.id, k -> new HashSet<>()).add(id);
        } else if (type.equals("message")) {
            int[] pair = store.convUsers.get(id);
            if (pair == null || (pair[0] != me.id && pair[1] != me.id)) throw new Refused("Диалог не найден");
            int last = visible(id, me).stream().mapToInt(m -> m.id).max().orElse(0);
            store.hiddenChats.computeIfAbsent(me.id, k -> new HashMap<>()).put(id, last);
        } else {
            throw new Refused("Неверный тип уведомления");
        }
        return null;
    }

    private Object pushToken(Req r) {
        store.pushTokens.put(r.user == null ? 0 : r.user.id, required(r, "token", "Пустой токен"));
        return null;
    }

    private JsonObject update() {
        JsonObject u = store.config.getAsJsonObject("update").deepCopy();
        u.addProperty("apk_url", abs(u.get("apk_url").getAsString()));
        return u;
    }

    private JsonObject config() {
        JsonObject c = store.config.deepCopy();
        c.addProperty("api_base_url", abs(c.get("api_base_url").getAsString()));
        c.add("update", update());
        return c;
    }
}

/*
 * Stand-in for the photo service Zurfer was written against, which no longer exists.
 * A small HTTP server on the JDK alone, listening on 127.0.0.1. Zurfer keeps its own URLs
 * (photos.example, service.example, channels.example, /services/rest/v1/...): the emulator's JVM
 * is given this server as its HTTP proxy, so requests are served by path and query.
 * Users, channels, photos, favourites, wallets, comments, responses and usage logs live here,
 * seeded from stubs/photos.txt; every answer is computed from that state and the request.
 *
 * Run: java stubs/PhotoService.java [PORT [DATA_FILE [LOG_DIR]]]   (PORT 0 picks a free one)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public final class PhotoService {

    public static final class User {
        public String code, token, name;
        public String[] place; // city, state, country, zipcode
    }

    public static final class Photo {
        public int id;
        public String owner, title, tags, description, taken, city, visibility;
    }

    public static final class Comment {
        public String author, text;
        public long seconds;
    }

    /** An answer other than 200. */
    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final String REST = "/services/rest/v1/";

    public final Map<String, User> users = new LinkedHashMap<>(); // by token
    public final List<String[]> places = new ArrayList<>();
    public final Map<Integer, Photo> photos = new LinkedHashMap<>();
    public final Map<String, Set<Integer>> favourites = new HashMap<>(), wallets = new HashMap<>();
    public final Map<Integer, List<Comment>> comments = new HashMap<>();
    public final List<String> responses = new ArrayList<>(); // token|photo id|text
    public final List<String> requests = new ArrayList<>(); // each request's URI, in order
    public final Path logDir;
    private HttpServer server;

    public PhotoService(Path data, Path logDir) throws IOException {
        this.logDir = logDir;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> {
                    User u = new User();
                    u.code = f[1]; u.token = f[2]; u.name = f[3];
                    u.place = new String[] { f[4], f[5], f[6], f[7] };
                    users.put(u.token, u);
                    places.add(u.place);
                }
                case "place" -> places.add(new String[] { f[1], f[2], f[3], f[4] });
                case "photo" -> {
                    Photo p = new Photo();
                    p.id = Integer.parseInt(f[1]); p.owner = f[2]; p.title = f[3]; p.tags = f[4];
                    p.description = f[5]; p.taken = f[6]; p.city = f[7]; p.visibility = f[8];
                    photos.put(p.id, p);
                }
                case "favourite" -> set(favourites, f[1]).add(Integer.parseInt(f[2]));
                case "wallet" -> set(wallets, f[1]).add(Integer.parseInt(f[2]));
                case "comment" -> addComment(Integer.parseInt(f[1]), f[2], Long.parseLong(f[3]), f[4]);
                default -> throw new IOException("unknown record: " + line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PhotoService service = new PhotoService(Paths.get(args.length > 1 ? args[1] : "stubs/photos.txt"),
                Paths.get(args.length > 2 ? args[2] : "target/usage-logs"));
        int port = service.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PhotoService listening on 127.0.0.1:" + port);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Set<Integer> set(Map<String, Set<Integer>> map, String token) {
        return map.computeIfAbsent(token, k -> new LinkedHashSet<>());
    }

    private void addComment(int id, String author, long seconds, String text) {
        Comment c = new Comment();
        c.author = author; c.seconds = seconds; c.text = text;
        comments.computeIfAbsent(id, k -> new ArrayList<>()).add(c);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.contains(REST)) throw new Fail(404, "not a service request");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] posted = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                Object answer = answer(path.substring(path.lastIndexOf('/') + 1), q, posted);
                if (answer instanceof byte[] png) {
                    body = png;
                    type = "image/png";
                } else {
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            status = f.status;
            type = "text/plain";
            body = f.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        synchronized (this) {
            requests.add(ex.getRequestURI().toString());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private Object answer(String page, Map<String, String> q, byte[] posted) throws Fail, IOException {
        if (page.equals("gettoken.php")) {
            for (User u : users.values()) if (u.code.equals(q.get("STOK"))) return u.token;
            return "-1";
        }
        User user = users.get(q.get("usertoken"));
        if (user == null) throw new Fail(403, "unknown user token");
        switch (page) {
            case "generateChannelXML.php":
                if ("search".equals(q.get("type"))) {
                    List<Photo> all = new ArrayList<>();
                    for (Photo p : photos.values()) if (visible(user, p)) all.add(p);
                    return channel(q, q.get("searchterm"), "search", all, false, "Nothing matches " + q.get("searchterm"), "");
                }
                return channelList(user, place(user, q.get("location")), q);
            case "getChannel.php":
                return channel(user, q);
            case "downloadimage.php":
                return image(photo(user, q), number(q, "width"), number(q, "height"));
            case "getPhotoInfo.php":
                return photoInfo(user, q);
            case "addToFavourites.php":
            case "addToWallet.php":
                set(page.equals("addToWallet.php") ? wallets : favourites, user.token).add(photo(user, q).id);
                return "<rsp stat=\"ok\"/>";
            case "addComments.php": {
                String text = q.getOrDefault("comment", "").trim();
                Photo p = photos.get(parseId(q));
                if (text.isEmpty() || p == null || !visible(user, p)) return "<rsp stat=\"failed\"/>";
                addComment(p.id, user.name, System.currentTimeMillis() / 1000, text);
                return "<rsp stat=\"ok\"/>";
            }
            case "insert_response.php": {
                Photo p = photo(user, q);
                String text = q.getOrDefault("text", "").trim();
                if (text.isEmpty()) return "<rsp stat=\"fail\"><message>Please attach some text to your response.</message></rsp>";
                responses.add(user.token + "|" + p.id + "|" + text);
                return "<rsp stat=\"ok\"><message>" + esc("Your response to \"" + p.title + "\" was sent to " + p.owner + ".") + "</message></rsp>";
            }
            case "uploadLog.php":
                Files.createDirectories(logDir);
                Files.write(logDir.resolve("usage-" + user.token + ".log"), posted,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return "ok";
            default:
                throw new Fail(404, "unknown request " + page);
        }
    }

    private static int number(Map<String, String> q, String key) throws Fail {
        try {
            int n = Integer.parseInt(q.get(key));
            if (n > 0 && n <= 2000) return n;
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Fail(400, "bad " + key);
    }

    private static int parseId(Map<String, String> q) {
        try {
            return Integer.parseInt(q.get("flickrid"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Photo photo(User user, Map<String, String> q) throws Fail {
        Photo p = photos.get(parseId(q));
        if (p == null || !visible(user, p)) throw new Fail(404, "unknown photo");
        return p;
    }

    private static boolean visible(User user, Photo p) {
        return p.owner.equals(user.name) || p.visibility.equals("public");
    }

    /** The place a typed location names: a known city (with or without its state), a zipcode, or else the text itself. */
    private String[] place(User user, String location) {
        if (location == null || location.isBlank()) return user.place;
        String l = location.trim().toLowerCase();
        for (String[] p : places) {
            String city = p[0].toLowerCase();
            if (l.equals(city) || l.startsWith(city + ",") || l.equals(p[3])) return p;
        }
        return new String[] { location.trim(), "", "", "" };
    }

    private String channelList(User user, String[] place, Map<String, String> q) {
        StringBuilder x = new StringBuilder("<channels>");
        String city = place[0];
        if ("neighbours".equals(q.get("subchannel"))) {
            Set<String> owners = new LinkedHashSet<>();
            for (Photo p : near(user, q.get("place"))) owners.add(p.owner);
            for (String owner : owners) {
                List<Photo> list = new ArrayList<>();
                for (Photo p : near(user, q.get("place"))) if (p.owner.equals(owner)) list.add(p);
                entry(x, owner + "'s photos", "owner", "owner", owner, "place", q.get("place"), list);
            }
        } else {
            el(x, "owner", user.name);
            el(x, "welcome_message", "You have " + own(user).size() + " photos and "
                    + set(favourites, user.token).size() + " favourites.");
            x.append("<location>");
            el(x, "country", place[2]);
            el(x, "state", place[1]);
            el(x, "city", city);
            el(x, "zipcode", place[3]);
            x.append("</location>");
            entry(x, "My Photos", "myphotos", null, null, null, null, own(user));
            entry(x, "Favourites", "favs", null, null, null, null, listed(user, favourites));
            entry(x, "Photo Wallet", "wallet", null, null, null, null, listed(user, wallets));
            entry(x, "Recent Comments", "recent", null, null, null, null, commented(user));
            entry(x, "Around " + city, "near", "place", city, null, null, near(user, city));
        }
        return x.append("</channels>").toString();
    }

    private void entry(StringBuilder x, String title, String c, String k1, String v1, String k2, String v2, List<Photo> list) {
        long last = 0;
        for (Photo p : list) {
            for (Comment m : comments.getOrDefault(p.id, List.of())) last = Math.max(last, m.seconds);
        }
        x.append("<channel>");
        el(x, "title", title);
        el(x, "url", url("getChannel.php", "c", c, k1, v1, k2, v2));
        el(x, "id", c);
        el(x, "lastupdate", String.valueOf(last));
        x.append("</channel>");
    }

    private static String url(String page, String... params) {
        StringBuilder u = new StringBuilder("http://channels.example" + REST + page + "?");
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i] != null) {
                u.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
        }
        return u.toString();
    }

    private List<Photo> own(User user) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (p.owner.equals(user.name)) list.add(p);
        return list;
    }

    private List<Photo> listed(User user, Map<String, Set<Integer>> lists) {
        List<Photo> list = new ArrayList<>();
        for (int id : set(lists, user.token)) if (visible(user, photos.get(id))) list.add(photos.get(id));
        return list;
    }

    private List<Photo> commented(User user) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (visible(user, p) && comments.containsKey(p.id)) list.add(p);
        list.sort(Comparator.comparingLong((Photo p) -> lastComment(p)).reversed());
        return list;
    }

    private long lastComment(Photo p) {
        List<Comment> list = comments.get(p.id);
        return list.get(list.size() - 1).seconds;
    }

    private List<Photo> near(User user, String city) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (visible(user, p) && p.city.equalsIgnoreCase(city)) list.add(p);
        return list;
    }

    private String channel(User user, Map<String, String> q) throws Fail {
        String place = q.getOrDefault("place", "");
        String c = String.valueOf(q.get("c"));
        List<Photo> list = new ArrayList<>();
        switch (c) {
            case "myphotos":
                return channel(q, "My Photos", c, own(user), false, "You have no photos yet.", "");
            case "favs":
                return channel(q, "Favourites", c, listed(user, favourites), false, "No favourites yet: choose Add To Favorites on a photo.", "");
            case "wallet":
                return channel(q, "Photo Wallet", c, listed(user, wallets), false, "Your wallet is empty: choose Add To Wallet on one of your photos.", "");
            case "recent":
                return channel(q, "Recent Comments", c, commented(user), false, null, "");
            case "near": {
                Set<String> tags = new LinkedHashSet<>();
                for (Photo p : near(user, place)) {
                    for (String t : p.tags.split(" ")) if (!t.isEmpty()) tags.add(t);
                }
                StringBuilder subs = new StringBuilder("<subchannels><subchannel>");
                el(subs, "title", "Neighbours");
                el(subs, "url", url("generateChannelXML.php", "subchannel", "neighbours", "place", place));
                subs.append("</subchannel><subchannel>");
                el(subs, "title", "Tags");
                el(subs, "directurl", url("getChannel.php", "c", "tagged", "place", place));
                for (String t : tags) {
                    subs.append("<subchannel>");
                    el(subs, "title", t);
                    el(subs, "directurl", url("getChannel.php", "c", "tag", "tag", t, "place", place));
                    subs.append("</subchannel>");
                }
                subs.append("</subchannel></subchannels>");
                return channel(q, "Around " + place, c, near(user, place), true, "No photos around " + place + " yet.", subs.toString());
            }
            case "owner":
                for (Photo p : near(user, place)) if (p.owner.equals(q.get("owner"))) list.add(p);
                return channel(q, q.get("owner") + "'s photos", c, list, false, null, "");
            case "tagged":
                for (Photo p : near(user, place)) if (!p.tags.isEmpty()) list.add(p);
                return channel(q, "Tags", c, list, false, null, "");
            case "tag":
                for (Photo p : near(user, place)) if ((" " + p.tags + " ").contains(" " + q.get("tag") + " ")) list.add(p);
                return channel(q, q.get("tag"), c, list, false, null, "");
            default:
                throw new Fail(404, "unknown channel " + c);
        }
    }

    /** A channel answer; with a searchterm, only the photos matching it, in the searchsort order. */
    private String channel(Map<String, String> q, String title, String id, List<Photo> list, boolean searchable,
            String empty, String subchannels) {
        String term = q.get("searchterm");
        if (term != null) {
            List<Photo> found = new ArrayList<>();
            for (Photo p : list) if (relevance(p, term) > 0) found.add(p);
            String sort = q.getOrDefault("searchsort", "relevent");
            if (sort.equals("recent")) found.sort(Comparator.comparing((Photo p) -> p.taken).reversed());
            else if (sort.equals("interesting")) found.sort(Comparator.comparingInt((Photo p) -> -interest(p)));
            else found.sort(Comparator.comparingInt((Photo p) -> -relevance(p, term)));
            list = found;
        }
        StringBuilder x = new StringBuilder("<rsp stat=\"ok\"><meta>");
        el(x, "title", title);
        el(x, "id", id);
        el(x, "count", String.valueOf(list.size()));
        el(x, "searchable", String.valueOf(searchable));
        if (empty != null) el(x, "empty_message", empty);
        x.append(subchannels).append("</meta><ps>");
        for (Photo p : list) {
            x.append("<p>");
            el(x, "title", p.title);
            el(x, "owner", p.owner);
            el(x, "fid", String.valueOf(p.id));
            x.append("</p>");
        }
        return x.append("</ps></rsp>").toString();
    }

    private static int relevance(Photo p, String term) {
        String t = term.toLowerCase();
        return (p.title.toLowerCase().contains(t) ? 3 : 0) + (p.tags.toLowerCase().contains(t) ? 2 : 0)
                + (p.description.toLowerCase().contains(t) ? 1 : 0);
    }

    private int interest(Photo p) {
        int n = comments.getOrDefault(p.id, List.of()).size();
        for (Set<Integer> s : favourites.values()) if (s.contains(p.id)) n++;
        for (Set<Integer> s : wallets.values()) if (s.contains(p.id)) n++;
        return n;
    }

    private String photoInfo(User user, Map<String, String> q) {
        Photo p = photos.get(parseId(q));
        if (p == null || !visible(user, p)) return "<rsp stat=\"fail\"><err msg=\"Photo not found\"/></rsp>";
        StringBuilder x = new StringBuilder("<rsp stat=\"ok\">");
        el(x, "username", p.owner);
        el(x, "title", p.title);
        el(x, "description", p.description);
        el(x, "taken", p.taken);
        el(x, "location", p.city);
        el(x, "isfavourite", set(favourites, user.token).contains(p.id) ? "1" : "0");
        x.append("<tags>");
        for (String t : p.tags.split(" ")) if (!t.isEmpty()) el(x, "tag", t);
        x.append("</tags><visibility>");
        el(x, "ispublic", p.visibility.equals("public") ? "1" : "0");
        el(x, "isfriend", p.visibility.startsWith("friends") ? "1" : "0");
        el(x, "isfamily", p.visibility.endsWith("family") ? "1" : "0");
        x.append("</visibility><comments>");
        List<Comment> all = comments.getOrDefault(p.id, List.of());
        List<Comment> recent = all.subList(Math.max(0, all.size() - 10), all.size());
        for (Comment c : recent) {
            x.append("<comment>");
            el(x, "content", c.text);
            el(x, "authorname", c.author);
            el(x, "datecreate", String.valueOf(c.seconds));
            x.append("</comment>");
        }
        x.append("</comments>");
        el(x, "comments_returned", String.valueOf(recent.size()));
        el(x, "total_comments", String.valueOf(all.size()));
        return x.append("</rsp>").toString();
    }

    /** A picture of exactly width by height drawn from the photo: its own sky, ground and sun, and its title. */
    private static byte[] image(Photo p, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random r = new Random(p.id);
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(r.nextFloat(), 0.6f, 0.9f), 0, height, Color.WHITE));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(r.nextFloat(), 0.5f, 0.5f));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        int sun = Math.max(2, Math.min(width, height) / 4);
        g.setColor(Color.ORANGE);
        g.fillOval(r.nextInt(Math.max(1, width - sun)), height / 6, sun, sun);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 10)));
        g.drawString(p.title, 3, height - 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void el(StringBuilder x, String tag, String text) {
        x.append('<').append(tag).append('>').append(esc(text)).append("</").append(tag).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

// Stand-in for the app's API server, which can't be had here: the employee sign-in by texted code,
// the OAuth token endpoint, the circulars (posts) with their images and read marks, and the users'
// push tokens. JDK only; the SMS gateway's part is a line on this program's output.
//
//   java stubs/ApiServer.java <port> <data folder> [access token lifetime in seconds, 3600]
//
// The data folder holds employees.txt (one phone a line, as the app cleans it: 5XXXXXXXX),
// posts.tsv (id, sendingTime in UTC as yyyy-MM-ddTHH:mm:ss, title, body, image ids separated by
// commas; one post a line, tab-separated) and images/ (one file an image, named <image id>.<ext>).
// It listens on 127.0.0.1 only and logs each request as "<METHOD> <path> <status>".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    static final SecureRandom RANDOM = new SecureRandom();

    record Post(String id, LocalDateTime sendingTime, String title, String body, List<String> images) {}
    record Code(String value, long expiresAt) {}
    record Session(String phone, long expiresAt) {}

    static class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    final File data;
    final long tokenLifetimeSeconds;
    final Set<String> employees;
    final List<Post> posts = new ArrayList<>();
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    final Map<String, Set<String>> readPosts = new ConcurrentHashMap<>();
    final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>();

    ApiServer(File data, long tokenLifetimeSeconds) throws IOException {
        this.data = data;
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
        employees = Set.copyOf(lines("employees.txt"));
        for (String line : lines("posts.tsv")) {
            String[] f = line.split("\t", -1);
            posts.add(new Post(f[0], LocalDateTime.parse(f[1]), f[2], f[3],
                    f.length < 5 || f[4].isBlank() ? List.of() : Arrays.asList(f[4].split(","))));
        }
        posts.sort(Comparator.comparing(Post::sendingTime).reversed());
    }

    List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(data, name).toPath()).stream().filter(l -> !l.isBlank()).toList();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ApiServer api = new ApiServer(new File(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 3600);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("API server stand-in on http://127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (method.equals("GET") && path.startsWith("/api/mobile/post/image/")) {
                File image = findImage(path.substring("/api/mobile/post/image/".length()));
                body = Files.readAllBytes(image.toPath());
                type = Files.probeContentType(image.toPath());
            } else {
                body = route(method, path, params, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (HttpError e) {
            status = e.status;
            body = json(Map.of("code", e.status, "messages", List.of(e.getMessage())));
        } catch (RuntimeException e) {
            status = 400;
            body = json(Map.of("code", 400, "messages", List.of("Bad request.")));
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        log(method + " " + path + " " + status);
    }

    byte[] route(String method, String path, Map<String, String> params, String authorization) throws HttpError {
        String route = method + " " + path;
        if (route.equals("POST /api/employee-auth/send-code")) return sendCode(params.get("phone"));
        if (route.equals("POST /connect/token")) return json(token(params));
        String phone = authenticate(authorization);
        if (route.equals("GET /api/mobile/post")) return ok(Map.of("posts", listPosts(phone, params)));
        if (route.equals("POST /api/mobile/post/mark-read")) {
            readPosts.computeIfAbsent(phone, p -> ConcurrentHashMap.newKeySet()).add(findPost(params.get("postId")).id());
            return ok(Map.of());
        }
        if (method.equals("GET") && path.startsWith("/api/mobile/post/")) {
            return ok(toJson(findPost(path.substring("/api/mobile/post/".length())), phone));
        }
        if (route.equals("POST /api/fcm")) {
            pushTokens.computeIfAbsent(phone, p -> ConcurrentHashMap.newKeySet()).add(required(params, "token"));
            return ok(Map.of());
        }
        if (method.equals("DELETE") && path.startsWith("/api/fcm/")) {
            if (!pushTokens.getOrDefault(phone, Set.of()).remove(path.substring("/api/fcm/".length()))) {
                throw new HttpError(404, "Unknown push token.");
            }
            return ok(Map.of());
        }
        throw new HttpError(404, "Not found.");
    }

    byte[] sendCode(String phone) throws HttpError {
        if (phone == null || !employees.contains(phone)) throw new HttpError(404, "No employee has this phone number.");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        log("SMS to " + phone + ": " + code);
        return ok(Map.of());
    }

    Map<String, Object> token(Map<String, String> params) throws HttpError {
        String phone;
        switch (required(params, "grant_type")) {
            case "password" -> {
                phone = required(params, "username");
                Code code = codes.get(phone);
                if (code == null || code.expiresAt() < System.currentTimeMillis() || !code.value().equals(params.get("password"))) {
                    throw new HttpError(400, "The code is wrong or has expired.");
                }
                codes.remove(phone);
            }
            case "refresh_token" -> {
                phone = refreshTokens.remove(required(params, "refresh_token"));
                if (phone == null) throw new HttpError(400, "The session has ended; sign in again.");
            }
            default -> throw new HttpError(400, "Unsupported grant type.");
        }
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new Session(phone, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        refreshTokens.put(refresh, phone);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", access);
        answer.put("refresh_token", refresh);
        answer.put("expires_in", tokenLifetimeSeconds);
        answer.put("token_type", "Bearer");
        return answer;
    }

    String authenticate(String authorization) throws HttpError {
        Session session = authorization == null || !authorization.startsWith("Bearer ") ? null
                : accessTokens.get(authorization.substring("Bearer ".length()));
        if (session == null || session.expiresAt() < System.currentTimeMillis()) {
            throw new HttpError(401, "Unauthorized.");
        }
        return session.phone();
    }

    List<Object> listPosts(String phone, Map<String, String> params) {
        String keyword = params.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        LocalDateTime from = params.containsKey("from") ? parseUtc(params.get("from")) : LocalDateTime.MIN;
        LocalDateTime to = params.containsKey("to") ? parseUtc(params.get("to")) : LocalDateTime.MAX;
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int length = Integer.parseInt(params.getOrDefault("length", "10"));
        return posts.stream()
                .filter(p -> p.title().toLowerCase(Locale.ROOT).contains(keyword) || p.body().toLowerCase(Locale.ROOT).contains(keyword))
                .filter(p -> !p.sendingTime().isBefore(from) && !p.sendingTime().isAfter(to))
                .skip(offset).limit(length)
                .map(p -> (Object) toJson(p, phone)).toList();
    }

    Map<String, Object> toJson(Post post, String phone) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", post.id());
        map.put("title", post.title());
        map.put("body", post.body());
        // As a .NET server writes a UTC DateTime: fractional seconds and no zone.
        map.put("sendingTime", post.sendingTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        map.put("images", post.images().stream().map(id -> Map.of("id", id)).toList());
        map.put("isRead", readPosts.getOrDefault(phone, Set.of()).contains(post.id()));
        return map;
    }

    Post findPost(String id) throws HttpError {
        for (Post post : posts) {
            if (post.id().equals(id)) return post;
        }
        throw new HttpError(404, "No such post.");
    }

    File findImage(String id) throws HttpError {
        File[] files = new File(data, "images").listFiles((dir, name) -> name.startsWith(id + "."));
        if (files == null || files.length == 0) throw new HttpError(404, "No such image.");
        return files[0];
    }

    static LocalDateTime parseUtc(String text) {
        return LocalDateTime.ofInstant(Instant.parse(text), ZoneOffset.UTC);
    }

    static String required(Map<String, String> params, String name) throws HttpError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) throw new HttpError(400, "Missing " + name + ".");
        return value;
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static byte[] ok(Object extra) {
        return json(Map.of("code", 200, "messages", List.of(), "extra", extra));
    }

    static byte[] json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void write(StringBuilder out, Object value) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                write(out, entry.getKey().toString());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(out, list.get(i));
            }
            out.append(']');
        } else if (value instanceof String text) {
            out.append('"');
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"' -> out.append("\\\"");
                    case '\\' -> out.append("\\\\");
                    case '\n' -> out.append("\\n");
                    default -> {
                        if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                        else out.append(c);
                    }
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}

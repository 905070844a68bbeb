package ticketapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.auth.ActivityHolder;

/**
 * Stand-in for the ticket site's API (getsession, user/*, order/*), which can't be had here.
 * It listens on a loopback port; users and sessions live in memory, the orders come from
 * stubs/ticketapi/orders.json, and the order PDFs and pkpass files are made on request.
 */
public final class TicketApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final Map<String, Map<String, Object>> orders;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    // session id -> e-mail of the user signed in on it, "" for none
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public TicketApiServer(int port) throws IOException {
        orders = GSON.fromJson(Files.readString(Path.of("stubs/ticketapi/orders.json")),
                new TypeToken<Map<String, Map<String, Object>>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A user registered on the site before the app runs. */
    public void addUser(String email, String password) {
        passwords.put(email, password);
    }

    /** Points the app's nine API URLs at this server. */
    public void pointAppAtIt() {
        ActivityHolder.Companion app = ActivityHolder.Companion;
        app.setSessionUrl(url() + "getsession");
        app.setUserUrl(url() + "user/get");
        app.setLoginUrl(url() + "user/login");
        app.setLogoutUrl(url() + "user/logout");
        app.setRegisterUrl(url() + "user/register");
        app.setPassResetUrl(url() + "user/requestPassReset");
        app.setOrderDetailsUrl(url() + "order/getOrderDetails");
        app.setPdfOrderUrl(url() + "order/getPdfOrder");
        app.setPkPassUrl(url() + "order/getOrderPKPass");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse("POST".equals(exchange.getRequestMethod())
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null);
            params.putAll(form);
            String session = exchange.getRequestHeaders().getFirst("sessionID");
            String user = session == null ? "" : sessions.getOrDefault(session, "");
            String email = params.getOrDefault("email", "");
            // a password is only taken from a form body, never from the URL
            String password = form.getOrDefault("password", "");
            // orders are only given out on a known session
            Map<String, Object> order = session == null || !sessions.containsKey(session) ? null
                    : orders.get(params.getOrDefault("OrderId", ""));
            switch (exchange.getRequestURI().getPath()) {
                case "/getsession":
                    if (session == null || !sessions.containsKey(session)) {
                        session = UUID.randomUUID().toString();
                        sessions.put(session, "");
                    }
                    json(exchange, Map.of("sessionID", session));
                    break;
                case "/user/get":
                    json(exchange, mapOf("userLogin", user.isEmpty() ? null : user));
                    break;
                case "/user/login":
                    if (!password.equals(passwords.get(email))) {
                        result(exchange, "Неверный адрес или пароль");
                        break;
                    }
                    signIn(session, email);
                    result(exchange, null);
                    break;
                case "/user/register":
                    if (email.isEmpty() || password.isEmpty()) {
                        result(exchange, "Укажите адрес и пароль");
                    } else if (passwords.putIfAbsent(email, password) != null) {
                        result(exchange, "Этот адрес уже зарегистрирован");
                    } else {
                        signIn(session, email);
                        result(exchange, null);
                    }
                    break;
                case "/user/logout":
                    if (user.isEmpty()) {
                        result(exchange, "Вход не выполнен");
                        break;
                    }
                    sessions.put(session, "");
                    result(exchange, null);
                    break;
                case "/user/requestPassReset":
                    result(exchange, passwords.containsKey(email) ? null : "Пользователь не найден");
                    break;
                case "/order/getOrderDetails":
                    if (order == null) {
                        result(exchange, "Заказ не найден");
                    } else {
                        json(exchange, mapOf("errorStatus", false, "order", order));
                    }
                    break;
                case "/order/getPdfOrder":
                    send(exchange, order == null ? 404 : 200, "application/pdf", order == null ? new byte[0] : pdf(order));
                    break;
                case "/order/getOrderPKPass":
                    send(exchange, order == null ? 404 : 200, "application/vnd.apple.pkpass",
                            order == null ? new byte[0] : pkPass(order, params.get("app_prefix")));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private void signIn(String session, String email) {
        if (session != null) {
            sessions.put(session, email);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> lines(Map<String, Object> order) {
        Map<String, Object> trip = (Map<String, Object>) order.get("trip");
        return List.of("Order " + order.get("number"),
                trip.get("departureName") + " - " + trip.get("destinationName"),
                "Vehicle: " + trip.get("vehicleName"),
                "Departure: " + trip.get("departureTime"),
                "Arrival: " + trip.get("arrivalTime"));
    }

    private static byte[] pdf(Map<String, Object> order) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                content.setLeading(20);
                content.newLineAtOffset(50, 700);
                for (String line : lines(order)) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    @SuppressWarnings("unchecked")
    private static byte[] pkPass(Map<String, Object> order, String prefix) throws IOException {
        Map<String, Object> trip = (Map<String, Object>) order.get("trip");
        Map<String, Object> pass = new LinkedHashMap<>(trip);
        pass.put("serialNumber", order.get("number"));
        pass.put("appPrefix", prefix);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pass.json"));
            zip.write(GSON.toJson(pass).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void result(HttpExchange exchange, String error) throws IOException {
        json(exchange, mapOf("errorStatus", error != null, "errorMsg", error));
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}

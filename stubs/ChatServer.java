/*
 * Stand-in for the chat server, which can't be had here. A small working replacement written from
 * the app's requests: it keeps users, profiles, undelivered okys, statuses and an outbox in
 * memory, prints one line per action, and dispatches on the form parameter q whatever the path.
 * Run it with `java stubs/ChatServer.java PORT`; the tests call start(port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatServer {

    /** Profile fields in the order of the mask the login answer carries. */
    private static final String[] PROFILE = {"no", "ap", "pr", "fe", "lo", "pa", "se"};

    private static final class User {
        final String pass;
        final String email;
        final Map<String, String> profile = new HashMap<>();
        final List<String[]> waiting = new ArrayList<>();

        User(String pass, String email) {
            this.pass = pass;
            this.email = email;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Profiles, statuses and outbox, as printed lines; kept for whoever inspects the server. */
    public final List<String> profiles = new ArrayList<>();
    public final List<String> statuses = new ArrayList<>();
    public final List<String> outbox = new ArrayList<>();
    private HttpServer server;

    public static ChatServer start(int port) throws IOException {
        ChatServer chat = new ChatServer();
        chat.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        chat.server.createContext("/", chat::handle);
        chat.server.start();
        System.out.println("ChatServer listening on " + chat.server.getAddress().getPort());
        return chat;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), form);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String answer;
        synchronized (this) {
            answer = answer(form);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String pairs, Map<String, String> form) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** User codes travel without '@'; one that comes with it is read the same. */
    private static String code(String value) {
        value = value == null ? "" : value.trim().toLowerCase();
        return value.startsWith("@") ? value.substring(1) : value;
    }

    private User login(Map<String, String> form) {
        User user = users.get(code(form.get("u")));
        return user != null && user.pass.equals(form.get("p")) ? user : null;
    }

    private String answer(Map<String, String> form) {
        String q = form.getOrDefault("q", "");
        String u = code(form.get("u"));
        switch (q) {
            case "7": {
                if (users.containsKey(u)) {
                    System.out.println("register @" + u + ": code taken");
                    return "-1";
                }
                for (User other : users.values()) {
                    if (other.email.equalsIgnoreCase(form.getOrDefault("e", ""))) {
                        System.out.println("register @" + u + ": e-mail taken");
                        return "-3";
                    }
                }
                users.put(u, new User(form.getOrDefault("p", ""), form.getOrDefault("e", "")));
                System.out.println("register @" + u + ": created");
                return "1";
            }
            case "4": {
                System.out.println("check @" + u + ": " + (users.containsKey(u) ? "exists" : "unknown"));
                return users.containsKey(u) ? "1" : "0";
            }
            case "0":
            case "1": {
                User user = login(form);
                if (user == null) {
                    System.out.println((q.equals("0") ? "login" : "update") + " @" + u + ": wrong user or password");
                    return "<r>1</r><o>Wrong user or password</o><k>1111111</k>";
                }
                int limit = 20;
                try {
                    limit = Integer.parseInt(form.getOrDefault("lo", "20"));
                } catch (NumberFormatException e) {
                    // the default stays
                }
                StringBuilder okys = new StringBuilder();
                int n = 0;
                while (n < limit && !user.waiting.isEmpty()) {
                    String[] oky = user.waiting.remove(0);
                    okys.append("<y><u>@").append(oky[0]).append("</u><m>").append(oky[1])
                        .append("</m><w>").append(oky[2]).append("</w></y>");
                    n++;
                }
                StringBuilder mask = new StringBuilder();
                for (String field : PROFILE) {
                    mask.append(user.profile.containsKey(field) ? '1' : '0');
                }
                boolean complete = mask.indexOf("0") == -1;
                int result = q.equals("1") ? (n > 0 ? 5 : 6) : complete ? (n > 0 ? 2 : 3) : (n > 0 ? -3 : -2);
                System.out.println((q.equals("0") ? "login" : "update") + " @" + u + ": " + n + " okys delivered, code " + result);
                return "<r>" + result + "</r><o>Welcome @" + u + "</o><k>" + mask + "</k>" + okys;
            }
            case "-1":
            case "-2": {
                User user = login(form);
                List<String> to = new ArrayList<>();
                for (int i = 0; form.containsKey("d" + i); i++) {
                    to.add(code(form.get("d" + i)));
                }
                if (user == null || to.isEmpty() || !users.keySet().containsAll(to)) {
                    System.out.println("oky from @" + u + " to " + to + ": refused");
                    return "<r>-1</r><o>Unknown user or recipient</o>";
                }
                for (String recipient : to) {
                    users.get(recipient).waiting.add(new String[] {u, form.getOrDefault("m", ""), String.valueOf(System.currentTimeMillis())});
                }
                System.out.println("oky from @" + u + " to " + to + ": " + form.getOrDefault("m", ""));
                return "<r>4</r><o>Oky delivered to " + to.size() + "</o>";
            }
            case "8": {
                User user = login(form);
                if (user == null) {
                    return "-1";
                }
                for (String field : PROFILE) {
                    String value = form.getOrDefault(field, "").trim();
                    // the form sends its date template and gender 3 when they were left alone
                    boolean given = field.equals("fe") ? value.matches("\\d{4}-\\d{2}-\\d{2}")
                        : field.equals("se") ? value.equals("0") || value.equals("1") : !value.isEmpty();
                    if (given) {
                        user.profile.put(field, value);
                    }
                }
                profiles.add("profile @" + u + ": " + user.profile);
                System.out.println(profiles.get(profiles.size() - 1));
                return "1";
            }
            case "2": {
                if (login(form) == null) {
                    return "-1";
                }
                outbox.add("sms from @" + u + " to " + form.get("n") + ": " + form.get("m"));
                System.out.println(outbox.get(outbox.size() - 1));
                return "1";
            }
            case "3": {
                outbox.add("invitation to " + form.get("n") + ": " + form.get("m"));
                System.out.println(outbox.get(outbox.size() - 1));
                return "1";
            }
            case "9":
            case "10": {
                if (q.equals("10") && login(form) == null) {
                    return "-1";
                }
                statuses.add((q.equals("10") ? "status of @" : "status on network " + form.get("r") + " of ") + u
                    + (q.equals("10") ? " (" + form.get("r") + ")" : "") + ": " + form.get("m"));
                System.out.println(statuses.get(statuses.size() - 1));
                return "1";
            }
            default:
                System.out.println("unknown request q=" + q);
                return "";
        }
    }
}

// Stand-in for the kitchen's REST server (the real one can't be had), written from the app's calls
// (data/api/DalvarioApiService.kt). Data lives in memory and starts fresh with one admin login.
package com.dalvario.kitchen.stubs;

import com.dalvario.kitchen.stubs.Kitchen.ApiError;
import com.dalvario.kitchen.stubs.Kitchen.Order;
import com.dalvario.kitchen.stubs.Kitchen.User;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class StubServer {

    private final HttpServer http;
    private final Kitchen kitchen = new Kitchen();
    private final Map<String, Integer> tokens = new HashMap<>();

    private StubServer(HttpServer http) { this.http = http; }

    /** Starts on 127.0.0.1 (port 0 takes a free port) with one admin login. */
    public static StubServer start(int port, String adminEmail, String adminPassword) {
        try {
            StubServer s = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            User admin = new User();
            admin.id = s.kitchen.nextId++;
            admin.name = "Admin";
            admin.role = "admin";
            admin.email = adminEmail;
            admin.password = adminPassword;
            s.kitchen.users.add(admin);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

    public void stop() { http.stop(0); }

    /** Port from the first argument, else the settings file, else 8080; admin login from arguments 2 and 3, else the file. */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        File file = new File("stubs/stub-server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("port", "8080"));
        String email = args.length > 2 ? args[1] : settings.getProperty("admin.email");
        String password = args.length > 2 ? args[2] : settings.getProperty("admin.password");
        StubServer server = start(port, email, password);
        System.out.println("Stand-in kitchen server: " + server.baseUrl());
        System.out.println("Admin login: " + email + " / " + password);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String json = "application/json; charset=utf-8", type = json;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) throw new ApiError(404, "Not found.");
            String[] p = path.substring(5).split("/");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object answer;
            if (method.equals("POST") && path.equals("/api/auth/login")) {
                answer = login(json(raw));
            } else {
                User me = signedIn(ex.getRequestHeaders().getFirst("Authorization"));
                String shape = String.join("/", Arrays.stream(p).map(s -> s.matches("\\d+") ? "#" : s).toList());
                String call = method + " " + shape;
                boolean staffMay = "employee".equals(me.role)
                    && (method.equals("GET") || call.equals("POST orders") || call.equals("POST payments"));
                if (!"admin".equals(me.role) && !staffMay) throw new ApiError(403, "Only an admin can do that.");
                kitchen.fill();
                if (method.equals("GET") && p[0].equals("export") && p.length == 2) {
                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    answer = Excel.export(kitchen, p[1]);
                } else if (method.equals("POST") && p[0].equals("import") && p.length == 2) {
                    byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), raw);
                    answer = Excel.importSheet(kitchen, p[1], file, !"0".equals(query.get("dryRun")), me);
                } else {
                    answer = route(call, p, query, json(raw), me);
                }
            }
            kitchen.fill();
            out = answer instanceof byte[] bytes ? bytes : Kitchen.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (ApiError e) {
            type = json;
            status = e.status;
            out = error(e.getMessage());
        } catch (JsonParseException | ClassCastException e) {
            type = json;
            status = 400;
            out = error("The request could not be read.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            type = json;
            status = 500;
            out = error("The stand-in server failed: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private static byte[] error(String message) {
        return Kitchen.GSON.toJson(Map.of("error", message)).getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] raw) {
        Map<String, Object> b = raw.length == 0 ? null : Kitchen.GSON.fromJson(new String(raw, StandardCharsets.UTF_8), Map.class);
        return b == null ? new HashMap<>() : b;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(String contentType, byte[] raw) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at >= 0) {
            String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
                    return part.substring(head + 4).replaceFirst("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        }
        throw Kitchen.bad("Send the workbook as the multipart part \"file\".");
    }

    private Map<String, Object> login(Map<String, Object> b) {
        String email = Kitchen.str(Kitchen.val(b, "email")), password = Kitchen.str(Kitchen.val(b, "password"));
        User u = Kitchen.find(kitchen.users, x -> x.password != null && x.email != null
            && x.email.equalsIgnoreCase(email) && x.password.equals(password));
        if (u == null) throw new ApiError(401, "Wrong email or password.");
        if (Integer.valueOf(0).equals(u.is_active)) throw new ApiError(403, "This account is inactive.");
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return Map.of("token", token, "user", u);
    }

    private User signedIn(String authorization) {
        Integer id = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        User me = id == null ? null : Kitchen.find(kitchen.users, x -> x.id.equals(id));
        if (me == null || Integer.valueOf(0).equals(me.is_active)) throw new ApiError(401, "Please sign in again.");
        return me;
    }

    /** An employee sees only what they added, unless scope=all. */
    private static <T> List<T> visible(List<T> all, Function<T, Integer> addedBy, Map<String, String> query, User me) {
        if (!"employee".equals(me.role) || "all".equals(query.get("scope"))) return all;
        return all.stream().filter(x -> me.id.equals(addedBy.apply(x))).toList();
    }

    private Object route(String call, String[] p, Map<String, String> query, Map<String, Object> b, User me) {
        Kitchen k = kitchen;
        List<Integer> ids = new ArrayList<>();
        for (String s : p) if (s.matches("\\d+")) ids.add(Integer.parseInt(s));
        int a = ids.isEmpty() ? 0 : ids.get(0), c = ids.size() > 1 ? ids.get(1) : 0;
        switch (call) {
            case "GET users": return Map.of("users", k.users);
            case "POST users": return k.createUser(b);
            case "PUT users/#": return k.updateUser(Kitchen.get(k.users, a), b);
            case "PATCH users/#/password": return k.setPassword(Kitchen.get(k.users, a), b);
            case "GET users/#/pricing":
                return Map.of("pricing", k.prices.stream().filter(x -> x.user_id == a)
                    .map(x -> Kitchen.row("product_id", x.product_id, "custom_price", x.custom_price)).toList());
            case "POST users/#/pricing": return k.setPrice(k.merchant(a), b);
            case "DELETE users/#/pricing/#": return k.deletePrice(a, c);
            case "GET users/#/statement": return k.statement(Kitchen.get(k.users, a));
            case "GET pricing": return Map.of("pricing", k.prices);
            case "GET summary":
                try {
                    return k.summary(Integer.parseInt(query.getOrDefault("tz", "0")));
                } catch (RuntimeException e) {
                    throw Kitchen.bad("tz must be the minutes east of UTC.");
                }
            case "GET orders": return Map.of("orders", visible(k.orders, o -> o.created_by, query, me));
            case "POST orders": return k.createOrder(b, me);
            case "PATCH orders/#": return k.updateOrder(Kitchen.get(k.orders, a), b);
            case "DELETE orders/#": return k.deleteOrder(Kitchen.get(k.orders, a));
            case "PATCH orders/#/items/#": {
                Order o = Kitchen.get(k.orders, a);
                return k.updateItem(o, Kitchen.get(o.items, c), b);
            }
            case "DELETE orders/#/items/#": {
                Order o = Kitchen.get(k.orders, a);
                return k.deleteItem(o, Kitchen.get(o.items, c));
            }
            case "GET payments": return Map.of("payments", visible(k.payments, x -> x.created_by, query, me));
            case "POST payments": return k.createPayment(b, me);
            case "PUT payments/#": return k.updatePayment(Kitchen.get(k.payments, a), b);
            case "DELETE payments/#": k.payments.remove(Kitchen.get(k.payments, a)); return Kitchen.ok();
            case "GET loans": return Map.of("loans", k.loans);
            case "POST loans": return k.createLoan(b);
            case "PUT loans/#": return k.updateLoan(Kitchen.get(k.loans, a), b);
            case "DELETE loans/#": return k.deleteLoan(Kitchen.get(k.loans, a));
            case "POST loans/#/repay": return k.repay(Kitchen.get(k.loans, a), b);
            case "GET salary": return Map.of("salary", k.salary);
            case "POST salary": return k.createSalary(b);
            case "PUT salary/#": return k.updateSalary(Kitchen.get(k.salary, a), b);
            case "DELETE salary/#": return k.deleteSalary(Kitchen.get(k.salary, a));
            case "GET options": return Map.of("options", k.options);
            case "POST options": return k.createOption(b);
            case "PUT options/#": return k.updateOption(Kitchen.get(k.options, a), b);
            case "DELETE options/#": k.options.remove(Kitchen.get(k.options, a)); return Kitchen.ok();
            case "GET products": return Map.of("products", k.products);
            case "POST products": return k.createProduct(b);
            case "PUT products/#": return k.updateProduct(Kitchen.get(k.products, a), b);
            case "PATCH products/#/quick-stock": return k.addStock(Kitchen.get(k.products, a), b);
            case "DELETE products/#": return k.deleteProduct(Kitchen.get(k.products, a));
            case "GET today": return k.todayPlan();
            default: throw new ApiError(404, "Not found.");
        }
    }
}

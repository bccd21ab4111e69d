// Stand-in for the driver API server (drivers/ping, logout, acceptOrder, checkOrder) on this machine, for
// the tests and the start. Drivers and orders live in memory, read at start from a seed (seed.txt here):
//   driver|id|full name
//   order|id|customer id|customer name|telephone|location detail|latitude|longitude|status|driver id
// Run: java stubs/stubserver/ApiServer.java 8088 stubs/stubserver/seed.txt
// and point the app at it: -Ddriver.api.url=http://127.0.0.1:8088/public/api/
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    private final Map<String, String> drivers = new HashMap<>();
    private final Map<String, String[]> orders = new LinkedHashMap<>();
    private final Map<String, String> places = new HashMap<>(); // driver id: "latitude,longitude" of its last ping
    private final HttpServer http;

    /** Serves the seed's drivers and orders on 127.0.0.1 at the port (0: any free one). */
    public ApiServer(int port, List<String> seed) throws IOException {
        for (String line : seed) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals("driver")) {
                drivers.put(fields[1], fields[2]);
            } else if (fields[0].equals("order")) {
                orders.put(fields[1], fields);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/public/api/drivers/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1])));
        System.out.println("driver API stub on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/public/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String driver = form.get("id");
        boolean known = drivers.containsKey(driver);
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (!path.matches("/public/api/drivers/(ping|logout|acceptOrder|checkOrder)")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (!known) {
            reply = reply(0, "Unknown driver", null);
        } else if (path.endsWith("/ping")) {
            places.put(driver, form.get("latitude") + "," + form.get("longitude"));
            reply = reply(1, "Online", null);
        } else if (path.endsWith("/logout")) {
            reply = reply(1, "Logged out", null);
        } else if (path.endsWith("/acceptOrder")) {
            String[] order = orders.get(form.get("id_orders"));
            if (order == null) {
                reply = reply(0, "Unknown order", null);
            } else if (!order[8].equals("Waiting")) {
                reply = reply(0, "The order is taken", null);
            } else {
                order[8] = "On Trip";
                order[9] = driver;
                reply = reply(1, "Order accepted", null);
            }
        } else {
            reply = reply(0, "No order on trip", null);
            for (String[] order : orders.values()) {
                if (order[8].equals("On Trip") && order[9].equals(driver)) {
                    reply = reply(1, "On trip", "{\"id\":" + order[1] + ",\"id_customers\":" + quote(order[2])
                            + ",\"nama_customers\":" + quote(order[3]) + ",\"telephone_customers\":" + quote(order[4])
                            + ",\"location_detail\":" + quote(order[5]) + ",\"latitude\":" + quote(order[6])
                            + ",\"longitude\":" + quote(order[7]) + ",\"status_orders\":" + quote(order[8]) + "}");
                }
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String reply(int status, String message, String items) {
        return "{\"api_status\":" + status + ",\"api_message\":" + quote(message)
                + (items == null ? "" : ",\"items\":" + items) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

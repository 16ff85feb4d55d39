// STAND-IN, not the real servers: a small replacement for the dispatch server behind
// "https://api.example/" and for the FlightStats flight status service, which can't be had here.
// Plain Java on the JDK's HTTP server, on this machine only:
//   java stubs/DispatchServer.java PORT [FLIGHTS_FILE]      (FLIGHTS_FILE: stubs/flights.tsv)
// POST /?pid=4  the sync post (form-encoded DriverID, SyncStepID, JsonData={"items":[...]}):
//               keeps and prints the items for each driver, answers "OK <items received>".
// POST /?pid=5  a location (DriverID, Latitude, Longitude): prints it, answers "OK".
// GET  /flight/status/{carrier}/{flight}/dep/{yyyy}/{MM}/{dd}: that flight's status as JSON in the
//               service's shape (flightStatuses), built from the flights file; [] when unknown.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {

    static final Map<String, List<String>> itemsByDriver = new HashMap<>();
    static final Pattern FLIGHT = Pattern.compile("/flight/status/([^/]+)/([^/]+)/dep/(\\d+)/(\\d+)/(\\d+)/?");
    static List<String[]> flights = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        // carrier, flight, departure date, from, to, status, scheduled, estimated, actual arrival, terminal, gate
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/flights.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                flights.add(line.split("\t", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DispatchServer::handle);
        server.start();
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.out.println("listening on " + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String reply = null;
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        // Flight lookups match on the path alone and answer from the local flights file. Any query
        // parameters, such as the app credentials that the real flight status service requires,
        // are ignored.
        Matcher flight = FLIGHT.matcher(exchange.getRequestURI().getPath());
        if (flight.matches()) {
            reply = flightStatus(flight.group(1), flight.group(2), flight.group(3) + "-" + flight.group(4) + "-" + flight.group(5));
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String driver = form.get("DriverID");
            String json = form.get("JsonData");
            if (query.contains("pid=4") && json != null) {
                List<String> items = items(json);
                List<String> kept = itemsByDriver.computeIfAbsent(driver, k -> new ArrayList<>());
                kept.addAll(items);
                System.out.println("sync DriverID=" + driver + " SyncStepID=" + form.get("SyncStepID") + " items=" + items.size() + " kept=" + kept.size());
                for (String item : items) {
                    System.out.println("item DriverID=" + driver + " " + item);
                }
                reply = "OK " + items.size();
            } else if (query.contains("pid=5")) {
                System.out.println("location DriverID=" + driver + " Latitude=" + form.get("Latitude") + " Longitude=" + form.get("Longitude"));
                reply = "OK";
            }
        }
        byte[] bytes = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // the objects of {"items":[{...},{...}]}, found by their braces outside quoted text
    static List<String> items(String json) {
        List<String> items = new ArrayList<>();
        int depth = 0, start = -1;
        boolean quoted = false;
        for (int i = json.indexOf('[') + 1; i > 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                items.add(json.substring(start, i + 1));
            }
        }
        return items;
    }

    static String flightStatus(String carrier, String number, String date) {
        StringBuilder json = new StringBuilder("{\"flightStatuses\":[");
        for (String[] f : flights) {
            if (f[0].equals(carrier) && f[1].equals(number) && f[2].equals(date)) {
                json.append("{\"carrierFsCode\":\"").append(f[0]).append("\",\"flightNumber\":\"").append(f[1])
                        .append("\",\"departureAirportFsCode\":\"").append(f[3]).append("\",\"arrivalAirportFsCode\":\"").append(f[4])
                        .append("\",\"status\":\"").append(f[5]).append("\",\"arrivalDate\":").append(time(f[6]))
                        .append(",\"operationalTimes\":{\"scheduledGateArrival\":").append(time(f[6]));
                if (!f[7].isEmpty()) json.append(",\"estimatedGateArrival\":").append(time(f[7]));
                if (!f[8].isEmpty()) json.append(",\"actualGateArrival\":").append(time(f[8]));
                json.append("},\"airportResources\":{");
                if (!f[9].isEmpty()) json.append("\"arrivalTerminal\":\"").append(f[9]).append("\"");
                if (!f[10].isEmpty()) json.append(f[9].isEmpty() ? "" : ",").append("\"arrivalGate\":\"").append(f[10]).append("\"");
                json.append("}}");
                break;
            }
        }
        System.out.println("flight " + carrier + number + " " + date);
        return json.append("]}").toString();
    }

    static String time(String local) {
        return "{\"dateLocal\":\"" + local + ":00.000\"}";
    }
}

/*
 * Stand-in (stub) for the app's web server: receptionADSB.php and requestAD.php, on 127.0.0.1.
 *
 *   java stubs/AdsbServer.java PORT [AERODROMES_CSV]      (stubs/aerodromes.csv by default)
 *
 * POST /receptionADSB.php keeps and prints the last report of each ident and answers 200.
 * GET /requestAD.php?identavion=…&latavion=…&lonavion=… answers the aerodromes of the CSV
 * (ident,lat,lon,type) within 50 km of that position as a JSON array of strings
 * identAD, latAD, lonAD, typeAD; a missing or unreadable position answers 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdsbServer {
    static final double RANGE_KM = 50;
    static final Map<String, Map<String, String>> lastReports = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> aerodromes = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/aerodromes.csv"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/receptionADSB.php", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "POST only");
                return;
            }
            Map<String, String> report = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastReports.put(report.getOrDefault("identavion", ""), report);
            System.out.println("report " + report);
            answer(exchange, 200, "OK");
        });
        server.createContext("/requestAD.php", exchange -> {
            Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
            double lat, lon;
            try {
                lat = Double.parseDouble(query.get("latavion"));
                lon = Double.parseDouble(query.get("lonavion"));
            } catch (NullPointerException | NumberFormatException e) {
                answer(exchange, 400, "latavion and lonavion needed");
                return;
            }
            StringBuilder json = new StringBuilder("[");
            for (String line : aerodromes) {
                String[] ad = line.split(",");
                if (ad.length == 4 && distanceKm(lat, lon, Double.parseDouble(ad[1]), Double.parseDouble(ad[2])) <= RANGE_KM)
                    json.append(json.length() > 1 ? "," : "").append(String.format(
                            "{\"identAD\":\"%s\",\"latAD\":\"%s\",\"lonAD\":\"%s\",\"typeAD\":\"%s\"}", ad[0], ad[1], ad[2], ad[3]));
            }
            answer(exchange, 200, json.append("]").toString());
        });
        server.start();
        System.out.println("web server stand-in on 127.0.0.1:" + port + " with " + aerodromes.size() + " aerodromes");
    }

    static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return fields;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

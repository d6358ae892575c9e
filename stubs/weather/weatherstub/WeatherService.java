// Stand-in for the weather service the app asks (OpenWeatherMap's current weather API 2.5), on
// loopback. It answers GET /data/2.5/weather?q=NAME[,CC]&units=metric and ?zip=ZIP[,CC] from the
// places in places.tsv beside this file, in °C. Run it alone from the project's root:
//   java stubs/weather/weatherstub/WeatherService.java [port]
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherService {
    static final String PLACES = "stubs/weather/weatherstub/places.tsv";
    // columns of places.tsv
    static final int NAME = 0, COUNTRY = 1, ZIP = 2, ID = 3, DESCRIPTION = 4, ICON = 5, TEMP = 6,
            HUMIDITY = 7, PRESSURE = 8;

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    /** Starts the service on the given loopback port, 0 for a free one. */
    public WeatherService(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                places.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    /** The base address to give the app as its "api" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] place = query.containsKey("zip") ? find(query.get("zip"), ZIP) : find(query.get("q"), NAME);
        String body;
        int status = 200;
        if (place == null) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else {
            body = "{\"weather\":[{\"id\":" + place[ID] + ",\"description\":\"" + place[DESCRIPTION]
                    + "\",\"icon\":\"" + place[ICON] + "\"}],\"main\":{\"temp\":" + place[TEMP]
                    + ",\"humidity\":" + place[HUMIDITY] + ",\"pressure\":" + place[PRESSURE]
                    + "},\"name\":\"" + place[NAME] + "\",\"cod\":200}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The place whose column matches NAME[,CC] without regard to case; the country is optional. */
    private String[] find(String wanted, int column) {
        if (wanted == null) {
            return null;
        }
        String[] parts = wanted.split(",", 2);
        for (String[] place : places) {
            if (place[column].equalsIgnoreCase(parts[0].trim()) && (parts.length == 1
                    || Arrays.asList(place[COUNTRY].split("/")).contains(parts[1].trim().toUpperCase()))) {
                return place;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        WeatherService service = new WeatherService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("weather service stand-in at " + service.url() + " (Ctrl-C stops it)");
    }
}

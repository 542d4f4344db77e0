// Stand-in for the weather service that alarm/Weather.java asks over HTTP (the service is gone and
// this machine has no internet). A small HTTP server that answers the current-observation request
// as the service did: it reads query=LAT,LON, picks the nearest station of the table below and
// returns its observation as current_observation XML. Point the JVM's http.proxyHost and
// http.proxyPort at it: the app's URL stays as written, and proxied requests (absolute request
// URIs) are routed by their path. A request it can't read gets an HTTP error.
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WeatherService {

    public static final String PATH = "/auto/wui/geo/WXCurrentObXML/index.xml";

    // city, state, state name, country, latitude, longitude, temp C, humidity %, pressure mb,
    // wind mph, wind degrees, weather, icon
    private static final Object[][] STATIONS = {
        {"Salamanca", "SA", "Castilla y Leon", "ES", 40.9595, -5.4981, 8, 71, 1021, 6, 250, "Partly Cloudy", "partlycloudy"},
        {"Madrid", "M", "Madrid", "ES", 40.4722, -3.5608, 11, 58, 1019, 9, 40, "Clear", "clear"},
        {"London", "LND", "England", "GB", 51.4775, -0.4614, 7, 87, 1008, 14, 230, "Rain", "rain"},
        {"New York", "NY", "New York", "US", 40.7789, -73.9692, -2, 49, 1026, 11, 320, "Mostly Sunny", "mostlysunny"},
        {"Sydney", "NSW", "New South Wales", "AU", -33.9461, 151.1772, 24, 64, 1013, 13, 110, "Sunny", "sunny"},
        {"Tokyo", "13", "Tokyo", "JP", 35.5523, 139.7798, 9, 52, 1017, 7, 350, "Cloudy", "cloudy"}
    };

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private final HttpServer server;

    private WeatherService(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static WeatherService start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, WeatherService::handle);
        server.start();
        return new WeatherService(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        double[] point = parseQuery(exchange.getRequestURI().getRawQuery());
        if (point == null) {
            status = 400;
            body = "bad query";
        } else {
            body = observation(point[0], point[1], System.currentTimeMillis() / 1000);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads query=LAT,LON; null when missing or out of range. */
    static double[] parseQuery(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        for (String param : rawQuery.split("&")) {
            if (!param.startsWith("query=")) {
                continue;
            }
            String[] parts = param.substring(6).split(",");
            if (parts.length != 2) {
                return null;
            }
            try {
                double lat = Double.parseDouble(parts[0]);
                double lon = Double.parseDouble(parts[1]);
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                    return null;
                }
                return new double[] {lat, lon};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Object[] nearestStation(double lat, double lon) {
        Object[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (Object[] station : STATIONS) {
            double km = distanceKm(lat, lon, (Double) station[4], (Double) station[5]);
            if (km < bestKm) {
                bestKm = km;
                best = station;
            }
        }
        return best;
    }

    /**
     * Readings come from the fixed row of the nearest of six stations, so any point on Earth gets
     * one of six unchanging observations, however far away that station is; only observation_epoch
     * follows the clock, whereas a live observation service reports what its station measured at
     * that time.
     */
    static String observation(double lat, double lon, long epochSeconds) {
        Object[] s = nearestStation(lat, lon);
        int tempC = (Integer) s[6];
        int windDegrees = (Integer) s[10];
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<current_observation>\n");
        xml.append("<display_location>").append(tag("city", s[0])).append(tag("state", s[1]))
            .append(tag("state_name", s[2])).append(tag("country_iso3166", s[3]))
            .append(tag("latitude", lat)).append(tag("longitude", lon)).append("</display_location>\n");
        xml.append("<observation_location>").append(tag("city", s[0])).append(tag("state", s[2]))
            .append(tag("country_iso3166", s[3])).append(tag("latitude", s[4])).append(tag("longitude", s[5]))
            .append("</observation_location>\n");
        xml.append(tag("observation_epoch", epochSeconds)).append(tag("weather", s[11]))
            .append(tag("temp_f", Math.round(tempC * 9 / 5.0 + 32))).append(tag("temp_c", tempC))
            .append(tag("relative_humidity", s[7] + "%")).append(tag("wind_dir", COMPASS[(int) Math.round(windDegrees / 22.5) % 16]))
            .append(tag("wind_degrees", windDegrees)).append(tag("wind_mph", s[9])).append(tag("pressure_mb", s[8]))
            .append(tag("icon", s[12])).append("\n</current_observation>\n");
        return xml.toString();
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}

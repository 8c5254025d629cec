// Stand-in for the MTA Bus Time servers (bustime.mta.info: its API, routes page and mobile page)
// and for the second stop provider (exuk.transportdata.fatattitude.com), which can't be reached
// here. One server answers both hosts; every answer is computed from data.txt and the request.
// Run alone: java stubs/bustime/BusTimeServer.java [port] [data file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class BusTimeServer {
    /**
     * The search radius is fixed here, and any radius or span the request passes is ignored,
     * unlike the OneBusAway stops-for-location call that Bus Time serves, which takes such
     * parameters.
     */
    static final double NEARBY_METRES = 400;

    static class Route { String id, name, color; List<Direction> directions = new ArrayList<>(); }
    static class Direction { Route route; String destination; List<Stop> stops = new ArrayList<>(); }
    static class Stop { String id, name, compass; double lat, lon; }
    /**
     * Buses stay where data.txt puts them for the life of the server, so every request about a bus
     * gets the same answer, whereas Bus Time reports live positions that change between calls.
     */
    static class Bus {
        String id, rate, status; Direction direction; int next; double share;
        double[] position() {
            Stop to = direction.stops.get(next), from = direction.stops.get(Math.max(next - 1, 0));
            return new double[] {from.lat + share * (to.lat - from.lat), from.lon + share * (to.lon - from.lon)};
        }
    }

    final Map<String, Route> routes = new LinkedHashMap<>();
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final List<Bus> buses = new ArrayList<>();

    BusTimeServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("route")) {
                Route r = new Route(); r.id = f[1]; r.name = f[2]; r.color = f[3]; routes.put(r.id, r);
            } else if (f[0].equals("direction")) {
                Direction d = new Direction(); d.route = routes.get(f[1]); d.destination = rest(f, 4);
                for (String id : f[3].split(",")) d.stops.add(stops.computeIfAbsent(id, k -> new Stop()));
                d.route.directions.add(Integer.parseInt(f[2]), d);
            } else if (f[0].equals("stop")) {
                Stop s = stops.computeIfAbsent(f[1], k -> new Stop());
                s.id = f[1]; s.lat = Double.parseDouble(f[2]); s.lon = Double.parseDouble(f[3]); s.compass = f[4]; s.name = rest(f, 5);
            } else if (f[0].equals("bus")) {
                Bus b = new Bus(); b.id = f[1]; b.direction = routes.get(f[2]).directions.get(Integer.parseInt(f[3]));
                b.next = b.direction.stops.indexOf(stops.get(f[4])); b.share = Double.parseDouble(f[5]);
                b.rate = f[6]; b.status = f.length > 7 ? f[7] : null; buses.add(b);
            }
        }
    }

    static String rest(String[] f, int from) {
        return String.join(" ", Arrays.copyOfRange(f, from, f.length));
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    List<Route> routesOf(Stop stop) {
        List<Route> result = new ArrayList<>();
        for (Route r : routes.values())
            for (Direction d : r.directions)
                if (d.stops.contains(stop) && !result.contains(r)) result.add(r);
        return result;
    }

    Map<String, Object> stopJson(Stop s) {
        List<Object> rs = new ArrayList<>();
        for (Route r : routesOf(s)) rs.add(map("id", "MTA NYCT_" + r.id, "shortName", r.name, "color", r.color));
        return map("code", s.id, "id", "MTA_" + s.id, "name", s.name, "lat", s.lat, "lon", s.lon, "direction", s.compass, "routes", rs);
    }

    /** Metres along the bus's direction from where it is to the stop at index, or -1 once passed. */
    double distanceTo(Bus b, int index) {
        if (index < b.next) return -1;
        double[] p = b.position();
        Stop next = b.direction.stops.get(b.next);
        double d = metres(p[0], p[1], next.lat, next.lon);
        for (int i = b.next; i < index; i++) {
            Stop s1 = b.direction.stops.get(i), s2 = b.direction.stops.get(i + 1);
            d += metres(s1.lat, s1.lon, s2.lat, s2.lon);
        }
        return d;
    }

    Map<String, Object> call(Bus b, int index) {
        double d = distanceTo(b, index);
        int away = index - b.next;
        double miles = d / 1609.344;
        String presentable = away == 0 ? "approaching" : miles >= 0.5 ? String.format(Locale.US, "%.1f miles away", miles)
                : away + (away == 1 ? " stop away" : " stops away");
        Stop s = b.direction.stops.get(index);
        return map("StopPointRef", "MTA_" + s.id, "StopPointName", s.name, "Extensions", map("Distances",
                map("DistanceFromCall", Math.round(d * 10) / 10.0, "StopsFromCall", away, "PresentableDistance", presentable)));
    }

    Map<String, Object> journey(Bus b, int monitored, boolean onward) {
        double[] p = b.position();
        Stop to = b.direction.stops.get(b.next), from = b.direction.stops.get(Math.max(b.next - 1, 0));
        if (to == from) to = b.direction.stops.get(Math.min(1, b.direction.stops.size() - 1));
        double bearing = Math.toDegrees(Math.atan2(to.lat - from.lat, (to.lon - from.lon) * Math.cos(Math.toRadians(from.lat))));
        Map<String, Object> j = map("LineRef", "MTA NYCT_" + b.direction.route.id, "PublishedLineName", b.direction.route.name,
                "DestinationName", b.direction.destination, "VehicleRef", "MTA NYCT_" + b.id, "ProgressRate", b.rate,
                "VehicleLocation", map("Latitude", p[0], "Longitude", p[1]), "Bearing", Math.round((bearing + 360) % 360 * 10) / 10.0,
                "MonitoredCall", call(b, monitored));
        if (b.status != null) j.put("ProgressStatus", b.status);
        if (onward) {
            List<Object> calls = new ArrayList<>();
            for (int i = b.next; i < b.direction.stops.size(); i++) calls.add(call(b, i));
            j.put("OnwardCalls", map("OnwardCall", calls));
        }
        return j;
    }

    /** One visit per bus still to reach the stop, nearest first; a LineRef keeps only that route. */
    Map<String, Object> stopMonitoring(String stopId, String lineRef, boolean onward) {
        List<Bus> coming = new ArrayList<>();
        Stop stop = stops.get(stopId);
        for (Bus b : buses)
            if (b.direction.stops.indexOf(stop) >= b.next && (lineRef == null || lineRef.replace("MTA NYCT_", "").equals(b.direction.route.id)))
                coming.add(b);
        coming.sort(Comparator.comparingDouble(b -> distanceTo(b, b.direction.stops.indexOf(stop))));
        List<Object> visits = new ArrayList<>();
        for (Bus b : coming) visits.add(map("MonitoredVehicleJourney", journey(b, b.direction.stops.indexOf(stop), onward)));
        return map("Siri", map("ServiceDelivery", map("StopMonitoringDelivery", List.of(map("MonitoredStopVisit", visits)))));
    }

    /**
     * No API key is read or checked on any path, unlike the Bus Time API, which refuses requests
     * without a valid key.
     */
    String answer(String path, Map<String, String> q) {
        if (path.equals("/routes/")) {
            StringBuilder html = new StringBuilder("<html><body><ul class=\"routeList\">\n");
            for (Route r : routes.values())
                html.append("<li><a style=\"color:#").append(r.color).append(";\" href=\"#").append(r.name).append("\">")
                        .append(r.name).append("</a></li>\n");
            return html.append("</ul></body></html>\n").toString();
        }
        if (path.equals("/api/where/stops-for-location.json")) {
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            List<Stop> near = new ArrayList<>();
            for (Stop s : stops.values()) if (metres(lat, lon, s.lat, s.lon) <= NEARBY_METRES) near.add(s);
            near.sort(Comparator.comparingDouble(s -> metres(lat, lon, s.lat, s.lon)));
            List<Object> list = new ArrayList<>();
            for (Stop s : near) list.add(stopJson(s));
            return json(map("data", map("stops", list)));
        }
        if (path.startsWith("/api/where/stops-for-route/")) {
            Route r = routes.get(path.substring(path.indexOf('_') + 1, path.length() - ".json".length()));
            List<Object> list = new ArrayList<>(), groups = new ArrayList<>();
            if (r != null) {
                List<Stop> seen = new ArrayList<>();
                for (Direction d : r.directions) {
                    List<Object> ids = new ArrayList<>();
                    for (Stop s : d.stops) {
                        ids.add("MTA_" + s.id);
                        if (!seen.contains(s)) { seen.add(s); list.add(stopJson(s)); }
                    }
                    groups.add(map("name", map("name", d.destination), "stopIds", ids));
                }
                groups = List.of(map("stopGroups", groups));
            }
            return json(map("data", map("stops", list, "stopGroupings", groups)));
        }
        if (path.startsWith("/api/where/stop/MTA_")) {
            Stop s = stops.get(path.substring("/api/where/stop/MTA_".length(), path.length() - ".json".length()));
            return json(map("data", s == null ? null : stopJson(s)));
        }
        if (path.equals("/api/stop-for-id")) {
            return json(map("siri", stopMonitoring(q.getOrDefault("stopId", "").replace("MTA_", ""), null, false)));
        }
        // Apart from LineRef and the detail level, parameters such as MaximumStopVisits are
        // ignored, and the reply has no ResponseTimestamp or RecordedAtTime, which Bus Time's SIRI
        // replies carry.
        if (path.equals("/api/siri/stop-monitoring.json")) {
            return json(stopMonitoring(q.get("MonitoringRef"), q.get("LineRef"), "calls".equals(q.get("StopMonitoringDetailLevel"))));
        }
        // With no LineRef this matches no bus and returns an empty VehicleActivity list, whereas
        // Bus Time's vehicle monitoring then reports vehicles on every line.
        if (path.equals("/api/siri/vehicle-monitoring.json")) {
            List<Object> list = new ArrayList<>();
            for (Bus b : buses)
                if (b.direction.route.id.equals(q.getOrDefault("LineRef", "").replace("MTA NYCT_", "")))
                    list.add(map("MonitoredVehicleJourney", journey(b, b.next, false)));
            return json(map("Siri", map("ServiceDelivery", map("VehicleMonitoringDelivery", List.of(map("VehicleActivity", list))))));
        }
        if (path.equals("/m/")) {
            Route r = find(q.getOrDefault("q", ""));
            StringBuilder html = new StringBuilder("<html><body>\n");
            if (r != null) for (Direction d : r.directions) {
                html.append("<p class=\"directionTitle\"><strong>").append(d.destination.replace(" ", "&nbsp;")).append("</strong></p>\n<ul>\n");
                for (int i = 0; i < d.stops.size(); i++) {
                    Stop s = d.stops.get(i);
                    html.append("<li class=\"").append(i == 0 ? "start" : "stop").append("\"><a href=\"?q=").append(s.id)
                            .append("\" title=\"").append(s.name).append("\">").append(s.name.replace("&", "&amp;")).append("</a>");
                    Bus nearest = null;
                    for (Bus b : buses)
                        if (b.direction == d && b.next == i && (nearest == null || distanceTo(b, i) < distanceTo(nearest, i))) nearest = b;
                    if (nearest != null)
                        html.append(" <span class=\"arrivalsOnRoute\"><strong>").append(((Map<?, ?>) ((Map<?, ?>) call(nearest, i)
                                .get("Extensions")).get("Distances")).get("PresentableDistance")).append("</strong></span>");
                    html.append("</li>\n");
                }
                html.append("</ul>\n");
            }
            return html.append("</body></html>\n").toString();
        }
        if (path.equals("/service/getservice")) {
            Route r = routes.get(q.getOrDefault("serviceid", ""));
            if (r == null) return json(map("data", map("legs", List.of())));
            List<Object> legs = new ArrayList<>();
            for (Direction d : r.directions) {
                List<Object> points = new ArrayList<>();
                for (Stop s : d.stops) {
                    List<Object> services = new ArrayList<>();
                    for (Route sr : routesOf(s)) services.add(map("lineName", sr.name));
                    points.add(map("atcoCode", s.id, "name", s.name, "lng", s.lon, "lat", s.lat, "services", services));
                }
                legs.add(map("destination", d.destination, "stoppoints", points));
            }
            return json(map("data", map("lineName", r.name, "legs", legs)));
        }
        return null;
    }

    Route find(String nameOrId) {
        for (Route r : routes.values())
            if (r.name.equalsIgnoreCase(nameOrId.trim()) || r.id.equalsIgnoreCase(nameOrId.trim())) return r;
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(":").append(json(e.getValue()));
            return sb.append("}").toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(v));
            return sb.append("]").toString();
        }
        return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        String body;
        try {
            body = answer(ex.getRequestURI().getPath(), q);
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        BusTimeServer data = new BusTimeServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/", data::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port, args.length > 1 ? args[1] : "stubs/bustime/data.txt");
        System.out.println("Bus Time stand-in on port " + port);
    }
}

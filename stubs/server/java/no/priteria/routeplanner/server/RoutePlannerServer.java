/*
 * Stand-in for the operator's route-planning server, which is not ours and cannot be had. It serves
 * a small invented network (data/network.json beside this source, or the file named by the system
 * property "server.data") over HTTP on localhost, computing every answer from that data and the
 * request. Run standalone with `RoutePlannerServer [port]` (default 8089), or in-process through
 * start(port).
 *
 * All requests are GET with URL-encoded query parameters unless noted. DATE is
 * "yyyy-MM-dd'T'HH:mm:ss" in local time (answers too; absent date = none). Lists in parameters are
 * comma-separated; an absent list means all. Errors: HTTP 400/404 with {"error":"message"}.
 * Icons are icon names, fetched as /icons/NAME.png. Answers (field names as in the app's model):
 *
 * GET /stops?name=TEXT       -> [Station] stops whose name contains TEXT (ignoring case)
 * GET /stops?id=ID           -> [Station] the stop with that id, or []
 *     Station = {id, name, latitude, longitude, lines:[line name]}
 * GET /stops/nearest?lat=&lon=&count=N (default 10) -> [Station] nearest first, + distance (metres);
 *     only stops within walkingRadius metres (network.json) of the point, so [] far from them all
 * GET /stops/region?north=&south=&east=&west=       -> [Station] stops inside the box
 * GET /groups?name=TEXT      -> [StationGroup] stops grouped by name, for names containing TEXT
 * GET /groups/nearest?lat=&lon=&count=N (default 10) -> [StationGroup] nearest first, of the stops
 *     within walkingRadius as above
 *     StationGroup = {id (= name), name, latitude, longitude (centre), distance (metres to the
 *     nearest of its stops; 0 unless asked from a point), stations:[Station]}
 * GET /departures?stop=ID_OR_GROUP_NAME&from=DATE (default now)&lines=L1,L2
 *     -> {lastUpdated, departures:[Departure]}: the next 20 departures (expected time >= from, into
 *     the next day) in expected-time order from the stop or every stop of the group, of the given
 *     lines only.
 *     Departure = {route (line), destination, stopId, tripId, iconUrl, cancelled, monitored,
 *     departureDate, realTimeDepartureDate, booking:{note}, fromDeviations (stop), deviations,
 *     notes (line)}
 * GET /lines                 -> [{line, trafficType (key), destinations:[String]}]
 * GET /defaults              -> {trafficTypes:{KEY:{name (= KEY), displayName, iconName,
 *     selectedByDefault}}, baseLatitude, baseLongitude, baseZoom, minDate (today 00:00), maxDate}
 * GET /trips?from=NAME&to=NAME&time=DATE (default now)&arrival=true|false&types=K1,K2&transfer=MIN
 *     &lines=L1,L2 -> {datetime, from, to, trips:[Trip]}: up to 5 trips between the stop groups,
 *     the first departing at or after time, or (arrival=true) the last arriving at or before it.
 *     Direct trips and trips with one change at a stop group both lines serve (at least minTransfer
 *     minutes plus MIN extra, plus walking between platforms); only the given traffic types and
 *     lines. Next page: ask again with time = last trip's departure + 1 minute.
 *     Trip = {departureStopName, arrivalStopName, departureDate, arrivalDate, durationInMinutes,
 *     travelNotes ("a|b"), tripFare, tripPointList:[TripPoint]}
 *     TripPoint = {pointType (1 walk, 2 ride), transportationType (traffic type key or "Gange"),
 *     lineNo, direction, tripId, inverseIconUrl, monitored, canceled, id, pointName, latitude,
 *     longitude, destinationId, pointDestinationName, destinationLatitude, destinationLongitude,
 *     departureDate, arrivalDate, realtimeDepartureDate, realtimeArrivalDate, waitingTime (minutes),
 *     booking, fromDeviations, toDeviations, deviations, notes}
 *     tripFare = {fare (adult single ticket), fareNotes, tripFareCategories:[{categoryName,
 *     products:[{productName (VOKSEN|BARN|HONNØR), productFare, productDescription}]}]}, priced as
 *     base + perZone x (zones travelled - 1)
 * POST /trips/update, body a Trip -> the same Trip with the real-time fields of its rides renewed
 * GET /route?trip=TRIPID&stops=ID1,ID2 -> RouteDetailResult = {vehicleJourneyRef, routename,
 *     destination, transportIcon, inverseTransportIcon, fareProductCategory (traffic type name),
 *     geometryId, departure, arrival (at the first/last selected stop), booking, notes:[{text,
 *     type ("situation"|"note")}], selectedStops, routeDetailPoints:[{stationId, stationName,
 *     latitude, longitude, date, realtimeDate, departureDate (absent at the last stop),
 *     arrivalDate (absent at the first), cancelled, routePointNotes:[Note] (stop deviations)}]}
 *     Trip ids are LINE-DIRECTION-yyyyMMddHHmm (start of the journey at its first stop).
 * GET /geometry?ids=G1,G2    -> {geometries:{G1:[[lat,lon],...]}}; a geometry id is LINE-DIRECTION
 * GET /icons/NAME.png        -> image/png
 * GET /messages              -> ["text", ...] current global messages
 * GET /info.html             -> text/html: the info page (the town and its lines), the app's info_page_url
 * POST /hub/negotiate        -> {connectionId, availableTransports:[{transport:"WebSockets",
 *     transferFormats:["Text"]}]}
 * GET /hub?id=CONNECTIONID (WebSocket) -> answers the handshake {"protocol":"json","version":1}+0x1E
 *     with {}+0x1E, then every 5 s: {"type":1,"target":"updateJourneyProgress","arguments":[
 *     {vehicleJourneyRef, line, latitude, longitude}, ...]}+0x1E for every vehicle running now,
 *     placed between its stops by the (expected) timetable.
 */
package no.priteria.routeplanner.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.priteria.routeplanner.server.Network.Journey;
import no.priteria.routeplanner.server.Network.Stop;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The route-planning server replacement: an okhttp MockWebServer whose dispatcher answers the
 * requests documented above from the network data.
 */
public class RoutePlannerServer
{
    private static final String RS = "\u001E";

    private final MockWebServer server = new MockWebServer();
    private final Network network;
    private final Planner planner;
    private final ScheduledExecutorService hub = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "hub");
        thread.setDaemon(true);
        return thread;
    });

    private RoutePlannerServer() throws IOException
    {
        network = Network.load();
        planner = new Planner(network);
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                try {
                    return answer(request);
                } catch (RuntimeException e) {
                    return error(400, "Ugyldig forespørsel: " + e.getMessage());
                } catch (IOException e) {
                    return error(500, e.toString());
                }
            }
        });
    }

    public static RoutePlannerServer start(int port) throws IOException
    {
        RoutePlannerServer s = new RoutePlannerServer();
        s.server.start(InetAddress.getByName("localhost"), port);
        return s;
    }

    public String url()
    {
        return server.url("/").toString();
    }

    public void shutdown() throws IOException
    {
        hub.shutdownNow();
        server.shutdown();
    }

    public static void main(String[] args) throws Exception
    {
        RoutePlannerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Route planner server at " + s.url());
        Thread.currentThread().join();
    }

    private MockResponse answer(RecordedRequest request) throws IOException
    {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        switch (path) {
            case "/stops":
                if (url.queryParameter("id") != null) {
                    Stop stop = network.stopById.get(url.queryParameter("id"));
                    return json(stations(stop == null ? Collections.emptyList() : Collections.singletonList(stop), null));
                }
                return json(stations(network.stopsByName(url.queryParameter("name")), null));
            case "/stops/nearest":
                return json(stations(first(nearest(url), url), url));
            case "/stops/region":
                List<Stop> inside = new ArrayList<>();
                for (Stop stop : network.stops) {
                    if (stop.lat <= number(url, "north") && stop.lat >= number(url, "south")
                        && stop.lon <= number(url, "east") && stop.lon >= number(url, "west")) {
                        inside.add(stop);
                    }
                }
                return json(stations(inside, null));
            case "/groups":
                return json(groups(Network.names(network.stopsByName(url.queryParameter("name"))), null));
            case "/groups/nearest":
                return json(groups(first(new ArrayList<>(Network.names(nearest(url))), url), url));
            case "/departures":
                return departures(url);
            case "/lines":
                return json(lines());
            case "/defaults":
                return json(defaults());
            case "/trips":
                return trips(url);
            case "/trips/update":
                return json(planner.update(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject()));
            case "/route":
                Journey journey = network.journey(url.queryParameter("trip"));
                return journey == null ? error(404, "Ukjent tur") : json(planner.route(journey, list(url, "stops")));
            case "/geometry":
                return json(geometry(list(url, "ids")));
            case "/messages":
                return json(new Gson().toJsonTree(network.messages));
            case "/hub/negotiate":
                JsonObject negotiate = JsonParser.parseString("{\"availableTransports\":[{\"transport\":\"WebSockets\","
                    + "\"transferFormats\":[\"Text\"]}]}").getAsJsonObject();
                negotiate.addProperty("connectionId", UUID.randomUUID().toString());
                return json(negotiate);
            case "/hub":
                return new MockResponse().withWebSocketUpgrade(new HubListener());
            case "/info.html":
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(info());
            default:
                Path icon = network.iconDir().resolve(path.substring(path.lastIndexOf('/') + 1));
                if (path.startsWith("/icons/") && path.endsWith(".png") && Files.isRegularFile(icon)) {
                    return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(Files.readAllBytes(icon)));
                }
                return error(404, "Ukjent adresse: " + path);
        }
    }

    private static MockResponse json(Object body)
    {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString());
    }

    private static MockResponse error(int code, String message)
    {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return json(error).setResponseCode(code);
    }

    private static double number(HttpUrl url, String name)
    {
        return Double.parseDouble(url.queryParameter(name));
    }

    private static List<String> list(HttpUrl url, String name)
    {
        String value = url.queryParameter(name);
        return value == null || value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    private static LocalDateTime time(HttpUrl url, String name)
    {
        String value = url.queryParameter(name);
        return value == null ? LocalDateTime.now().withNano(0) : LocalDateTime.parse(value, Planner.DATE);
    }

    private static double distance(Stop stop, HttpUrl url)
    {
        return Network.distance(number(url, "lat"), number(url, "lon"), stop.lat, stop.lon);
    }

    /** The stops within walking radius of lat/lon, nearest first. */
    private List<Stop> nearest(HttpUrl url)
    {
        List<Stop> sorted = new ArrayList<>(network.stops);
        sorted.removeIf(stop -> distance(stop, url) > network.walkingRadius);
        sorted.sort(Comparator.comparingDouble(stop -> distance(stop, url)));
        return sorted;
    }

    /** The first "count" (default 10) elements. */
    private static <T> List<T> first(List<T> list, HttpUrl url)
    {
        String count = url.queryParameter("count");
        return list.subList(0, Math.min(count == null ? 10 : Integer.parseInt(count), list.size()));
    }

    /** Stations as JSON; with a point, each gets its distance from it. */
    private static JsonArray stations(List<Stop> stops, HttpUrl point)
    {
        JsonArray array = new JsonArray();
        for (Stop stop : stops) {
            JsonObject station = new JsonObject();
            station.addProperty("id", stop.id);
            station.addProperty("name", stop.name);
            station.addProperty("latitude", stop.lat);
            station.addProperty("longitude", stop.lon);
            station.add("lines", Planner.strings(stop.lines));
            if (point != null) {
                station.addProperty("distance", Math.round(distance(stop, point)));
            }
            array.add(station);
        }
        return array;
    }

    /** The stop groups of the given names, with every stop of each; with a point, nearest first. */
    private JsonArray groups(Collection<String> names, HttpUrl point)
    {
        JsonArray array = new JsonArray();
        for (String name : names) {
            List<Stop> stops = network.group(name);
            JsonObject group = new JsonObject();
            double lat = 0, lon = 0, distance = Double.MAX_VALUE;
            for (Stop stop : stops) {
                lat += stop.lat / stops.size();
                lon += stop.lon / stops.size();
                distance = point == null ? 0 : Math.min(distance, distance(stop, point));
            }
            group.addProperty("id", name);
            group.addProperty("name", name);
            group.addProperty("latitude", lat);
            group.addProperty("longitude", lon);
            group.addProperty("distance", Math.round(distance));
            group.add("stations", stations(stops, null));
            array.add(group);
        }
        return array;
    }

    private MockResponse departures(HttpUrl url)
    {
        String stop = url.queryParameter("stop");
        List<Stop> stops = network.stopById.containsKey(stop)
            ? Collections.singletonList(network.stopById.get(stop)) : network.group(stop);
        if (stops.isEmpty()) {
            return error(404, "Ukjent holdeplass: " + stop);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Stop s : stops) {
            ids.add(s.id);
        }
        return json(planner.departures(ids, time(url, "from"), list(url, "lines")));
    }

    private JsonArray lines()
    {
        JsonArray array = new JsonArray();
        for (Network.Line line : network.lines) {
            JsonObject l = new JsonObject();
            l.addProperty("line", line.line);
            l.addProperty("trafficType", line.trafficType);
            l.add("destinations", Planner.strings(destinations(line)));
            array.add(l);
        }
        return array;
    }

    private static List<String> destinations(Network.Line line)
    {
        List<String> destinations = new ArrayList<>();
        for (Network.Route route : line.routes) {
            destinations.add(route.destination);
        }
        return destinations;
    }

    private JsonObject defaults()
    {
        JsonObject types = new JsonObject();
        for (Network.TrafficType type : network.trafficTypes) {
            JsonObject t = new JsonObject();
            t.addProperty("name", type.key);
            t.addProperty("displayName", type.name);
            t.addProperty("iconName", type.icon);
            t.addProperty("selectedByDefault", type.selectedByDefault);
            types.add(type.key, t);
        }
        JsonObject defaults = new JsonObject();
        defaults.add("trafficTypes", types);
        defaults.addProperty("baseLatitude", network.baseLat);
        defaults.addProperty("baseLongitude", network.baseLon);
        defaults.addProperty("baseZoom", network.baseZoom);
        defaults.addProperty("minDate", Planner.date(LocalDate.now().atStartOfDay()));
        defaults.addProperty("maxDate", Planner.date(LocalDate.now().plusDays(network.searchDays).atTime(23, 59)));
        return defaults;
    }

    private MockResponse trips(HttpUrl url)
    {
        String from = url.queryParameter("from");
        String to = url.queryParameter("to");
        for (String name : new String[] {from, to}) {
            if (network.group(name).isEmpty()) {
                return error(404, "Ukjent holdeplass: " + name);
            }
        }
        LocalDateTime time = time(url, "time");
        String transfer = url.queryParameter("transfer");
        JsonObject result = new JsonObject();
        result.addProperty("datetime", Planner.date(time));
        result.addProperty("from", network.group(from).get(0).name);
        result.addProperty("to", network.group(to).get(0).name);
        result.add("trips", planner.trips(from, to, time, "true".equals(url.queryParameter("arrival")),
            list(url, "types"), list(url, "lines"), transfer == null ? 0 : Integer.parseInt(transfer)));
        return json(result);
    }

    /** The info page: the town's lines with their destinations and hours. */
    private String info()
    {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
            .append(network.town).append("</title></head><body><h1>Kollektivtrafikk i ").append(network.town)
            .append("</h1><ul>");
        for (Network.Line line : network.lines) {
            page.append("<li>").append(network.trafficType(line.trafficType).name).append(' ').append(line.line)
                .append(": ").append(String.join(" – ", destinations(line))).append(", ").append(line.first).append('–')
                .append(line.last).append(", hvert ").append(line.headway).append(". minutt</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    /** Road geometry of routes (LINE-DIRECTION): the stops' coordinates in order. */
    private JsonObject geometry(List<String> ids)
    {
        JsonObject geometries = new JsonObject();
        for (Network.Line line : network.lines) {
            for (Network.Route route : line.routes) {
                if (ids.contains(line.line + "-" + route.dir)) {
                    JsonArray points = new JsonArray();
                    for (Network.StopTime stopTime : route.stops) {
                        Stop stop = network.stopById.get(stopTime.id);
                        JsonArray point = new JsonArray();
                        point.add(stop.lat);
                        point.add(stop.lon);
                        points.add(point);
                    }
                    geometries.add(line.line + "-" + route.dir, points);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("geometries", geometries);
        return result;
    }

    /** Positions of the vehicles running now, interpolated between stops by expected time. */
    String busPositions()
    {
        LocalDateTime now = LocalDateTime.now();
        JsonArray buses = new JsonArray();
        for (Journey journey : network.journeys(now.toLocalDate(), now.toLocalDate())) {
            for (int i = 0; i < journey.route.stops.size() - 1 && !journey.cancelled(); i++) {
                LocalDateTime a = journey.expected(i);
                LocalDateTime b = journey.expected(i + 1);
                if (!now.isBefore(a) && now.isBefore(b)) {
                    double f = (double) java.time.Duration.between(a, now).getSeconds()
                        / java.time.Duration.between(a, b).getSeconds();
                    Stop from = network.stopById.get(journey.stopId(i));
                    Stop to = network.stopById.get(journey.stopId(i + 1));
                    JsonObject bus = new JsonObject();
                    bus.addProperty("vehicleJourneyRef", journey.id());
                    bus.addProperty("line", journey.line().line);
                    bus.addProperty("latitude", from.lat + f * (to.lat - from.lat));
                    bus.addProperty("longitude", from.lon + f * (to.lon - from.lon));
                    buses.add(bus);
                }
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", 1);
        message.addProperty("target", "updateJourneyProgress");
        message.add("arguments", buses);
        return message + RS;
    }

    /** The bus-position hub: a SignalR-style JSON protocol over the WebSocket. */
    private class HubListener extends WebSocketListener
    {
        @Override
        public void onOpen(WebSocket webSocket, Response response)
        {
            hub.scheduleAtFixedRate(() -> {
                if (!webSocket.send(busPositions())) {
                    throw new IllegalStateException("closed");
                }
            }, 1, 5, TimeUnit.SECONDS);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text)
        {
            if (text.contains("\"protocol\"")) {
                webSocket.send("{}" + RS);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason)
        {
            webSocket.close(1000, null);
        }
    }
}

// Part of the stand-in for the operator's route-planning server (see RoutePlannerServer.java).
package no.priteria.routeplanner.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The small transport network of the server replacement, read from data/network.json, and the
 * vehicle journeys generated from it: each route of a line runs from its first to its last
 * departure every headway minutes, every day.
 */
public class Network
{
    static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    static class TrafficType
    {
        String key, name, icon;
        boolean selectedByDefault;
    }

    static class Stop
    {
        String id, name;
        double lat, lon;
        int zone;
        List<String> deviations = new ArrayList<>();
        transient List<String> lines = new ArrayList<>();
    }

    static class StopTime
    {
        String id;
        int min;
    }

    static class Route
    {
        String dir, destination;
        List<String> cancelled = new ArrayList<>();
        List<StopTime> stops;
        transient Line line;
    }

    static class Line
    {
        String line, trafficType, first, last, booking;
        int headway, delay;
        List<String> notes = new ArrayList<>();
        List<String> deviations = new ArrayList<>();
        List<Route> routes;
    }

    static class Fare
    {
        String category, description;
        Map<String, Integer> base, perZone;
    }

    /** One run of a route on a day; times are the start time plus the running minutes. */
    static class Journey
    {
        final Route route;
        final LocalDateTime start;

        Journey(Route route, LocalDateTime start)
        {
            this.route = route;
            this.start = start;
        }

        Line line()
        {
            return route.line;
        }

        String id()
        {
            return route.line.line + "-" + route.dir + "-" + ID_TIME.format(start);
        }

        LocalDateTime time(int index)
        {
            return start.plusMinutes(route.stops.get(index).min);
        }

        /** The time the app shows: the planned time plus the line's delay. */
        LocalDateTime expected(int index)
        {
            return time(index).plusMinutes(route.line.delay);
        }

        /** Expected time: the line's delay when it reports real time, else null. */
        LocalDateTime realTime(int index)
        {
            return route.line.delay > 0 ? expected(index) : null;
        }

        boolean cancelled()
        {
            return route.cancelled.contains(start.toLocalTime().toString());
        }

        String stopId(int index)
        {
            return route.stops.get(index).id;
        }

        int indexOf(String stopId)
        {
            for (int i = 0; i < route.stops.size(); i++) {
                if (stopId(i).equals(stopId)) {
                    return i;
                }
            }
            return -1;
        }
    }

    String town;
    double baseLat, baseLon, walkingRadius;
    int baseZoom, searchDays, minTransfer;
    List<String> messages, fareNotes;
    List<TrafficType> trafficTypes;
    List<Stop> stops;
    List<Line> lines;
    List<Fare> fares;
    transient Map<String, Stop> stopById = new LinkedHashMap<>();

    static Network load() throws IOException
    {
        Path path = Paths.get(System.getProperty("server.data", "stubs/server/data/network.json"));
        Network network;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            network = new Gson().fromJson(reader, Network.class);
        }
        network.stopById = new LinkedHashMap<>();
        for (Stop stop : network.stops) {
            network.stopById.put(stop.id, stop);
        }
        for (Line line : network.lines) {
            for (Route route : line.routes) {
                route.line = line;
                for (StopTime stopTime : route.stops) {
                    List<String> stopLines = network.stopById.get(stopTime.id).lines;
                    if (!stopLines.contains(line.line)) {
                        stopLines.add(line.line);
                    }
                }
            }
        }
        return network;
    }

    Path iconDir()
    {
        return Paths.get(System.getProperty("server.data", "stubs/server/data/network.json")).resolveSibling("icons");
    }

    TrafficType trafficType(String key)
    {
        for (TrafficType type : trafficTypes) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    Line line(String name)
    {
        for (Line line : lines) {
            if (line.line.equals(name)) {
                return line;
            }
        }
        return null;
    }

    /** Stops whose name contains the text, ignoring case. */
    List<Stop> stopsByName(String text)
    {
        List<Stop> result = new ArrayList<>();
        for (Stop stop : stops) {
            if (stop.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                result.add(stop);
            }
        }
        return result;
    }

    /** Stops with exactly this name (a stop group), ignoring case. */
    List<Stop> group(String name)
    {
        List<Stop> result = new ArrayList<>();
        for (Stop stop : stops) {
            if (stop.name.equalsIgnoreCase(name)) {
                result.add(stop);
            }
        }
        return result;
    }

    /** Names of the stops given, for filtering by group. */
    static Set<String> names(List<Stop> stops)
    {
        Set<String> names = new LinkedHashSet<>();
        for (Stop stop : stops) {
            names.add(stop.name);
        }
        return names;
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Every journey that starts on the given day. */
    List<Journey> journeys(LocalDate day)
    {
        List<Journey> result = new ArrayList<>();
        for (Line line : lines) {
            LocalTime last = LocalTime.parse(line.last);
            for (Route route : line.routes) {
                for (LocalTime t = LocalTime.parse(line.first); !t.isAfter(last); t = t.plusMinutes(line.headway)) {
                    result.add(new Journey(route, day.atTime(t)));
                    if (t.plusMinutes(line.headway).isBefore(t)) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Journeys starting from the day before the first day up to the last day. */
    List<Journey> journeys(LocalDate from, LocalDate to)
    {
        List<Journey> result = new ArrayList<>();
        for (LocalDate day = from.minusDays(1); !day.isAfter(to); day = day.plusDays(1)) {
            result.addAll(journeys(day));
        }
        return result;
    }

    /** The journey of a trip id LINE-DIR-yyyyMMddHHmm, or null. */
    Journey journey(String id)
    {
        int time = id == null ? -1 : id.lastIndexOf('-');
        int dir = time <= 0 ? -1 : id.lastIndexOf('-', time - 1);
        if (dir <= 0) {
            return null;
        }
        Line line = line(id.substring(0, dir));
        if (line == null) {
            return null;
        }
        try {
            LocalDateTime start = LocalDateTime.parse(id.substring(time + 1), ID_TIME);
            for (Route route : line.routes) {
                if (route.dir.equals(id.substring(dir + 1, time))) {
                    return new Journey(route, start);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}

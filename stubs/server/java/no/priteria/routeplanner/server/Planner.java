// Part of the stand-in for the operator's route-planning server (see RoutePlannerServer.java).
package no.priteria.routeplanner.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import no.priteria.routeplanner.server.Network.Journey;
import no.priteria.routeplanner.server.Network.Stop;

/**
 * Timetable logic of the server stand-in: departures, trips (direct and with one change),
 * real-time refresh and route details, computed from the network's timetable and given as JSON
 * objects named like the app's model classes.
 */
public class Planner
{
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final int DEPARTURE_PAGE = 20;
    static final int TRIP_PAGE = 5;
    static final double WALK_METRES_PER_MINUTE = 80;

    private final Network network;

    Planner(Network network)
    {
        this.network = network;
    }

    static String date(LocalDateTime time)
    {
        return time == null ? null : DATE.format(time);
    }

    static JsonArray strings(List<String> list)
    {
        JsonArray array = new JsonArray();
        for (String s : list) {
            array.add(s);
        }
        return array;
    }

    String icon(Journey journey)
    {
        return network.trafficType(journey.line().trafficType).icon;
    }

    JsonObject booking(Journey journey)
    {
        if (journey.line().booking == null) {
            return null;
        }
        JsonObject booking = new JsonObject();
        booking.addProperty("note", journey.line().booking);
        return booking;
    }

    boolean allowed(Journey journey, List<String> types, List<String> lines)
    {
        return (types.isEmpty() || types.contains(journey.line().trafficType))
            && (lines.isEmpty() || lines.contains(journey.line().line));
    }

    /** The next departures from the given stops at or after the time (expected time). */
    JsonObject departures(Set<String> stopIds, LocalDateTime from, List<String> lines)
    {
        List<Object[]> found = new ArrayList<>();
        for (Journey journey : network.journeys(from.toLocalDate(), from.toLocalDate().plusDays(1))) {
            if (!allowed(journey, Collections.emptyList(), lines)) {
                continue;
            }
            for (int i = 0; i < journey.route.stops.size() - 1; i++) {
                if (stopIds.contains(journey.stopId(i)) && !journey.expected(i).isBefore(from)) {
                    found.add(new Object[] {journey, i});
                }
            }
        }
        found.sort(Comparator.comparing(o -> ((Journey) o[0]).expected((Integer) o[1])));
        JsonArray departures = new JsonArray();
        for (Object[] o : found.subList(0, Math.min(DEPARTURE_PAGE, found.size()))) {
            Journey journey = (Journey) o[0];
            int i = (Integer) o[1];
            JsonObject d = new JsonObject();
            d.addProperty("route", journey.line().line);
            d.addProperty("destination", journey.route.destination);
            d.addProperty("stopId", journey.stopId(i));
            d.addProperty("tripId", journey.id());
            d.addProperty("iconUrl", icon(journey));
            d.addProperty("cancelled", journey.cancelled());
            d.addProperty("monitored", journey.realTime(i) != null);
            d.addProperty("departureDate", date(journey.time(i)));
            d.addProperty("realTimeDepartureDate", date(journey.realTime(i)));
            d.add("booking", booking(journey));
            d.add("fromDeviations", strings(network.stopById.get(journey.stopId(i)).deviations));
            d.add("deviations", strings(journey.line().deviations));
            d.add("notes", strings(journey.line().notes));
            departures.add(d);
        }
        JsonObject result = new JsonObject();
        result.addProperty("lastUpdated", date(LocalDateTime.now()));
        result.add("departures", departures);
        return result;
    }

    /** A ride from stop index "from" to stop index "to" of a journey. */
    static class Ride
    {
        final Journey journey;
        final int from, to;

        Ride(Journey journey, int from, int to)
        {
            this.journey = journey;
            this.from = from;
            this.to = to;
        }
    }

    /** One trip alternative: one ride, or two rides with a change. */
    static class Option
    {
        final List<Ride> rides = new ArrayList<>();

        LocalDateTime departure()
        {
            return rides.get(0).journey.time(rides.get(0).from);
        }

        LocalDateTime arrival()
        {
            Ride last = rides.get(rides.size() - 1);
            return last.journey.time(last.to);
        }
    }

    /**
     * Trips between two stop groups: the first trips departing at or after the time, or the last
     * trips arriving at or before it.
     */
    JsonArray trips(String fromName, String toName, LocalDateTime time, boolean arrival,
        List<String> types, List<String> lines, int extraTransfer)
    {
        Set<String> from = ids(network.group(fromName));
        Set<String> to = ids(network.group(toName));
        List<Journey> journeys = new ArrayList<>();
        List<Journey> towards = new ArrayList<>();
        for (Journey journey : network.journeys(time.toLocalDate().minusDays(arrival ? 1 : 0),
            time.toLocalDate().plusDays(arrival ? 0 : 1))) {
            if (allowed(journey, types, lines)) {
                journeys.add(journey);
                for (int k = 1; k < journey.route.stops.size(); k++) {
                    if (to.contains(journey.stopId(k))) {
                        towards.add(journey);
                        break;
                    }
                }
            }
        }
        List<Option> options = new ArrayList<>();
        for (Journey first : journeys) {
            for (int i = 0; i < first.route.stops.size(); i++) {
                if (!from.contains(first.stopId(i))) {
                    continue;
                }
                for (int a = i + 1; a < first.route.stops.size(); a++) {
                    Stop change = network.stopById.get(first.stopId(a));
                    if (to.contains(change.id)) {
                        options.add(option(new Ride(first, i, a), null));
                        break;
                    }
                    if (!from.contains(change.id)) {
                        Ride second = connection(towards, first, change, to, first.time(a), extraTransfer);
                        if (second != null) {
                            options.add(option(new Ride(first, i, a), second));
                        }
                    }
                }
            }
        }
        options.removeIf(o -> arrival ? o.arrival().isAfter(time) : o.departure().isBefore(time));
        // Drop alternatives that another leaves no earlier and arrives no later with no more changes.
        List<Option> kept = new ArrayList<>();
        for (int x = 0; x < options.size(); x++) {
            Option o = options.get(x);
            boolean dominated = false;
            for (int y = 0; y < options.size() && !dominated; y++) {
                Option p = options.get(y);
                boolean asGood = !p.departure().isBefore(o.departure()) && !p.arrival().isAfter(o.arrival())
                    && p.rides.size() <= o.rides.size();
                boolean same = p.departure().equals(o.departure()) && p.arrival().equals(o.arrival())
                    && p.rides.size() == o.rides.size();
                dominated = x != y && asGood && (!same || y < x);
            }
            if (!dominated) {
                kept.add(o);
            }
        }
        kept.sort(arrival ? Comparator.comparing(Option::arrival).reversed() : Comparator.comparing(Option::departure));
        kept = new ArrayList<>(kept.subList(0, Math.min(TRIP_PAGE, kept.size())));
        kept.sort(Comparator.comparing(Option::departure));
        JsonArray trips = new JsonArray();
        for (Option o : kept) {
            trips.add(trip(o));
        }
        return trips;
    }

    private static Set<String> ids(List<Stop> stops)
    {
        Set<String> ids = new LinkedHashSet<>();
        for (Stop stop : stops) {
            ids.add(stop.id);
        }
        return ids;
    }

    private static Option option(Ride first, Ride second)
    {
        Option option = new Option();
        option.rides.add(first);
        if (second != null) {
            option.rides.add(second);
        }
        return option;
    }

    /** The ride on another line from the change stop's group that reaches the destination first. */
    private Ride connection(List<Journey> journeys, Journey first, Stop change, Set<String> to,
        LocalDateTime arrived, int extraTransfer)
    {
        Ride best = null;
        for (Journey next : journeys) {
            for (int b = 0; b < next.route.stops.size() && next.line() != first.line(); b++) {
                Stop board = network.stopById.get(next.stopId(b));
                LocalDateTime ready = arrived.plusMinutes(network.minTransfer + extraTransfer + walk(change, board));
                if (!board.name.equals(change.name) || next.time(b).isBefore(ready)) {
                    continue;
                }
                for (int k = b + 1; k < next.route.stops.size(); k++) {
                    if (to.contains(next.stopId(k)) && (best == null || next.time(k).isBefore(best.journey.time(best.to)))) {
                        best = new Ride(next, b, k);
                    }
                }
            }
        }
        return best;
    }

    static int walk(Stop a, Stop b)
    {
        return a == b ? 0 : (int) Math.ceil(Network.distance(a.lat, a.lon, b.lat, b.lon) / WALK_METRES_PER_MINUTE);
    }

    JsonObject trip(Option option)
    {
        JsonArray points = new JsonArray();
        Set<String> notes = new LinkedHashSet<>();
        Set<Integer> zones = new TreeSet<>();
        LocalDateTime previous = null;
        Stop previousStop = null;
        for (Ride ride : option.rides) {
            Stop board = network.stopById.get(ride.journey.stopId(ride.from));
            if (previousStop != null && previousStop != board) {
                JsonObject walk = point(1, previousStop, board, previous, previous.plusMinutes(walk(previousStop, board)));
                walk.addProperty("transportationType", "Gange");
                walk.addProperty("inverseIconUrl", "gange");
                points.add(walk);
                previous = previous.plusMinutes(walk(previousStop, board));
            }
            JsonObject p = point(2, board, network.stopById.get(ride.journey.stopId(ride.to)), ride.journey.time(ride.from),
                ride.journey.time(ride.to));
            if (previous != null) {
                p.addProperty("waitingTime", Duration.between(previous, ride.journey.time(ride.from)).toMinutes());
            }
            ride(p, ride);
            points.add(p);
            notes.addAll(ride.journey.line().notes);
            for (int i = ride.from; i <= ride.to; i++) {
                zones.add(network.stopById.get(ride.journey.stopId(i)).zone);
            }
            previous = ride.journey.time(ride.to);
            previousStop = network.stopById.get(ride.journey.stopId(ride.to));
        }
        JsonObject trip = new JsonObject();
        trip.addProperty("departureStopName", network.stopById.get(option.rides.get(0).journey.stopId(option.rides.get(0).from)).name);
        trip.addProperty("arrivalStopName", previousStop.name);
        trip.addProperty("departureDate", date(option.departure()));
        trip.addProperty("arrivalDate", date(option.arrival()));
        trip.addProperty("durationInMinutes", Duration.between(option.departure(), option.arrival()).toMinutes());
        trip.addProperty("travelNotes", String.join("|", notes));
        trip.add("tripPointList", points);
        trip.add("tripFare", fare(zones.size()));
        return trip;
    }

    private JsonObject point(int type, Stop from, Stop to, LocalDateTime departure, LocalDateTime arrival)
    {
        JsonObject p = new JsonObject();
        p.addProperty("pointType", type);
        p.addProperty("id", from.id);
        p.addProperty("pointName", from.name);
        p.addProperty("latitude", from.lat);
        p.addProperty("longitude", from.lon);
        p.addProperty("destinationLatitude", to.lat);
        p.addProperty("destinationLongitude", to.lon);
        p.addProperty("destinationId", to.id);
        p.addProperty("pointDestinationName", to.name);
        p.addProperty("departureDate", date(departure));
        p.addProperty("arrivalDate", date(arrival));
        p.add("fromDeviations", strings(from.deviations));
        p.add("toDeviations", strings(to.deviations));
        return p;
    }

    /** Sets the line, real-time and note fields of a trip point from its journey. */
    private void ride(JsonObject p, Ride ride)
    {
        Journey journey = ride.journey;
        p.addProperty("transportationType", journey.line().trafficType);
        p.addProperty("lineNo", journey.line().line);
        p.addProperty("direction", journey.route.destination);
        p.addProperty("tripId", journey.id());
        p.addProperty("inverseIconUrl", icon(journey));
        p.addProperty("monitored", journey.realTime(ride.from) != null);
        p.addProperty("canceled", journey.cancelled());
        p.addProperty("realtimeDepartureDate", date(journey.realTime(ride.from)));
        p.addProperty("realtimeArrivalDate", date(journey.realTime(ride.to)));
        p.add("deviations", strings(journey.line().deviations));
        p.add("notes", strings(journey.line().notes));
        p.add("booking", booking(journey));
    }

    /** Fares by product (category) and passenger group: base price plus a price per extra zone. */
    JsonObject fare(int zones)
    {
        JsonArray categories = new JsonArray();
        for (Network.Fare fare : network.fares) {
            JsonArray products = new JsonArray();
            for (String group : fare.base.keySet()) {
                JsonObject product = new JsonObject();
                product.addProperty("productName", group);
                product.addProperty("productFare", String.valueOf(fare.base.get(group) + fare.perZone.get(group) * (zones - 1)));
                product.addProperty("productDescription", fare.description);
                products.add(product);
            }
            JsonObject category = new JsonObject();
            category.addProperty("categoryName", fare.category);
            category.add("products", products);
            categories.add(category);
        }
        JsonObject tripFare = new JsonObject();
        tripFare.addProperty("fare", categories.get(0).getAsJsonObject().getAsJsonArray("products").get(0)
            .getAsJsonObject().get("productFare").getAsString());
        tripFare.add("tripFareCategories", categories);
        tripFare.add("fareNotes", strings(network.fareNotes));
        return tripFare;
    }

    /** The trip with the real-time fields of its rides computed afresh. */
    JsonObject update(JsonObject trip)
    {
        for (JsonElement element : trip.getAsJsonArray("tripPointList")) {
            JsonObject p = element.getAsJsonObject();
            Journey journey = p.has("tripId") ? network.journey(p.get("tripId").getAsString()) : null;
            if (journey != null) {
                ride(p, new Ride(journey, journey.indexOf(p.get("id").getAsString()),
                    journey.indexOf(p.get("destinationId").getAsString())));
            }
        }
        return trip;
    }

    /** Every stop of a vehicle journey with its times; the selected stops are the rider's. */
    JsonObject route(Journey journey, List<String> selected)
    {
        JsonArray points = new JsonArray();
        int first = -1, last = -1;
        for (int i = 0; i < journey.route.stops.size(); i++) {
            Stop stop = network.stopById.get(journey.stopId(i));
            if (selected.contains(stop.id)) {
                first = first < 0 ? i : first;
                last = i;
            }
            JsonObject p = new JsonObject();
            p.addProperty("stationId", stop.id);
            p.addProperty("stationName", stop.name);
            p.addProperty("latitude", stop.lat);
            p.addProperty("longitude", stop.lon);
            p.addProperty("date", date(journey.time(i)));
            p.addProperty("realtimeDate", date(journey.realTime(i)));
            p.addProperty("departureDate", i < journey.route.stops.size() - 1 ? date(journey.time(i)) : null);
            p.addProperty("arrivalDate", i > 0 ? date(journey.time(i)) : null);
            p.addProperty("cancelled", journey.cancelled());
            JsonArray stopNotes = new JsonArray();
            for (String deviation : stop.deviations) {
                stopNotes.add(note(deviation, "situation"));
            }
            p.add("routePointNotes", stopNotes);
            points.add(p);
        }
        JsonArray notes = new JsonArray();
        for (String deviation : journey.line().deviations) {
            notes.add(note(deviation, "situation"));
        }
        for (String note : journey.line().notes) {
            notes.add(note(note, "note"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("vehicleJourneyRef", journey.id());
        result.addProperty("geometryId", journey.line().line + "-" + journey.route.dir);
        result.addProperty("routename", journey.line().line);
        result.addProperty("destination", journey.route.destination);
        result.addProperty("transportIcon", icon(journey));
        result.addProperty("inverseTransportIcon", icon(journey));
        result.addProperty("fareProductCategory", network.trafficType(journey.line().trafficType).name);
        result.addProperty("departure", date(journey.time(first < 0 ? 0 : first)));
        result.addProperty("arrival", date(journey.time(last <= first ? journey.route.stops.size() - 1 : last)));
        result.add("selectedStops", strings(selected));
        result.add("notes", notes);
        result.add("booking", booking(journey));
        result.add("routeDetailPoints", points);
        return result;
    }

    private static JsonObject note(String text, String type)
    {
        JsonObject note = new JsonObject();
        note.addProperty("text", text);
        note.addProperty("type", type);
        return note;
    }
}

/*
 * A process-wide singleton that builds server URLs, runs blocking OkHttp requests and maps the
 * JSON answers onto model types with Gson; it also keeps the favourites in SharedPreferences. init
 * must supply a Context before anything reads the server URL. Every public server call goes
 * through url, get and execute, so each failure surfaces as a DataException that carries the
 * request URL. The default values and global messages are cached in volatile fields shared between
 * the UI thread and background threads. The favourites methods are synchronized, so each
 * read-modify-write of the stored list runs alone.
 */
package no.priteria.routeplanner.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.task.FetchingDefaultValuesTask;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.DepartureResult;
import no.priteria.routeplanner.model.GeometryResult;
import no.priteria.routeplanner.model.Line;
import no.priteria.routeplanner.model.RouteDetailResult;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.SearchOptions;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import no.priteria.routeplanner.model.TrafficType;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripSearchResult;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Access to the route-planning server (base URL from R.string.server_url, JSON answers mapped
 * onto the model by Gson) and to the favourites, which are kept on the device. The server calls
 * block and must run off the UI thread; they throw DataException when a request fails.
 */
public class DataManager implements GlobalNotifications {

    private static final String TAG = DataManager.class.getName();
    /**
     * Shared by Gson's date handling and format, so request times and answer dates use the same
     * text form, without a time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String FAVOURITES_PREFS = "favourites";
    private static final String FAVOURITES_KEY = "list";

    private static DataManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    /**
     * Set while a messages request is in flight, so checkUpdateGlobalNotifications never runs two
     * requests at once.
     */
    private final AtomicBoolean fetchingNotifications = new AtomicBoolean();
    /**
     * Set by init and null until then.
     */
    private Context context;
    private volatile DefaultValues defaultValues;
    /**
     * Starts as an empty list rather than null, so getGlobalNotifications always returns a list.
     */
    private volatile List<String> globalNotifications = Collections.emptyList();
    /**
     * Cleared before it is posted, so each listener that is set runs at most once.
     */
    private volatile Runnable notificationsListener;

    /**
     * Synchronized lazy creation, so two threads cannot each create an instance.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public static void init(Context context) {
        // Keeps the application context so the long-lived singleton does not hold an activity.
        // init must run before getServerUrl or any server call, because they dereference context.
        getInstance().context = context.getApplicationContext();
    }

    /**
     * The server's base URL, ending with "/".
     */
    public String getServerUrl() {
        String url = context.getString(R.string.server_url);
        // The trailing slash lets callers append paths by plain concatenation, as getIconUrl and
        // the hub URLs do.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The absolute URL of an icon given by name (or already as a URL).
     */
    public String getIconUrl(String icon) {
        // Null and absolute URLs pass through unchanged. A bare name such as "bus" becomes the
        // server URL + "icons/bus.png".
        if (icon == null || icon.startsWith("http://") || icon.startsWith("https://")) {
            return icon;
        }
        return getServerUrl() + "icons/" + icon + ".png";
    }

    public List<Station> getStationsById(String id) throws DataException {
        return get(url("stops").addQueryParameter("id", id), listOf(Station.class));
    }

    public List<Station> getStationsByName(String name) throws DataException {
        return get(url("stops").addQueryParameter("name", name), listOf(Station.class));
    }

    /**
     * The stops nearest to the position, closest first.
     */
    public List<Station> getLocation(double latitude, double longitude) throws DataException {
        return get(nearest("stops/nearest", latitude, longitude, 10), listOf(Station.class));
    }

    public List<StationGroup> getNearbyStationGroups(double latitude, double longitude) throws DataException {
        return get(nearest("groups/nearest", latitude, longitude, 20), listOf(StationGroup.class));
    }

    public List<Station> getStationsInRegion(LatLngBounds bounds) throws DataException {
        // The bounds map onto four edges: northeast supplies north and east, southwest supplies
        // south and west.
        return get(url("stops/region")
                .addQueryParameter("north", String.valueOf(bounds.northeast.latitude))
                .addQueryParameter("south", String.valueOf(bounds.southwest.latitude))
                .addQueryParameter("east", String.valueOf(bounds.northeast.longitude))
                .addQueryParameter("west", String.valueOf(bounds.southwest.longitude)), listOf(Station.class));
    }

    public List<StationGroup> getStationGroupsByName(String text) throws DataException {
        return get(url("groups").addQueryParameter("name", text), listOf(StationGroup.class));
    }

    /**
     * The stop group of a search suggestion: by its id (a group id or name, or a stop id),
     * else by the typed query (exact name, else the first match); null if none or on failure.
     */
    public StationGroup getQueryStation(String id, String query) {
        try {
            // Tries the steps in order. First, id as a group name or id, exact match only. Next,
            // id as a stop id, with that stop's name looked up as a group. Last, the typed query,
            // the only step that falls back to the first result.
            StationGroup group = findGroup(id, false);
            if (group == null && !TextUtils.isEmpty(id)) {
                List<Station> stations = getStationsById(id);
                group = stations.isEmpty() ? null : findGroup(stations.get(0).getName(), false);
            }
            return group != null ? group : findGroup(query, true);
        } catch (DataException e) {
            Log.w(TAG, "Stop search failed: " + id + ", " + query, e);
            return null;
        }
    }

    private StationGroup findGroup(String text, boolean firstIfNoExactMatch) throws DataException {
        // Null or empty text returns null without sending a request.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        List<StationGroup> groups = getStationGroupsByName(text);
        for (StationGroup group : groups) {
            // Names match ignoring case, but ids must match exactly; the first match in the
            // server's order wins.
            if (text.equalsIgnoreCase(group.getName()) || text.equals(group.getId())) {
                return group;
            }
        }
        return firstIfNoExactMatch && !groups.isEmpty() ? groups.get(0) : null;
    }

    /**
     * Departures after the given time of a stop (by id) or a stop group (by name), limited to the
     * given lines (empty = all). The server always includes real-time data, so realTime changes
     * nothing.
     */
    public DepartureResult getDepartures(String idOrName, Date from, List<String> lines, boolean realTime) throws DataException {
        HttpUrl.Builder url = url("departures")
                .addQueryParameter("stop", idOrName)
                .addQueryParameter("from", format(from));
        // addList sends the lines comma-joined as one parameter and leaves out a null or empty
        // list entirely.
        addList(url, "lines", lines);
        return get(url, DepartureResult.class);
    }

    public List<Line> getAllLines() throws DataException {
        return get(url("lines"), listOf(Line.class));
    }

    /**
     * Trips for the search, from searchTime (null: now, or the search's own time).
     */
    public TripSearchResult getTrips(RoutePlannerInfo info, Calendar searchTime) throws DataException {
        SearchOptions options = info.getSearchOptions();
        Calendar time = searchTime;
        if (time == null) {
            // Without an explicit time, uses now when the search says search now or has no
            // calendar, and otherwise the search's own calendar.
            time = options.isSearchNow() || info.getCalendar() == null ? Calendar.getInstance() : info.getCalendar();
        }
        HttpUrl.Builder url = url("trips")
                .addQueryParameter("from", info.getSearchDepartureStopName())
                .addQueryParameter("to", info.getSearchArrivalStopName())
                .addQueryParameter("time", format(time.getTime()))
                .addQueryParameter("arrival", String.valueOf(!info.isSearchForDeparture()));
        addList(url, "types", options.getTransportTypes());
        // A transfer time of 0 adds no transfer parameter at all.
        if (options.getTransferTime() != 0) {
            url.addQueryParameter("transfer", String.valueOf(options.getTransferTime()));
        }
        addList(url, "lines", options.getLines());
        TripSearchResult result = get(url, TripSearchResult.class);
        // Ties the answer to the search that produced it; execute never returns null, so result is
        // non-null here.
        result.setTripSearch(info);
        return result;
    }

    /**
     * The trip with fresh real-time data.
     */
    public Trip updateRealTimeData(Trip trip) throws DataException {
        // Posts the whole trip as JSON and returns the server's answer as a new object; the
        // argument is only serialized.
        RequestBody body = RequestBody.create(gson.toJson(trip), MediaType.get("application/json; charset=utf-8"));
        return execute(new Request.Builder().url(url("trips/update").build()).post(body).build(), Trip.class);
    }

    /**
     * The stops of a vehicle journey; the given stop ids are marked as selected.
     */
    public RouteDetailResult getRouteDetails(String tripId, List<String> stopIds) throws DataException {
        HttpUrl.Builder url = url("route").addQueryParameter("trip", tripId);
        addList(url, "stops", stopIds);
        RouteDetailResult result = get(url, RouteDetailResult.class);
        // Marks the selection on the result only when ids were given.
        if (stopIds != null) {
            result.setSelectedStops(stopIds);
        }
        return result;
    }

    public GeometryResult getGeometry(List<String> geometryIds) throws DataException {
        HttpUrl.Builder url = url("geometry");
        addList(url, "ids", geometryIds);
        return get(url, GeometryResult.class);
    }

    /**
     * Gives the default values to the callback on the UI thread: at once when cached, else after
     * loading them in the background (null on failure). Call on the UI thread.
     */
    public void fetchDefaultValues(FetchingDefaultValuesTask.FetchingDefaultValuesCallback callback) {
        // Reads the volatile field once into a local, so another thread setting it cannot change
        // the value between the check and the use.
        DefaultValues values = defaultValues;
        if (values != null) {
            callback.fetchedDefaultValues(values);
        } else {
            new FetchingDefaultValuesTask(callback).execute();
        }
    }

    /**
     * Loads the default values from the server and caches them.
     */
    public DefaultValues loadDefaultValues() throws DataException {
        // get throws before the assignment when it fails, so a failed load leaves the previous
        // cache in place.
        defaultValues = get(url("defaults"), DefaultValues.class);
        return defaultValues;
    }

    /**
     * The cached default values, or null if not loaded yet.
     */
    public DefaultValues getDefaultValues() {
        return defaultValues;
    }

    /**
     * The display name of a traffic type key (the key itself if unknown).
     */
    public String getTransportationType(Context context, String trafficTypeKey) {
        DefaultValues values = defaultValues;
        TrafficType type = values != null ? values.getTrafficType(trafficTypeKey) : null;
        // Before the defaults are loaded, and for an unknown key or a type without a display name,
        // returns the key itself.
        return type != null && type.getDisplayName() != null ? type.getDisplayName() : trafficTypeKey;
    }

    @Override
    public void checkUpdateGlobalNotifications() {
        // Returns without a request when init has not run, or when compareAndSet finds a fetch
        // already running. The flag is reset in onFailure and in the finally block of onResponse,
        // so every path frees it.
        if (context == null || !fetchingNotifications.compareAndSet(false, true)) {
            return;
        }
        // enqueue runs the request on OkHttp's threads, so this method returns at once and may be
        // called from the UI thread.
        client.newCall(new Request.Builder().url(url("messages").build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fetchingNotifications.set(false);
                Log.w(TAG, "Could not fetch global messages", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        // A failed status, or an answer of JSON null, keeps the old messages.
                        List<String> messages = gson.fromJson(r.body().string(), listOf(String.class));
                        if (messages != null) {
                            globalNotifications = Collections.unmodifiableList(messages);
                            Runnable listener = notificationsListener;
                            // An empty list still replaces the messages, but the listener keeps
                            // waiting for a later refresh that brings some.
                            if (listener != null && !messages.isEmpty()) {
                                notificationsListener = null;
                                // Posted to the main looper because onResponse runs on an OkHttp
                                // thread.
                                new Handler(Looper.getMainLooper()).post(listener);
                            }
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    // A read or parse error keeps the previous messages.
                    Log.w(TAG, "Could not read global messages", e);
                } finally {
                    fetchingNotifications.set(false);
                }
            }
        });
    }

    @Override
    public List<String> getGlobalNotifications() {
        return globalNotifications;
    }

    @Override
    public void setGlobalNotificationsListener(Runnable listener) {
        notificationsListener = listener;
    }

    /**
     * The favourites (Station, StationGroup, RoutePlannerInfo and Trip objects) in the user's
     * order, as a new list.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Object> getFavourites(Context context) {
        // All favourites are stored as one Base64 string holding a Java-serialized ArrayList.
        String data = prefs(context).getString(FAVOURITES_KEY, null);
        if (data != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)))) {
                return (List<Object>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
                Log.e(TAG, "Could not read the favourites", e);
            }
        }
        // Returns a fresh list on every call, so callers may change it freely.
        return new ArrayList<>();
    }

    public synchronized void storeFavouritesList(Context context, List<Object> favourites) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Copies into an ArrayList so the stored object is always an ArrayList, whatever list
            // the caller passes. Every element must be Serializable; otherwise writeObject throws
            // and nothing is stored.
            out.writeObject(new ArrayList<>(favourites));
        } catch (IOException e) {
            Log.e(TAG, "Could not store the favourites", e);
            return;
        }
        // NO_WRAP yields a single line, which the Base64.DEFAULT decoding in getFavourites
        // accepts. apply writes to disk in the background.
        prefs(context).edit().putString(FAVOURITES_KEY, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }

    public synchronized boolean isFavourite(Context context, Object favourite) {
        // Applies the same key conversion used when adding, then compares with equals, so a trip
        // search matches whatever its date.
        return favourite != null && getFavourites(context).contains(favouriteKey(favourite));
    }

    /**
     * Adds a favourite at the end, or replaces an equal one in place (e.g. a stop with other
     * chosen lines).
     */
    public synchronized void addFavourite(Context context, Object favourite) {
        List<Object> favourites = getFavourites(context);
        Object key = favouriteKey(favourite);
        // indexOf uses equals, so an equal favourite keeps its position and is replaced by the new
        // object.
        int index = favourites.indexOf(key);
        if (index >= 0) {
            favourites.set(index, key);
        } else {
            favourites.add(key);
        }
        storeFavouritesList(context, favourites);
    }

    public synchronized void removeFavourite(Context context, Object favourite) {
        List<Object> favourites = getFavourites(context);
        // Stores only when something was actually removed.
        if (favourites.remove(favouriteKey(favourite))) {
            storeFavouritesList(context, favourites);
        }
    }

    /**
     * Trip searches are kept as favourites without their date, so any time of the same search
     * matches.
     */
    private Object favouriteKey(Object favourite) {
        if (favourite instanceof RoutePlannerInfo) {
            try {
                // Clones the search so the caller's object keeps its date.
                RoutePlannerInfo search = (RoutePlannerInfo) ((RoutePlannerInfo) favourite).clone();
                search.clearDate();
                return search;
            } catch (CloneNotSupportedException e) {
                // If cloning fails, the original object, with its date, serves as the key.
                Log.e(TAG, "Could not copy the trip search", e);
            }
        }
        return favourite;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FAVOURITES_PREFS, Context.MODE_PRIVATE);
    }

    private HttpUrl.Builder url(String path) {
        // addPathSegments splits on "/", so "stops/nearest" becomes two segments after the base
        // path.
        return HttpUrl.get(getServerUrl()).newBuilder().addPathSegments(path);
    }

    private HttpUrl.Builder nearest(String path, double latitude, double longitude, int count) {
        return url(path)
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lon", String.valueOf(longitude))
                .addQueryParameter("count", String.valueOf(count));
    }

    private static void addList(HttpUrl.Builder url, String name, List<String> values) {
        if (values != null && !values.isEmpty()) {
            url.addQueryParameter(name, TextUtils.join(",", values));
        }
    }

    private static String format(Date date) {
        // Creates a new formatter on every call because SimpleDateFormat is not thread-safe and
        // requests run on several threads. Locale.US keeps the digits ASCII, and the device's
        // default time zone applies.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private static Type listOf(Class<?> type) {
        // Builds the runtime type List<type> that Gson needs to fill a list of model objects; a
        // plain class token would lose the element type.
        return TypeToken.getParameterized(List.class, type).getType();
    }

    private <T> T get(HttpUrl.Builder url, Type type) throws DataException {
        return execute(new Request.Builder().url(url.build()).build(), type);
    }

    private <T> T execute(Request request, Type type) throws DataException {
        try (Response response = client.newCall(request).execute()) {
            // Reads the body before checking the status, so an error answer's text can go into the
            // message.
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                // Thrown inside the try but not caught by it, since DataException is neither an
                // IOException nor a JsonParseException.
                throw new DataException(errorMessage(request, response.code(), body));
            }
            T result = gson.fromJson(body, type);
            // Gson gives null for an empty body or a JSON null; turning that into an exception
            // means callers never receive null.
            if (result == null) {
                throw new DataException("Empty answer from " + request.url());
            }
            return result;
        } catch (IOException | JsonParseException e) {
            // Wraps connection, read and JSON errors with the URL. The try-with-resources closes
            // the response on every path.
            throw new DataException("Request failed: " + request.url() + ": " + e, e);
        }
    }

    private String errorMessage(Request request, int code, String body) {
        String message = null;
        try {
            // For example, status 404 with body {"error":"Unknown stop"} gives "HTTP 404 from
            // <url>: Unknown stop". An empty or non-JSON body gives only the status and the URL.
            ErrorAnswer answer = gson.fromJson(body, ErrorAnswer.class);
            message = answer != null ? answer.error : null;
        } catch (JsonParseException e) {
            // not a JSON error answer; the status code says enough
        }
        return "HTTP " + code + " from " + request.url() + (message != null ? ": " + message : "");
    }

    /**
     * The server's error answer: {"error": "message"}.
     */
    private static class ErrorAnswer {
        /**
         * Gson fills this field from the "error" key by its name.
         */
        String error;
    }
}

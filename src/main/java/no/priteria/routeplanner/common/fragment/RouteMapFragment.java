/*
 * Draws one route on a Google map: a start marker, an end marker, intermediate stop markers and a
 * blue line through the points. Once the view is laid out the map is requested. onMapReady then
 * fits the camera to the route's bounding box, draws straight point-to-point lines and starts a
 * background fetch of road geometry. When that fetch reports back through saveGeometryResult, the
 * map is cleared and redrawn along the roads. Intermediate stop markers show only above a zoom of
 * 12, switched by a camera-move listener that shares markersVisible and oldZoom with drawRoute.
 */
package no.priteria.routeplanner.common.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.task.FetchGeometryTask;
import no.priteria.routeplanner.common.task.GeometryHandler;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.MapIconBuilder;
import no.priteria.routeplanner.model.GeometryResult;
import no.priteria.routeplanner.model.RouteDetailPoint;
import no.priteria.routeplanner.model.RouteDetailResult;

public class RouteMapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener,
        GeometryHandler, OnMapReadyCallback, TrackedFragment {

    private static final String TAG = "RouteMapFragment";

    private RouteDetailResult route = null;
    private GeometryResult geometryResult = null;

    private GoogleMap map;

    /**
     * Zoom threshold for intermediate stop markers; a zoom of exactly 12 neither shows nor hides
     * them.
     */
    private float markerZoomLimit = 12.0f;
    /**
     * Tracks whether the markers in pointMarkers are currently visible, so showHideMarkers only
     * touches them when the state has to change.
     */
    private boolean markersVisible;
    private float oldZoom = 0;

    /**
     * Holds only intermediate stop markers, so the start and end markers stay visible at every
     * zoom.
     */
    private List<Marker> pointMarkers = new ArrayList<Marker>();

    private MapIconBuilder mapIconBuilder;

    private FetchGeometryTask fetchGeometryTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);

        // The route must be in the arguments under this key, because every drawing step reads from
        // it.
        route = (RouteDetailResult) getArguments().getSerializable("BUNDLE_TRIP_ROUTE_RESULT");
        mapIconBuilder = MapIconBuilder.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchGeometryTask != null) {
            // Stops the geometry fetch started in onMapReady once the fragment is gone; a pause
            // lets it finish, so the road geometry still replaces the straight lines.
            fetchGeometryTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }
        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()
                && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    private void drawRoute() {

        // Starts in the state the current zoom calls for, so new stop markers are created already
        // shown or hidden; a camera at zoom 14 gives true.
        markersVisible = (map != null && map.getCameraPosition().zoom > markerZoomLimit);

        // Add markers for first, last and all stops
        List<RouteDetailPoint> points = route.getPointsWithValidCoordinates();

        BitmapDescriptor startIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.point_start);
        BitmapDescriptor stopIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.busstop_point);
        BitmapDescriptor stopEndIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.point_end);

        List<LatLng> coordinates = new ArrayList<>();

        // With road geometry for this route's id, the line follows those points; otherwise the
        // loop below adds each stop's coordinates, giving straight segments.
        if (geometryResult != null && geometryResult.getPointList(route.getGeometryId()) != null) {
            // Draw line following the roads
            coordinates.addAll(geometryResult.getPointList(route.getGeometryId()));
        }

        for (int i=0; i<points.size(); i++) {

            RouteDetailPoint routePoint = points.get(i);
            // Builds a title such as "08:15 Central" from the 24-hour time and the station name.
            String markerTitle = DateFormat.format("HH:mm", routePoint.getDate())
                    .toString() + " " + routePoint.getStationName();

            if(geometryResult == null || geometryResult.getPointList(route.getGeometryId()) == null) {
                // Draw line using direct point to point connection
                coordinates.add(routePoint.getCoordinates());
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(routePoint.getCoordinates());
            markerOptions.title(markerTitle);
            // A route with a single point takes only this branch, so it gets the start icon and no
            // end icon.
            if (i==0) {
                markerOptions.icon(startIcon);
                // Anchors near the bottom of the icon so its tip sits on the coordinate, while
                // stop icons are centred.
                markerOptions.anchor(0.5f, 0.825f);
            } else if (i==points.size()-1){
                markerOptions.icon(stopEndIcon);
                markerOptions.anchor(0.5f, 0.825f);
            } else {
                markerOptions.icon(stopIcon);
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.visible(markersVisible);
            }

            Marker marker = map.addMarker(markerOptions);

            // For the first point, a labelled info icon is built asynchronously and added when the
            // bitmap is ready. The negative x anchor places the bitmap just right of the start
            // point, and zIndex 10 draws it above the other markers.
            if(i == 0){

                final MarkerOptions infoMarker = new MarkerOptions();
                infoMarker.anchor(-0.015f, 0.25f);
                infoMarker.position(routePoint.getCoordinates());
                infoMarker.zIndex(10f);

                mapIconBuilder.buildTripChangeIcon(getContext(), route.getRoutename(), routePoint.getStationName(),
                    route.getDeparture(), route.getInverseTransportIcon(), new MapIconBuilder.IconLoaderCallback() {
                @Override
                public void iconLoaded(Bitmap bitmap) {
                    infoMarker.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    map.addMarker(infoMarker);
                }
            });
            }

            // Only markers between the first and the last are collected, matching the ones created
            // with zoom-dependent visibility.
            if (i > 0 && i<points.size()-1) {
                pointMarkers.add(marker);
            }
        }

        // The line is blue and 10 pixels wide, drawn over either the road points or the stop
        // points gathered above.
        PolylineOptions options = new PolylineOptions();
        options.color(Color.BLUE);
        options.width(10);
        options.addAll(coordinates);
        options.visible(true);

        map.addPolyline(options);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, containter, savedInstanceState);

        if (view != null) {
            // Waits for the first layout because onMapReady sizes the camera from the view's width
            // and height, which are zero before layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    getMapAsync(RouteMapFragment.this);

                    // Removing the listener after the first call keeps getMapAsync from running on
                    // every later layout pass. Below API 16 the older method name is used, because
                    // removeOnGlobalLayoutListener does not exist there.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    }

                }
            });
        }

        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }

    @Override
    public void saveGeometryResult(GeometryResult result) {
        this.geometryResult = result;
        if (map != null) {
            map.clear();
        }
        // The cleared markers go too; drawRoute adds the new ones.
        pointMarkers.clear();
        drawRoute();
        if (getView() != null) {
            getView().invalidate();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // My-location is turned on when either the fine or the coarse location permission is held.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
        }

        UiSettings settings = googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(true);

        // Seeds the zoom comparison, so a first camera move that keeps the same zoom does not
        // toggle markers.
        oldZoom = map.getCameraPosition().zoom;

        //Set's the starting point and camera zoom
        LatLngBounds bounds = route.getBoundingRectangle();
        int padding = getPadding();

        // Without a laid-out view or bounds, nothing is drawn and no geometry is fetched; the
        // camera listener below is still set.
        if (getView() != null && bounds != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, getView().getWidth(),
                    getView().getHeight(), padding);
            map.moveCamera(update);

            drawRoute();

            if (route != null) {
                List<String> geometry = new ArrayList<>();
                // The fetch starts only when the route has a geometry id, and its result arrives
                // in saveGeometryResult.
                if (route.getGeometryId() != null) {
                    geometry.add(route.getGeometryId());
                    fetchGeometryTask = new FetchGeometryTask(this);
                    fetchGeometryTask.execute(geometry);
                }
            }
        }

        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {

                // Camera moves also fire on pans; comparing with oldZoom limits the work to zoom
                // changes.
                float zoom = map.getCameraPosition().zoom;
                if (zoom != oldZoom) {
                    showHideMarkers(zoom);
                    oldZoom = zoom;
                }
            }
        });
    }

    /**
     * Uses 100 px padding when the view is over 700 px in both dimensions, else 50; a 1080 by 600
     * view gets 50.
     */
    private int getPadding() {
        return (getView() != null
                && getView().getHeight() > 700
                && getView().getWidth() > 700) ? 100 : 50;
    }

    /**
     * Acts only when the limit is crossed. Going from 13 to 11.5 hides the stop markers and going
     * back above 12 shows them, while repeated zooms on the same side do nothing.
     */
    private void showHideMarkers(float zoom) {

        if (zoom < markerZoomLimit && markersVisible) {

            for (Marker marker : pointMarkers) {
                marker.setVisible(false);
            }
            markersVisible = false;

        } else if (zoom > markerZoomLimit && !markersVisible) {

            for (Marker marker : pointMarkers) {
                marker.setVisible(true);
            }
            markersVisible = true;
        }
    }

    @Override
    public String getScreenName() {
        return "Route map";
    }
}

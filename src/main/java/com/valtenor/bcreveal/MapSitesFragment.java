/*
 * Shows sites as markers on a Google map and fits the camera around them. The arguments supply
 * either a list of sites, a single site, or a team whose sites are loaded asynchronously, and
 * setupMap uses the first of these that is present. Once getMapAsync delivers the map, markers are
 * added and their positions are gathered in points. zoomToBounds turns those points into a padded
 * bounding box, deferring the camera move to the next global layout if the map has no size yet.
 * onDestroyView drops the held map, so a later loadMap asks for it again.
 */
package com.valtenor.bcreveal;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class MapSitesFragment extends BaseFragment implements LocationListener {

    private static String logTag = MapSitesFragment.class.getSimpleName();

    String title = "Map Sites";
    String subtitle = null;
    BCTeam team;
    List<BCSite> sites;
    BCSite site;
    GoogleMap map;
    /**
     * Gap in pixels kept between the marker bounds and the map edges when the camera is fitted.
     */
    final int padding = 40;
    private Location initialLocation = null;
    /**
     * Replaced with each fix passed to onLocationChanged.
     */
    private Location location = null;
    /**
     * Positions of the markers added since setupMap last cleared this list; it is the only input
     * to zoomToBounds.
     */
    List<LatLng> points = new ArrayList<>();
    /**
     * Links each marker back to the site it was created for.
     */
    Map<Marker, BCSite> markerSites = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Initialises the Maps library before any CameraUpdateFactory call, which zoomToBounds
        // makes.
        MapsInitializer.initialize(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_map, container, false);

        // The arguments must carry a sites list, a single site or a team, because setupMap loads
        // from the team when neither sites nor site is set.
        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);
        if (b != null) {

            team = b.getParcelable(BCRevealApp.fromTeamKey);

            sites = b.getParcelableArrayList(BCRevealApp.itemsKey);
            site = b.getParcelable(BCRevealApp.itemKey);
        }

        loadMap();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadMap only requests the map while none is held, and a map asked for twice before it
        // arrived is set up once, so calling it on each resume does not add markers twice.
        loadMap();
    }

    @SuppressLint("NewApi")
    private void loadMap() {
        // A map is requested only while none is held; once the callback has stored one, later
        // calls do nothing.
        if (map == null) {
            // Obtain the map from the MapFragment.
            MapFragment fragment;
            // Below API 21 the map fragment is looked up in the activity's fragment manager; from
            // 21 on it is looked up among this fragment's children.
            if (Build.VERSION.SDK_INT < 21) {
                fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            } else {
                fragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            }

            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // Keeps the first map delivered and ignores any later callback.
                    if (map != null)
                        return;
                    map = googleMap;
                    // Markers must exist before zoomToBounds, since the bounds come from the
                    // points they add; when sites are fetched from the team, points is still empty
                    // here and siteListener repeats the zoom.
                    setupMap();
                    zoomToBounds();
                }
            });
        }
    }

    private void setupMap() {
        map.setMyLocationEnabled(true);
        // Drops positions left from an earlier map, so the bounds cover only the markers added
        // from here on.
        points.clear();

        if (sites != null) {
            addMarkers(sites);
        } else if (site != null) {
            // A single site is wrapped in a one-element list so addMarkers handles both cases the
            // same way.
            List<BCSite> sites = new ArrayList<BCSite>();
            sites.add(site);
            addMarkers(sites);
        } else {
            Log.i(logTag, "must fetch from team=" + team);
            // The markers are added later, when siteListener receives the loaded sites.
            team.getSites(false, siteListener);
        }
    }

    /**
     * Receives the team's sites from getSites and moves the work to the main thread, where map
     * calls must run, before adding markers and refitting the camera.
     */
    TeamCallbackAdapter siteListener = new TeamCallbackAdapter() {
        @Override
        public void onDidLoadSites(final List<BCSite> sites) {
            Log.i(logTag, "onDidLoadSites() sites=" + sites.size());
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMarkers(sites);
                    zoomToBounds();
                }
            });
        }
    };

    private void addMarkers(List<BCSite> sites) {
        for (final BCSite s : sites) {
            // A site without a location gets no marker and no entry in points, so it does not
            // widen the bounds.
            if (s.getLocation() != null) {
                LatLng p = new LatLng(s.getLocation().getLatitude(), s.getLocation().getLongitude());
                points.add(p);
                MarkerOptions options = new MarkerOptions();
                options.position(p);
                Marker marker = map.addMarker(options);
                marker.setTitle(s.getName());
                markerSites.put(marker, s);
            }
        }
    }

    private void zoomToBounds() {
        // When points is empty, buildBounds returns null and the camera is left as it is, as when
        // onViewCreated runs before any marker exists.
        final LatLngBounds bounds = buildBounds(this.points);
        if (bounds != null) {
            try {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.moveCamera(cameraUpdate);
                map.animateCamera(cameraUpdate);

            } catch (IllegalStateException e) {

                // The map has no size yet; retry once the layout is done.
                if (getView().getViewTreeObserver() != null) {
                    getView().getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onGlobalLayout() {
                                    // The listener removes itself on its first call, so the retry
                                    // happens once; the removal method was renamed at API 16,
                                    // hence the version check.
                                    if (Build.VERSION.SDK_INT < 16) {
                                        //noinspection deprecation
                                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    } else {
                                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                    // Uses the bounds captured when the first attempt failed, not
                                    // any points added since then.
                                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                }
                            }
                    );
                }

            }
        }
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tries to fit the camera as soon as the view exists; this has no effect while points is
        // empty.
        zoomToBounds();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Clearing the map lets the next loadMap request a new one for a recreated view.
        map = null;
        // Removes the map fragment found under R.id.map in the activity's fragment manager, if one
        // is there.
        final MapFragment f = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    private LatLngBounds buildBounds(List<LatLng> list) {
        LatLngBounds bounds = null;
        // LatLngBounds.Builder.build throws when no point was included, so an empty list returns
        // null instead.
        if (list.size() == 0) {
            return null;
        }
        // For the points (10, 20) and (12, 18), the builder yields a southwest corner of (10, 18)
        // and a northeast corner of (12, 20).
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latlng : list) {
            builder.include(latlng);
        }
        bounds = builder.build();
        return bounds;
    }

    @Override public void onLocationChanged(final Location location) {
        Log.i(logTag, "onLocationChanged()");
        // Only stores the fix; neither the markers nor the camera are updated from it.
        this.location = location;
    }
}

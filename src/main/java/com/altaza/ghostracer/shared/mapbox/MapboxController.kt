/*
 * Draws a run on a MapLibre map, with a location marker, a ghost marker and three line layers for
 * the track, ghost paths and guide routes, each fed by its own GeoJSON source. Each constructor
 * calls setStyle. Once the style has loaded, it centres the camera on the fragment's last location
 * and fills the line sources from the tracking and ghosts databases inside lifecycle coroutines.
 * After that, the fragment pushes changes in: updatePosition moves the marker and camera,
 * updateGhostPositions places the ghost along its path, and the colour and ambient methods restyle
 * existing layers. Location, colours and display flags are all read from the fragment, and
 * onDestroyView clears both the fragment and map references.
 */
package com.altaza.ghostracer.shared.mapbox

import android.graphics.Color
import android.location.Location

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.altaza.ghostracer.shared.BaseMapFragment
import com.altaza.ghostracer.shared.R
import com.altaza.ghostracer.shared.Utils.SystemUtils
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper
import com.altaza.ghostracer.shared.geographic.Position
import com.altaza.ghostracer.shared.ghost.Ghost
import com.altaza.ghostracer.shared.ghost.GhostRealTime
import com.altaza.ghostracer.shared.maps.MapController
import com.altaza.ghostracer.shared.maps.MapSearch

import kotlinx.coroutines.launch

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.iconRotationAlignment
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.visibility
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

import timber.log.Timber

class MapboxController: MapController {
    /**
     * Camera tilt in degrees, used by rotateCameraChanged and updatePosition only while rotation
     * is enabled; otherwise the camera stays flat.
     */
    val mapboxTilt = 60

    // SYMBOL SOURCES
    private var ghostSymbolsSource: GeoJsonSource? = null
    /**
     * Holds a single Point for the user's position; updatePosition replaces its GeoJSON on each
     * call.
     */
    private var locationSymbolsSource: GeoJsonSource? = null

    // LINE SOURCES
    internal var trackSource: GeoJsonSource? = null
    /**
     * Receives all ghost lines of type Ghost.NORMAL as a FeatureCollection in setGhostPaths.
     */
    private var ghostSource: GeoJsonSource? = null
    /**
     * Receives all lines of type Ghost.GUIDE in setRoutes; it is drawn as the lowest of the line
     * layers.
     */
    private var routeSource: GeoJsonSource? = null

    @JvmField
    var mapSearch: MapSearch? = null

    /**
     * Becomes null in onDestroyView; methods that dereference it with !! must not run after that.
     */
    private var mapboxMap: MapLibreMap? = null
    private var fragment: BaseMapFragment? = null

    constructor (fragment: BaseMapFragment, mapboxMap: MapLibreMap) {
        this.mapboxMap = mapboxMap
        this.fragment = fragment
        setStyle()
    }

    /**
     * Passes the map to the search helper before the style is requested, so the helper gets the
     * map first and the loaded Style later, in the OnStyleLoaded callback.
     */
    constructor (fragment: BaseMapFragment, mapboxMap: MapLibreMap, mapSearch: MapSearch) {
        this.mapboxMap = mapboxMap
        this.fragment = fragment
        this.mapSearch = mapSearch
        mapSearch.onMapReady(mapboxMap)
        setStyle()
    }


    /**
     * Every call creates new source objects and replaces the whole style, so any GeoJSON set
     * before the call is lost until the OnStyleLoaded callback refills it. The location marker is
     * tinted with the track colour at this point, which is why updateTrackColour must re-register
     * that image.
     */
    fun setStyle() {
        val locationMarkerDrawable = ContextCompat.getDrawable(fragment!!.requireContext(), R.drawable.ic_map_location_24dp)!!
        val locationPinDrawable = ContextCompat.getDrawable(fragment!!.requireContext(), R.drawable.ic_map_location_pin_black_24dp)!!

        locationMarkerDrawable.setTint(fragment!!.trackColour)
        locationPinDrawable.setTint(Color.parseColor("#fc4c01"))

        val locationMarker = SystemUtils.getBitmapFromDrawable(locationMarkerDrawable)
        val locationGhostMarker = SystemUtils.getBitmapFromDrawable(ContextCompat.getDrawable(fragment!!.requireContext(), R.drawable.ic_map_ghost_24dp))
        val locationPin = SystemUtils.getBitmapFromDrawable(locationPinDrawable)

        Timber.i("load map style %s", MapStyle.STYLE_URL[fragment!!.mapStyle])

        ghostSymbolsSource = GeoJsonSource(GHOST_SYMBOL_SOURCE)
        trackSource = GeoJsonSource(TRACK_SOURCE)
        ghostSource = GeoJsonSource(GHOST_SOURCE)
        routeSource = GeoJsonSource(ROUTE_SOURCE)

        // When a last location is already known, the location source starts with that point, so
        // the marker shows as soon as the style draws, without waiting for updatePosition.
        locationSymbolsSource = if (fragment!!.lastLocation != null) {
            val symbol = Feature.fromGeometry(Point.fromLngLat(fragment!!.lastLocation.longitude, fragment!!.lastLocation.latitude))
            GeoJsonSource(LOCATION_SYMBOL_SOURCE, symbol)
        } else {
            GeoJsonSource(LOCATION_SYMBOL_SOURCE)
        }

        // Each withLayerBelow call is placed under the layer built just before it. Reading bottom
        // to top, the order is route line, ghost line, track line, ghost marker, location marker,
        // so the markers are never covered by lines. Overlap and ignore-placement are turned on so
        // the map's label collision never hides the markers.
        mapboxMap!!.setStyle(
            Style.Builder()
            .fromUri(MapStyle.STYLE_URL[fragment!!.mapStyle])
            .withImage(LOCATION_MARKER_IMAGE, locationMarker)
            .withImage(LOCATION_GHOST_IMAGE, locationGhostMarker)
            .withImage(LOCATION_PIN_IMAGE, locationPin)
            .withSources(locationSymbolsSource, ghostSymbolsSource, trackSource, ghostSource, routeSource)
            .withLayer(
                SymbolLayer(LOCATION_SYMBOL_LAYER, LOCATION_SYMBOL_SOURCE).withProperties(
                    iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                    iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                    iconImage(LOCATION_MARKER_IMAGE)
                )
            )
            .withLayerBelow(
                SymbolLayer(GHOST_SYMBOL_LAYER, GHOST_SYMBOL_SOURCE)
                    .withProperties(
                        iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                        iconAllowOverlap(true),
                        iconIgnorePlacement(true),
                        iconImage(LOCATION_GHOST_IMAGE)
                    ), LOCATION_SYMBOL_LAYER
            )
            .withLayerBelow(
                LineLayer(TRACK_SOURCE_LAYER, TRACK_SOURCE).withProperties(
                    lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND),
                    lineWidth(4f), lineColor(fragment!!.trackColour)
                ), GHOST_SYMBOL_LAYER
            )
            .withLayerBelow(
                LineLayer(GHOST_SOURCE_LAYER, GHOST_SOURCE).withProperties(
                    lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND),
                    lineWidth(4f), lineColor(fragment!!.ghostColour)
                ), TRACK_SOURCE_LAYER
            )
                .withLayerBelow(
                LineLayer(ROUTE_SOURCE_LAYER, ROUTE_SOURCE).withProperties(
                    lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND),
                    lineWidth(4f), lineColor(fragment!!.routeColour)
                ), GHOST_SOURCE_LAYER
            ), Style.OnStyleLoaded() {

                Timber.d("onStyleLoaded")

                // The camera only moves when a location is known; with no fix the style's default
                // view is kept, and the marker stays empty until updatePosition runs.
                if (fragment!!.lastLocation != null) {
                    mapboxMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(fragment!!.lastLocation),
                            fragment!!.zoom.toDouble()
                        )
                    )
                    updatePosition()
                }

                // These three calls each launch a coroutine and return at once, so the lines
                // appear later and in no fixed order.
                setGhostPaths()
                setRoutes()
                setTrack()
                mapSearch?.onStyleLoaded(it)
            }
        )
    }

    /**
     * When rotation is on, the camera follows the last fix's bearing at mapboxTilt; when it is
     * off, the camera faces north with no tilt. The change is animated in both cases.
     */
    override fun rotateCameraChanged () {
        if (mapboxMap != null && fragment!!.lastLocation != null) {
            val latLng = LatLng(fragment!!.lastLocation.latitude, fragment!!.lastLocation.longitude)
            val position: CameraPosition = if (fragment!!.isRotateEnabled) {
                CameraPosition.Builder()
                    .target(latLng).bearing(fragment!!.lastLocation.bearing.toDouble()).tilt(
                        mapboxTilt.toDouble())
                    .build()
            } else {
                CameraPosition.Builder()
                    .target(latLng).bearing(0.0).tilt(0.0).build()
            }
            mapboxMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    /**
     * Changes the paint of the existing layer instead of rebuilding the style, which keeps the
     * loaded sources. The style must already be loaded, because both getLayer and style are
     * asserted non-null.
     */
    override fun updateGhostColour() {
        mapboxMap!!.style!!.getLayer(GHOST_SOURCE_LAYER)!!.setProperties(lineColor(fragment!!.ghostColour))
    }

    override fun updateRouteColour() {
        if (mapboxMap != null && fragment != null) {
            mapboxMap!!.style!!.getLayer(ROUTE_SOURCE_LAYER)!!.setProperties(lineColor(fragment!!.routeColour))
        }
    }

    /**
     * The track colour is used twice, for the line and for the tint of the location marker, so
     * both have to be updated.
     */
    override fun updateTrackColour() {
        mapboxMap!!.style!!.getLayer(TRACK_SOURCE_LAYER)!!.setProperties(lineColor(fragment!!.trackColour))

        // update location marker
        val locationMarkerDrawable = ContextCompat.getDrawable(fragment!!.requireContext(), R.drawable.ic_map_location_24dp)!!
        locationMarkerDrawable.setTint(fragment!!.trackColour)
        val locationMarker = SystemUtils.getBitmapFromDrawable(locationMarkerDrawable)

        // Adding an image under an existing name replaces the bitmap, so the symbol layer shows
        // the new tint without being recreated.
        mapboxMap!!.style!!.addImage(LOCATION_MARKER_IMAGE, locationMarker)
    }

    override fun updateTrack() {
        setTrack()
    }

    /**
     * Only moves the marker when a last location exists. The camera is recentred only when
     * centre-to-location is enabled.
     */
    fun updatePosition() {
        Timber.d("updatePosition")
        if (fragment!!.lastLocation != null) {
            locationSymbolsSource?.setGeoJson(
                Point.fromLngLat(
                    fragment!!.lastLocation.longitude,
                    fragment!!.lastLocation.latitude
                )
            )
            if (fragment!!.isCenterToLocationEnabled) {
                val position =
                    CameraPosition.Builder().target(LatLng(fragment!!.lastLocation))
                // Bearing and tilt are only set in rotate mode; otherwise the builder carries just
                // the target.
                if (fragment!!.isRotateEnabled) {
                    position.bearing(fragment!!.lastLocation.bearing.toDouble())
                    position.tilt(mapboxTilt.toDouble())
                }

                // In ambient mode the camera jumps with moveCamera instead of animating.
                if (!fragment!!.isAmbient) {
                    mapboxMap!!.animateCamera(
                        CameraUpdateFactory.newCameraPosition(position.build())
                    )
                } else {
                    mapboxMap!!.moveCamera(
                        CameraUpdateFactory.newCameraPosition(position.build())
                    )
                }
            }
        }
    }

    /**
     * Ghost points and the results of Position use the Google Maps LatLng type, and this turns
     * them into MapLibre's LatLng by copying latitude and longitude.
     */
    private fun convertLatLng (latLng: com.google.android.gms.maps.model.LatLng) : LatLng {
        return LatLng(latLng.latitude, latLng.longitude)
    }

    /**
     * The ghost marker is emptied for any ghost that is not Ghost.NORMAL and for a real-time ghost
     * that has not started. A started ghost whose elapsed time has reached its total is pinned to
     * the last path point.
     */
    fun updateGhostPositions(ghostDetail: Ghost) {
        // type 0 is a real-time ghost
        if (ghostDetail.type == Ghost.NORMAL) {
            ghostDetail as GhostRealTime
            if (ghostDetail.started) {
                // Elapsed seconds are the rounded current time minus timeStart. For example, with
                // timeStart 1000, time 600 and a current time of 1500 s, 500 < 600, so the ghost
                // is still running.
                if (Math.round(
                        System.currentTimeMillis() / 1000.0
                    ) - ghostDetail.timeStart < ghostDetail.time
                ) {
                    Timber.d("ghost percent 1 = %f", ghostDetail.ghostPosition.percent)
                    // On the last point there is no next point to interpolate toward, and point +
                    // 1 would be past the end of ghostpoints. The marker is therefore placed on
                    // that last point.
                    if (ghostDetail.ghostPosition.point == ghostDetail.ghostpoints.size - 1) {
                        val latLng = convertLatLng(ghostDetail.ghostpoints.last())
                        ghostSymbolsSource!!.setGeoJson(Point.fromLngLat(latLng.longitude, latLng.latitude))
                    } else {
                        if (ghostDetail.ghostPosition.percent > 0) {
                            Timber.d("ghost percent 2 = %f", ghostDetail.ghostPosition.percent)
                            val results = FloatArray(1)
                            // distanceBetween writes the segment length in metres to results[0].
                            Location.distanceBetween(
                                ghostDetail.ghostpoints[ghostDetail.ghostPosition.point].latitude,
                                ghostDetail.ghostpoints[ghostDetail.ghostPosition.point].longitude,
                                ghostDetail.ghostpoints[ghostDetail.ghostPosition.point + 1].latitude,
                                ghostDetail.ghostpoints[ghostDetail.ghostPosition.point + 1].longitude,
                                results
                            )
                            // percent is the fraction of the current segment already covered. For
                            // example, a 200 m segment at percent 0.25 gives 50 m, which is passed
                            // on as 0.05 after dividing by 1000. StartLocation(start, end)
                            // supplies the origin and bearing for the offset.
                            val realPos = results[0] * ghostDetail.ghostPosition.percent
                            val start = ghostDetail.ghostpoints[ghostDetail.ghostPosition.point]
                            val end = ghostDetail.ghostpoints[ghostDetail.ghostPosition.point + 1]
                            val loc = Position.StartLocation(start, end)
                            val latLng = convertLatLng(Position.DistanceBearing((realPos/1000).toDouble(),loc.latitude, loc.longitude, loc.bearing.toDouble()))
                            ghostSymbolsSource!!.setGeoJson(
                                Point.fromLngLat(latLng.longitude, latLng.latitude)
                            )
                        } else {
                            // When percent is 0 or below, the ghost sits exactly on its current
                            // point and no interpolation is needed.
                            val latLng = convertLatLng(ghostDetail.ghostpoints[ghostDetail.ghostPosition.point])
                            ghostSymbolsSource!!.setGeoJson(Point.fromLngLat(latLng.longitude, latLng.latitude))
                        }
                    }
                } else {
                    val latLng = convertLatLng(ghostDetail.ghostpoints.last())
                    ghostSymbolsSource!!.setGeoJson(Point.fromLngLat(latLng.longitude, latLng.latitude))
                }
            } else {
                Timber.d("hide ghost")
                ghostSymbolsSource!!.setGeoJson(FeatureCollection.fromFeatures(arrayListOf<Feature>()))
            }
        } else {
            ghostSymbolsSource!!.setGeoJson(FeatureCollection.fromFeatures(arrayListOf<Feature>()))
        }
    }

    /**
     * Does nothing until both the map and trackSource exist. Because trackSource is created in
     * setStyle, a polyline given before that point is dropped.
     */
    fun setTrackFromPolyline (geometry: String) {
        Timber.d("setTrackFromPolyline")
        if (mapboxMap != null && trackSource != null) {
            val path = decodePoly(geometry)
            val lineString = LineString.fromLngLats(path)
            trackSource!!.setGeoJson(lineString)
        }
    }

    /**
     * Decodes the encoded polyline format. Each character minus 63 gives 5 data bits plus a
     * continuation bit (0x20), and chunks are joined low bits first. The lowest bit of each value
     * holds the sign, and values are deltas from the previous point, scaled by 100000. For
     * example, 'A' (65) gives 2, which decodes to +1, or 0.00001 degrees; '@' (64) gives 1, which
     * is odd and decodes to -1. Values come in latitude, longitude pairs, so a string cut short
     * throws StringIndexOutOfBoundsException, and an empty string returns an empty list.
     */
    private fun decodePoly(encoded: String): List<Point> {
        val poly: MutableList<Point> = ArrayList()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0

            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)

            // Turns the zigzag value back into a signed delta: an odd value flips all bits of
            // value shr 1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0

            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)

            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // Point.fromLngLat takes longitude first, the reverse of the order in which the pair
            // was decoded.
            val p =
                Point.fromLngLat(lng.toDouble() / 100000.0, lat.toDouble() / 100000.0)
            poly.add(p)
        }
        return poly
    }

    /**
     * Only runs for a positive recording_id. Any other value leaves the track source as it is.
     */
    fun setTrack() {
        Timber.d("setTrack")
        if (fragment!!.recording_id > 0) {
            val trackingDB = TrackingDatabaseHelper.getInstance(fragment!!.requireContext())
            fragment!!.lifecycleScope.launch {
                val geometry = trackingDB.getTrackPoints(fragment!!.recording_id)

                // Checked again after the query, because onDestroyView or a new setStyle may have
                // changed the map while the coroutine was waiting.
                if (mapboxMap != null && trackSource != null && mapboxMap!!.style != null) {
                    Timber.d("setGeoJson")
                    trackSource!!.setGeoJson(LineString.fromLngLats(geometry))
                }
            }
        }
    }

    /**
     * The query runs inside the fragment's lifecycleScope, so it is cancelled with the fragment.
     * The source is only written once the map and its style still exist.
     */
    fun setGhostPaths() {
        fragment!!.lifecycleScope.launch {
            val ghostsDB = GhostsDatabaseHelper.getInstance(fragment!!.requireContext())
            val geometry = ghostsDB.getAllGhostLines(Ghost.NORMAL)

            if (mapboxMap != null && ghostSource != null && mapboxMap!!.style != null) {
                ghostSource!!.setGeoJson(FeatureCollection.fromFeatures(geometry))
            }
        }
    }

    /**
     * Works the same way as setGhostPaths but loads Ghost.GUIDE lines into routeSource.
     */
    fun setRoutes() {
        fragment!!.lifecycleScope.launch {
            val ghostsDB = GhostsDatabaseHelper.getInstance(fragment!!.requireContext())
            val geometry = ghostsDB.getAllGhostLines(Ghost.GUIDE)

            if (mapboxMap != null && routeSource != null && mapboxMap!!.style != null) {
                routeSource!!.setGeoJson(FeatureCollection.fromFeatures(geometry))
            }
        }
    }

    /**
     * Clears the references so the controller no longer holds the fragment and map, then calls
     * onDestroy on the search helper if one was given.
     */
    fun onDestroyView() {
        fragment = null
        mapboxMap = null
        if (mapSearch != null) mapSearch!!.onDestroy()
    }

    /**
     * Ambient mode hides the background, fill and raster layers and keeps line and symbol layers,
     * so the track, ghosts and markers stay visible. If the style is not yet fully loaded, only
     * the logo setting changes, and the layers loaded later keep their visibility from the style.
     */
    fun ambientModeChanged() {
        Timber.d("updateAmbientMap")
        if (mapboxMap != null) {
            if (fragment!!.isAmbient) {
                mapboxMap!!.uiSettings.setLogoEnabled(false)
                if (mapboxMap!!.style != null && mapboxMap!!.style!!.isFullyLoaded) {
                    val layers = mapboxMap!!.style!!.layers
                    for (i in layers.indices) {
                        if (layers[i] is BackgroundLayer
                            || layers[i] is FillLayer
                            || layers[i] is RasterLayer
                        ) {
                            layers[i].setProperties(visibility(Property.NONE))
                        }
                    }
                }
            } else {
                // Leaving ambient mode restores the same three layer types. Any such layer that
                // the style itself had hidden also becomes visible here.
                mapboxMap!!.uiSettings.setLogoEnabled(true)
                if (mapboxMap!!.style != null && mapboxMap!!.style!!.isFullyLoaded) {
                    val layers = mapboxMap!!.style!!.layers
                    for (i in layers.indices) {
                        if (layers[i] is BackgroundLayer
                            || layers[i] is FillLayer
                            || layers[i] is RasterLayer
                        ) {
                            layers[i].setProperties(visibility(Property.VISIBLE))
                        }
                    }
                }
            }
        }
    }

    /**
     * These IDs link everything together: layers find their source by string, and symbol layers
     * find their bitmap by image name, so renaming one side alone breaks the link.
     */
    companion object {
        private const val LOCATION_SYMBOL_SOURCE = "location-symbol-source-id"
        private const val LOCATION_SYMBOL_LAYER = "location-symbol-layer-id"
        private const val LOCATION_MARKER_IMAGE = "location-marker-image"
        private const val LOCATION_GHOST_IMAGE = "ghost-marker-image"
        private const val LOCATION_PIN_IMAGE = "location-pin-image"
        private const val GHOST_SYMBOL_SOURCE = "ghost-symbol-source-id"
        private const val GHOST_SYMBOL_LAYER = "ghost-symbol-layer-id"


        private const val TRACK_SOURCE = "track-source-id"
        private const val TRACK_SOURCE_LAYER = "track-layer-id"
        private const val ROUTE_SOURCE = "route-source-id"
        private const val ROUTE_SOURCE_LAYER = "route-layer-id"
        private const val GHOST_SOURCE = "ghost-source-id"
        private const val GHOST_SOURCE_LAYER = "ghost-layer-id"
    }
}

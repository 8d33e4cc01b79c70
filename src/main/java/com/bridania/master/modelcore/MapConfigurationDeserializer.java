/*
 * Turns a raw JSON document into MapConfiguration objects, one for each entry in the "maps" array
 * under the "iOS" object. For each entry it copies zooms, optional bounds and asset folder, maps
 * the map_type string to an integer type key, and uses the array index as id and sort order. A
 * single try wraps the whole loop, so the first parse failure ends it. The list built so far,
 * possibly empty, is returned.
 */
package com.bridania.master.modelcore;

import com.bridania.master.map.MapConfiguration;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapConfigurationDeserializer {

    private static final String logTag = "MapConfigurationDeserializer";

    /**
     * Integer type keys passed to setTypeKey, chosen from map_type or from the presence of
     * kml_url.
     */
    private static final int TYPE_BASIC = 0;
    private static final int TYPE_GPS = 1;
    private static final int TYPE_PARKING = 2;
    private static final int TYPE_FRIENDFINDER = 3;
    private static final int TYPE_ROADTRIP = 4;
    private static final int TYPE_EMPLOYEE = 5;
    private static final int TYPE_KML = 6;
    private static final int TYPE_VENUE_COVERS_CATEGORIES = 1001;

    public List<MapConfiguration> parseMapConfigJson(final String pmRawJson) {

        List<MapConfiguration> configs = new ArrayList<>();

        // One entry missing a required key (any key read with getInt, getLong or getString) aborts
        // that entry and all later ones. Earlier entries stay in the returned list.
        try {

            JSONObject jsonObject = new JSONObject(pmRawJson);
            String kmlUrl;

            // The maps are taken from the "iOS" object.
            JSONObject iosObject = jsonObject.getJSONObject("iOS");
            JSONArray mapsArray = iosObject.getJSONArray("maps");

            for (int i=0; i<mapsArray.length(); i++) {

                MapConfiguration mapConfiguration = new MapConfiguration();

                JSONObject map = mapsArray.getJSONObject(i);

                int appId = map.getInt("app_id");
                String plMapType = map.getString("map_type");
                long plInitZoom = map.getLong("initial_zoom");
                long plMaxZoom = map.getLong("max_zoom");
                long plMinZoom = map.getLong("min_zoom");
                int typeKey = 0;

                // isNull is true both when asset_url is absent and when it is JSON null, so the
                // folder is set only for a real value.
                if (!map.isNull("asset_url")) {
                    String url = map.getString("asset_url");
                    mapConfiguration.setImageResourceFolder(getSeededFileName(url));
                }

                // Every type except "basic" must carry a coordinates object with all four corners,
                // including kml and category maps. Otherwise a JSONException ends parsing.
                if (!plMapType.equals("basic")) {
                    JSONObject coords = map.getJSONObject("coordinates");
                    double neLat = coords.getDouble("ne_lat");
                    double neLon = coords.getDouble("ne_lon");
                    double swLat = coords.getDouble("sw_lat");
                    double swLon = coords.getDouble("sw_lon");
                    mapConfiguration.setNELat(neLat);
                    mapConfiguration.setNELon(neLon);
                    mapConfiguration.setSWLat(swLat);
                    mapConfiguration.setSWLon(swLon);
                }

                // Order matters: the kml_url check comes before "category". So map_type "category"
                // with kml_url set becomes TYPE_KML (6), not 1001. Any other unrecognised type
                // without kml_url falls to TYPE_BASIC.
                if (plMapType.equals("gps")) {
                    typeKey = TYPE_GPS;
                } else if (plMapType.equals("parking")) {
                    typeKey = TYPE_PARKING;
                } else if (plMapType.equals("friend_finder")) {
                    typeKey = TYPE_FRIENDFINDER;
                } else if (plMapType.equals("roadtrip")) {
                    typeKey = TYPE_ROADTRIP;
                } else if (plMapType.equals("employee")) {
                    typeKey = TYPE_EMPLOYEE;
                } else if (!map.isNull("kml_url")) {
                    typeKey = TYPE_KML;
                    kmlUrl = map.getString("kml_url");
                    mapConfiguration.setKmlUrls(kmlUrl);
                } else if (plMapType.equals("category")) {
                    typeKey = TYPE_VENUE_COVERS_CATEGORIES;
                } else {
                    typeKey = TYPE_BASIC;
                }

                if (!map.isNull("pinGroupingEnabled")) {
                    mapConfiguration.setIsPinGroupingEnabled(map.getBoolean("pinGroupingEnabled"));
                }

                //set the basic things
                mapConfiguration.setId(i);
                mapConfiguration.setAppId(appId);
                mapConfiguration.setTypeKey(typeKey);
                mapConfiguration.setSortOrder(i);
                String identifier = map.getString("identifier");
                // Hyphens become underscores, for example "main-stage" becomes "main_stage".
                identifier = identifier.replace("-", "_");
                mapConfiguration.setLocalKey(identifier);
                mapConfiguration.setInitialZoom(plInitZoom);
                mapConfiguration.setMaxZoom(plMaxZoom);
                mapConfiguration.setMinZoom(plMinZoom);
                mapConfiguration.setDisplayName(map.getString("display_name"));
                // The update key is the raw map_type string, not the numeric type key.
                mapConfiguration.setUpdateKey(map.getString("map_type"));
                mapConfiguration.setInitialVersionNumber(map.getInt("MapVersionNumber"));

                configs.add(mapConfiguration);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return configs;
    }

    /**
     * Keeps the last path segment and removes ".zip" from it, so ".../maps/stage_a.zip" gives
     * "stage_a". Java's split drops trailing empty strings, so "a/b/" gives "b". A null URL
     * throws.
     */
    public String getSeededFileName(final String pmUrl) {
        String requiredLocation = "";
        String[] splitUrl = pmUrl.split("/");
        requiredLocation = splitUrl[splitUrl.length - 1];

        try {
            requiredLocation = requiredLocation.replace(".zip", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return requiredLocation;
    }

    public boolean isLocalized() {
        return PreferencesFactory.getActiveAppPreferences().isLocalizedPackage();
    }
}

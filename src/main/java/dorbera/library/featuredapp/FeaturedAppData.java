package dorbera.library.featuredapp;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import dorbera.util.AppHelper;

/**
 * One featured app and, as statics, the shared list of them read from the feed.
 */
public class FeaturedAppData {
    /**
     * setJson swaps in a whole new list rather than editing this one, so a holder of the old list
     * never sees it change. Volatile makes the new list visible to other threads.
     */
    public static volatile List<FeaturedAppData> apps = new ArrayList<>();
    /**
     * Read by setJson and getPrefKey, so set it before either is called.
     */
    private static boolean isApp = true;

    public final String name;
    public final String packageName;

    FeaturedAppData(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    /**
     * Whether the host is an app or a game: picks the feed's list and the version key.
     */
    public static void setIsApp(boolean app) {
        isApp = app;
    }

    public static String getPrefKey() {
        return isApp ? "featured_app_version_count" : "featured_game_version_count";
    }

    /**
     * Downloads the feed from the setting featured_app_json_url; "" when it is missing or the
     * download fails.
     */
    public static String fetchDefaultJson() {
        String url = AppHelper.getValue("featured_app_json_url");
        if (url == null)
            return "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A read into a non-empty buffer returns at least one byte or -1 at the end, so
                // stopping at 0 never cuts the feed short.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                // Always decoded as UTF-8, whatever charset the response names.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            // A refused connection or an HTTP error status both end here, because getInputStream
            // throws on error codes.
            return "";
        }
    }

    /**
     * Fills apps from a feed {"apps": [...], "games": [...]} of {"name": ..., "package": ...}
     * entries; a feed that doesn't parse leaves it empty.
     */
    public static void setJson(String json) {
        List<FeaturedAppData> list = new ArrayList<>();
        try {
            // A feed without the list for the current kind throws here and leaves the list empty.
            JSONArray entries = new JSONObject(json).getJSONArray(isApp ? "apps" : "games");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // getString throws on a missing key, so one entry without "package" discards the
                // whole feed.
                list.add(new FeaturedAppData(entry.getString("name"), entry.getString("package")));
            }
        } catch (JSONException ex) {
            // All or nothing: entries parsed before the failure are dropped too.
            list.clear();
        }
        apps = list;
    }

    /**
     * How many of the featured apps are not installed on this device.
     */
    public static int getCount(Context context) {
        int count = 0;
        for (FeaturedAppData app : apps) {
            try {
                // Throws for a package that isn't installed; only those are counted. Notes and
                // Maps with Maps installed give 1.
                context.getPackageManager().getPackageInfo(app.packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Tests the featured-apps path end to end. A local HTTP server serves FEED and counts downloads,
 * and BadgeButton is shown in a host activity where it is expected to load, store and parse the
 * feed. FeaturedAppData and FeaturedAppActivity are also called directly. setUp resets the static
 * list and isApp because both are static and would carry over between tests, and AppHelper.init
 * lets getValue read the host's settings.
 */
package dorbera.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import dorbera.library.featuredapp.FeaturedAppActivity;
import dorbera.library.featuredapp.FeaturedAppData;
import dorbera.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class BadgeButtonTest {
    /**
     * FEED holds two apps and one game, so isApp decides whether setJson yields two entries or
     * one.
     */
    private static final String FEED = "{\"apps\": [{\"name\": \"Notes\", \"package\": \"com.example.notes\"}, {\"name\": \"Maps\", \"package\": \"com.example.maps\"}],"
            + " \"games\": [{\"name\": \"Chess\", \"package\": \"com.example.chess\"}]}";

    /**
     * The server handler runs on the server's thread while the test thread reads the count, hence
     * the atomic.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private Activity host;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/featured_apps.json", exchange -> {
            downloads.incrementAndGet();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A list left by an earlier test would end showButton's wait at once, before the button's
        // data thread finishes.
        FeaturedAppData.apps = new ArrayList<>();
        FeaturedAppData.setIsApp(true);
        host = Robolectric.setupActivity(Activity.class);
        AppHelper.init(host);
        preferences = PreferenceManager.getDefaultSharedPreferences(host);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A BadgeButton as the README's host shows it, once its data thread has filled the list. */
    private BadgeButton showButton() throws InterruptedException {
        BadgeButton button = new BadgeButton(host);
        button.setText("More apps");
        host.setContentView(button);
        // The loop polls up to 500 times at 10 ms, about five seconds, and does not fail on
        // timeout; the later asserts do. Idling the main looper then runs what was posted to it.
        for (int i = 0; i < 500 && FeaturedAppData.apps.isEmpty(); i++)
            Thread.sleep(10);
        shadowOf(getMainLooper()).idle();
        return button;
    }

    @Test
    public void buttonLoadsTheFeedCountsMissingAppsAndOpensTheScreen() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.maps";
        shadowOf(host.getPackageManager()).installPackage(installed);
        BadgeButton button = showButton();
        assertEquals(2, FeaturedAppData.apps.size());
        // Maps is installed, so only Notes counts as missing: two entries minus one installed
        // gives 1.
        assertEquals(1, FeaturedAppData.getCount(host));
        // The raw feed is kept in preferences, together with a version count of 0 under the app
        // key.
        assertEquals(FEED, preferences.getString("sp_last_featured_app_json_data", null));
        assertEquals(0, preferences.getInt("featured_app_version_count", -1));

        // A click opens the featured-app screen, and a long click toasts the button's text.
        button.performClick();
        assertEquals(FeaturedAppActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        button.performLongClick();
        assertEquals("More apps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topIconChangesOnlyWhileTheButtonIsAttached() throws Exception {
        BadgeButton button = showButton();
        // Focus starts the icon change. After five idle seconds the top compound drawable should
        // be a different object.
        button.onWindowFocusChanged(true);
        Drawable icon = button.getCompoundDrawables()[1];
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(icon, button.getCompoundDrawables()[1]);

        ((ViewGroup) button.getParent()).removeView(button);
        icon = button.getCompoundDrawables()[1];
        // While detached, ten idle seconds leave the same drawable, so the change runs only while
        // the button is attached.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(icon, button.getCompoundDrawables()[1]);

        // Attaching again resumes the change without a new focus event.
        host.setContentView(button);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(icon, button.getCompoundDrawables()[1]);
    }

    @Test
    public void storedFeedIsReusedUnlessItsCountIsBelowTheCurrentOne() throws Exception {
        String stored = "{\"apps\": [{\"name\": \"Old\", \"package\": \"com.example.old\"}]}";
        // The stored count 0 equals the current count, so the stored feed is parsed and the server
        // is never hit.
        preferences.edit().putString("sp_last_featured_app_json_data", stored).putInt("featured_app_version_count", 0).commit();
        showButton();
        assertEquals(0, downloads.get());
        assertEquals("Old", FeaturedAppData.apps.get(0).name);

        // Emptied so that the second showButton waits for the new load.
        FeaturedAppData.apps = new ArrayList<>();
        // A stored count of -1 is below the current one, so the button downloads once and the
        // two-app feed replaces Old.
        preferences.edit().putInt("featured_app_version_count", -1).commit();
        showButton();
        assertEquals(1, downloads.get());
        assertEquals(2, FeaturedAppData.apps.size());
    }

    @Test
    public void feedListFollowsIsAppAndFailuresLeaveNothing() {
        FeaturedAppData.setIsApp(false);
        // With isApp false, setJson reads the games list, which gives Chess.
        FeaturedAppData.setJson(FEED);
        assertEquals("Chess", FeaturedAppData.apps.get(0).name);
        // An entry without a package throws JSONException, so the list ends empty rather than
        // partly filled.
        FeaturedAppData.setJson("{\"games\": [{\"name\": \"No package\"}]}");
        assertTrue(FeaturedAppData.apps.isEmpty());

        // With the server stopped the connection fails, and fetchDefaultJson takes its IOException
        // path.
        server.stop(0);
        assertEquals("", FeaturedAppData.fetchDefaultJson());
    }

    @Test
    public void screenListsTheNamesAndOpensTheStorePage() {
        FeaturedAppData.setJson(FEED);
        FeaturedAppActivity screen = Robolectric.setupActivity(FeaturedAppActivity.class);
        ListView list = screen.getListView();
        assertEquals("Maps", list.getAdapter().getItem(1));
        // This clicks position 1 with id 1 and no view, which opens the Maps store page.
        list.performItemClick(null, 1, 1);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.maps", store.getDataString());
    }
}

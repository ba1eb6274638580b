/*
 * Runs every test once for each of the three map screens. Each screen is opened through its
 * launcher intent, and the page load that the shadow WebView does not perform is replayed by
 * calling its client's start and finish callbacks. The tests then act as the page and the system
 * would: they call the bridge by reflection, answer permission requests, send simulated location
 * fixes, click menu items and change the lifecycle state. Results are read from the last URL the
 * activity loaded, which is a javascript: call when it talks to the page, from the number of
 * location listeners and from the intents and dialogs that appear. The main looper is idled before
 * the checks so that work the activity posted to it has run first.
 */
package us.belberen.ghanamaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Tests each of the three map screens, started from the launcher as a user
 * starts them, with the page's calls made through the "andromomap" bridge.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * The name pattern labels each run with its screen name, e.g. "Map34984".
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Map34983"}, {"Map34984"}, {"Map34985"}});
    }

    private final String screen;
    private Application application;
    private ShadowLocationManager locationManager;
    /**
     * The controller is kept so that tests can pause, resume and rotate the same activity later.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private WebView webView;

    public MapScreensTest(String screen) {
        this.screen = screen;
    }

    /**
     * The application and location manager are fetched fresh for each test, since Robolectric
     * resets them between tests.
     */
    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
    }

    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        ResolveInfo found = null;
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                found = info;
            }
        }
        assertNotNull(screen + " is not a launcher activity", found);
        Intent intent = new Intent(launcher).setClassName(application, found.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The unchecked cast does not check anything at run time. A launcher activity that does
        // not extend AndromoActivity fails only when controller.get() is assigned.
        Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(found.activityInfo.name);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewMap);
    }

    private void startAndLoad() throws Exception {
        start();
        loadPage();
    }

    /** What WebView does when the page loads: the client hears of its start, then its finish. */
    private void loadPage() {
        // loadUrl comes first so that the last loaded URL is the page again. Later checks for a
        // javascript: call then show a call made after this load.
        webView.loadUrl(pageUrl());
        web().getWebViewClient().onPageStarted(webView, pageUrl(), null);
        web().getWebViewClient().onPageFinished(webView, pageUrl());
        idle();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Runs every task queued on the main looper, which Robolectric keeps paused until a test idles
     * it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every bridge argument is typed as double, matching the two-argument bridge methods, e.g.
     * isNavigationAppAvailable(5.6037, -0.187). Calls without arguments look up a method with no
     * parameters.
     */
    private Object page(String method, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("andromomap");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, double.class);
        Object result = bridge.getClass().getMethod(method, types).invoke(bridge, args);
        idle();
        return result;
    }

    private String pageUrl() {
        return "file:///android_asset/" + screen + "/map.html";
    }

    private void grant() {
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /**
     * The number of registered update listeners shows whether the screen is currently asking for
     * locations.
     */
    private int listeners() {
        return locationManager.getLocationUpdateListeners().size();
    }

    /**
     * An accuracy of 0 or less is never set, so the fix reports no accuracy, as
     * fixWithoutAccuracyReplacesHeldFix needs.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        if (accuracy > 0) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    private MenuItem refreshItem() {
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void startsFromLauncherWithItsPageAndBridge() throws Exception {
        start();
        // The title string is looked up by name, e.g. Map34983_activity_title.
        int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(pageUrl(), web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(web().getJavascriptInterface("andromomap"));
        // The ad area is hidden because the ad loader used here never shows an ad.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        try (InputStream in = activity.getAssets().open(screen + "/map.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<script src=\"../map.js\">"));
        }
        activity.getAssets().open("map.js").close();
    }

    @Test
    public void pageLoadStartsUpdatesWhenPermissionsAreHeld() throws Exception {
        grant();
        startAndLoad();
        assertEquals(1, listeners());
        // With both permissions already held, the page load starts updates without asking for
        // anything.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageLoadRequestsBothPermissionsAndResultDecides() throws Exception {
        startAndLoad();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(0, listeners());

        // Fine location granted but coarse denied still counts as a refusal: the page is told to
        // hide my location and no updates start.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
        assertEquals(0, listeners());

        // Reloading the page URL clears the previous javascript: call, so the next check sees a
        // new hideMyLocation call. An empty result, as when the request is interrupted, is also
        // treated as a refusal.
        webView.loadUrl(pageUrl());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        idle();
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());

        // The permissions are granted in the shadow as well as in the result arrays, so the state
        // the activity can check agrees with the result.
        grant();
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, listeners());
    }

    /**
     * When the rationale flag is set for fine location, the page load shows the explanation dialog
     * rather than asking for permission at once.
     */
    private AlertDialog rationaleDialog() throws Exception {
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        startAndLoad();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.location_permission_request), message.getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        return dialog;
    }

    @Test
    public void rationaleDialogOkRequestsPermissions() throws Exception {
        // Pressing OK is what makes the request, with the same request code 1.
        rationaleDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void rationaleDialogCancelOrBackHidesMyLocation() throws Exception {
        rationaleDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The reset makes getLatestDialog return only the dialog shown by the second page load,
        // which still shows one because the rationale flag stays set.
        ShadowDialog.reset();
        loadPage();
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
    }

    @Test
    public void firstFixIsSilentAndRefreshReportsOnlyBetterFixes() throws Exception {
        grant();
        startAndLoad();
        // Before any fix the bridge reports no location, with 0.0 for both coordinates.
        assertEquals(false, page("isLocationAvailable"));
        assertEquals(0.0, page("getLatitude"));
        assertEquals(0.0, page("getLongitude"));

        // The first fix is stored with no page call, since the last URL is still the page, and
        // updates stop after that single fix.
        locationManager.simulateLocation(fix(5.6037, -0.187, 50f));
        idle();
        assertEquals(pageUrl(), web().getLastLoadedUrl());
        assertEquals(0, listeners());
        assertEquals(true, page("isLocationAvailable"));
        assertEquals(5.6037, page("getLatitude"));
        assertEquals(-0.187, page("getLongitude"));

        // Each refresh registers one listener again for a single fix.
        page("refreshCurrentLocation");
        assertEquals(1, listeners());
        // 0.5 m better is not a metre better: the held fix stays.
        locationManager.simulateLocation(fix(6.0, -1.0, 49.5f));
        idle();
        // false tells the page that the held fix was kept, and the listener is already removed.
        assertEquals("javascript:refreshCurrentLocationMarker(false)", web().getLastLoadedUrl());
        assertEquals(5.6037, page("getLatitude"));
        assertEquals(0, listeners());

        page("refreshCurrentLocation");
        // 40 m is 10 m better than the held 50 m, so the new fix replaces it and the page is told
        // true.
        locationManager.simulateLocation(fix(6.6885, -1.6244, 40f));
        idle();
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
        assertEquals(6.6885, page("getLatitude"));
        assertEquals(-1.6244, page("getLongitude"));

        page("refreshCurrentLocation");
        assertEquals(1, listeners());
        // Stopping removes the listener even though no fix has arrived.
        page("stopLocationRequest");
        assertEquals(0, listeners());
    }

    @Test
    public void fixWithoutAccuracyReplacesHeldFix() throws Exception {
        grant();
        startAndLoad();
        locationManager.simulateLocation(fix(5.6037, -0.187, 10f));
        idle();
        page("refreshCurrentLocation");
        // A fix with no accuracy replaces even a held fix of 10 m.
        locationManager.simulateLocation(fix(4.8845, -1.7554, 0f));
        idle();
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
        assertEquals(4.8845, page("getLatitude"));
    }

    /** Page calls as WebView makes them: on its bridge thread, whose looper the test holds. */
    private void onBridgeThread(Looper bridge, String... methods) {
        Object andromomap = web().getJavascriptInterface("andromomap");
        for (String method : methods) {
            // Each call is posted to the bridge looper in order, the bridge looper is run, and
            // then the main looper runs whatever those calls handed over to it.
            new Handler(bridge).post(() -> {
                try {
                    andromomap.getClass().getMethod(method).invoke(andromomap);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
        }
        shadowOf(bridge).idle();
        idle();
    }

    @Test
    public void bridgeThreadCallsRunOnTheMainThread() throws Exception {
        grant();
        startAndLoad();
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        // The bridge looper is paused so that posted calls run only when onBridgeThread idles it.
        shadowOf(bridge.getLooper()).pause();

        // Refresh followed by stop, both from the bridge thread, leaves no listener, so their
        // order is kept after they reach the main thread.
        onBridgeThread(bridge.getLooper(), "refreshCurrentLocation", "stopLocationRequest");
        assertEquals(0, listeners());

        // The fix reaches the page with the bridge thread busy elsewhere.
        onBridgeThread(bridge.getLooper(), "refreshCurrentLocation");
        locationManager.simulateLocation(fix(5.6037, -0.187, 10f));
        idle();
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());

        // With fine location denied and the rationale flag set, a refresh from the bridge shows
        // the explanation dialog.
        shadowOf(application).denyPermissions(ACCESS_FINE_LOCATION);
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        onBridgeThread(bridge.getLooper(), "refreshCurrentLocation");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's handler is on the main looper, which shows the dialog was built on the main
        // thread and not on the bridge thread.
        assertSame(Looper.getMainLooper(), dialog.getWindow().getDecorView().getHandler().getLooper());
        bridge.quit();
    }

    @Test
    public void navigationNeedsAnAppThatTakesTheUri() throws Exception {
        startAndLoad();
        // No installed app handles the google.navigation URI yet, so navigation is reported as
        // unavailable.
        assertEquals(false, page("isNavigationAppAvailable", 5.6037, -0.187));

        // The navigator exists only in the shadow package manager. Its filter of VIEW, DEFAULT and
        // the scheme is what makes the URI resolve.
        ComponentName navigator = new ComponentName("com.example.navigator", "com.example.navigator.Navigate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(navigator);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(navigator, filter);
        assertEquals(true, page("isNavigationAppAvailable", 5.6037, -0.187));

        page("navigateToLocation", 5.6037, -0.187);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The coordinates are placed in the URI after "q=" in latitude,longitude order.
        assertEquals("google.navigation:q=5.6037,-0.187", started.getDataString());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() throws Exception {
        start();
        web().getWebViewClient().onPageStarted(webView, pageUrl(), null);
        // While the page is loading, the refresh item shows its expanded action view as progress,
        // and it collapses once the load finishes.
        assertTrue(refreshItem().isActionViewExpanded());
        web().getWebViewClient().onPageFinished(webView, pageUrl());
        assertFalse(refreshItem().isActionViewExpanded());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, web().getReloadInvocations());

        // A menu built after the load began shows the progress too.
        web().getWebViewClient().onPageStarted(webView, pageUrl(), null);
        // The menu is rebuilt from a posted task, so the idle comes before the check.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(refreshItem().isActionViewExpanded());
    }

    @Test
    public void rotationKeepsScreenAndClosesInfoWindow() throws Exception {
        startAndLoad();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping the width and height in dp, together with the landscape orientation, imitates a
        // real rotation.
        rotated.screenWidthDp = rotated.screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        idle();
        // The same instance means the activity handled the change itself rather than being
        // recreated, and it still tells the page to close its open info window.
        assertSame(activity, controller.get());
        assertEquals("javascript:closeActiveInfoWindow()", web().getLastLoadedUrl());
    }

    @Test
    public void pauseStopsUpdatesAndPausesPage() throws Exception {
        grant();
        startAndLoad();
        assertEquals(1, listeners());
        // Pausing pauses the WebView and removes the location listener, and resuming resumes the
        // WebView.
        controller.pause();
        assertTrue(web().wasOnPauseCalled());
        assertEquals(0, listeners());
        controller.resume();
        assertTrue(web().wasOnResumeCalled());
    }

    @Test
    public void upOpensTheParentWhereThereIsOne() throws Exception {
        start();
        boolean up = (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        // Map34983 is the screen the others go Up to, and it shows no Up arrow itself.
        if (screen.equals("Map34983")) {
            assertFalse(up);
            return;
        }
        assertTrue(up);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent parent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Map34983.class.getName(), parent.getComponent().getClassName());
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Up starts Map34983 with CLEAR_TOP and finishes the current screen.
        assertTrue(activity.isFinishing());
    }
}

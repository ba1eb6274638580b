/*
 * Hosts the map screen, a WebView showing a bundled HTML map, and feeds it the device location.
 * onCreate loads the page and exposes JavaScriptInterface to it. When the page finishes,
 * PageLoadListener checks the location permissions and either asks for them (request code 1,
 * answered in onRequestPermissionsResult) or calls startLocationUpdates. onLocationChanged stores
 * fixes in lastLocation and calls back into the page through javascript: URLs, and the page reads
 * the coordinates back through the bridge getters. The flags awaitingFirstFix, pageLoading and
 * locationEnabled are shared with PageLoadListener and the dialog listeners, which set or read
 * them directly.
 */
package us.belberen.ghanamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map34983 extends AndromoActivity implements LocationListener {

    /**
     * Both permissions are always requested together with request code 1, which
     * onRequestPermissionsResult matches; LocationPermissionDialogListener uses the same array.
     */
    static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    /**
     * -1 marks the mode as not yet resolved; onCreate fills it in only while it still holds -1.
     */
    int adMode = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every animation call checks it first.
     */
    MenuItem refreshMenuItem;
    private int index = -1;
    WebView webView = null;
    /**
     * Volatile because it is written by main-thread location callbacks and read by the JavaScript
     * bridge methods, which run on the WebView's own thread.
     */
    private volatile Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Gates every location path: while false, no updates start and the bridge reports no location
     * and zero coordinates.
     */
    boolean locationEnabled = true;
    /**
     * While true, the next update asks only for coarse accuracy, and the first fix is stored
     * without notifying the page. PageLoadListener sets it on every page load; the first fix or a
     * page-initiated refresh clears it.
     */
    boolean awaitingFirstFix = true;
    /**
     * Set by PageLoadListener so a menu created while the page is still loading can start the
     * refresh animation late.
     */
    boolean pageLoading = false;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34983_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.adMode == -1) {
            this.adMode = AdModeProvider.getMode(this);
        }
        setToolbarTitle(R.string.Map34983_activity_title);
        this.webView = findViewById(R.id.webViewMap);
        if (this.webView != null) {
            // JavaScript is required both by the map page and by the javascript: URLs this
            // activity loads to call into it.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page reaches the bridge under the name andromomap.
            this.webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            // This client's onPageFinished is what first requests the location, so it must be set
            // before the page loads.
            this.webView.setWebViewClient(new PageLoadListener(this));
            this.webView.loadUrl("file:///android_asset/Map34983/map.html");
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.webView != null) {
            // Closes any open info window on the map after a configuration change.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Map34983.this.webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // The expanded refresh item serves as the loading indicator; PageLoadListener
            // collapses it when the page finishes.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // Covers the case where onPageStarted fired before the menu existed and found no item to
        // animate.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading runs PageLoadListener again, which resets awaitingFirstFix and repeats
                // the permission check and location request.
                this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and removes the location listener; onResume resumes the WebView but
        // does not restart updates, so location resumes only when the page or a reload asks for
        // it.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView == null) {
            return;
        }
        try {
            // Looks up a public no-argument WebView method by name; any lookup or call failure is
            // swallowed, so a missing method is a silent no-op.
            Method method = WebView.class.getMethod(methodName);
            if (method != null) {
                method.invoke(this.webView);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    private void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates has run, so calling this earlier
        // does nothing.
        if (this.locationEnabled && this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as a denial, and every entry must be granted:
                // [GRANTED, DENIED] gives false.
                boolean granted = grantResults.length > 0;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    startLocationUpdates();
                    return;
                }
                // Permission not granted. Inform the map that location is not available.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Map34983.this.webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                return;
            default:
                // Request codes other than 1 are not this screen's, so they go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final void startLocationUpdates() {
        if (this.locationEnabled) {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                Criteria criteria = new Criteria();
                // While awaitingFirstFix is set, coarse accuracy is asked for; otherwise fine
                // accuracy.
                if (this.awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers are considered; a null provider means nothing is
                // registered and lastLocation is left unchanged.
                String provider = this.locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // Zero time and zero distance mean every update is delivered; this activity is
                    // the listener, so removeUpdates(this) cancels it.
                    this.locationManager.requestLocationUpdates(provider, 0, 0.0f, this);
                    // Seeds lastLocation with the cached fix, which may be null and then replaces
                    // any earlier value.
                    this.lastLocation = this.locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (this.locationEnabled && location != null) {
            // The first fix is stored and updates stop without notifying the page; the page can
            // still read it through the bridge getters.
            if (this.awaitingFirstFix) {
                this.lastLocation = location;
                stopLocationUpdates();
                this.awaitingFirstFix = false;
                return;
            }
            boolean locationUpdated = false;
            if (this.webView != null) {
                if (this.lastLocation == null) {
                    locationUpdated = true;
                    this.lastLocation = location;
                } else if (location.hasAccuracy() && this.lastLocation.hasAccuracy()) {
                    // A smaller accuracy radius is better, and the float difference is truncated
                    // toward zero before the test. New 8.0 m vs old 10.0 m gives -2, so the fix is
                    // replaced; new 9.5 m vs old 10.2 m gives -0.7, which truncates to 0, so the
                    // old fix is kept.
                    if (((int) (location.getAccuracy() - this.lastLocation.getAccuracy())) < 0) {
                        locationUpdated = true;
                        this.lastLocation = location;
                    } else {
                        locationUpdated = false;
                    }
                } else {
                    // If either fix lacks an accuracy value, the new one is accepted.
                    locationUpdated = true;
                    this.lastLocation = location;
                }
                // The page is told whether the stored location changed, so it can decide whether
                // to move the marker.
                if (locationUpdated) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Map34983.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Map34983.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                        }
                    });
                }
                // Updates stop after each handled fix, so each refresh request yields a single
                // reading.
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public class JavaScriptInterface {

        @android.webkit.JavascriptInterface
        public double getLatitude() {
            // Returns 0.0 when there is no fix, so the page has to call isLocationAvailable to
            // tell that apart from a real zero coordinate.
            if (Map34983.this.locationEnabled && Map34983.this.lastLocation != null) {
                return Map34983.this.lastLocation.getLatitude();
            }
            return 0.0d;
        }

        @android.webkit.JavascriptInterface
        public double getLongitude() {
            if (Map34983.this.locationEnabled && Map34983.this.lastLocation != null) {
                return Map34983.this.lastLocation.getLongitude();
            }
            return 0.0d;
        }

        @android.webkit.JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls in on the WebView's bridge thread. The permission dialog and the
            // location listener belong on the main thread, so the call is handed over there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reposted call runs on the main looper, so it passes the check above
                        // and does the actual work.
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (Map34983.this.locationEnabled) {
                // Clearing the flag makes startLocationUpdates ask for fine accuracy and sends the
                // next fix straight to the comparison that notifies the page.
                Map34983.this.awaitingFirstFix = false;
                // Both permissions must be granted; either one missing starts the request flow.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Map34983.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Map34983.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Check Permissions Now
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map34983.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Map34983.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Provide an additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check "Don't ask again", and didn't revoke the
                        // permission from the app's settings.
                        String locationRequest = Map34983.this.getString(R.string.location_permission_request);
                        // One listener handles both buttons: OK requests the permissions and
                        // Cancel hides the location on the map. The cancel listener does the same
                        // hiding when the dialog is dismissed with back or an outside tap.
                        DialogInterface.OnClickListener listener = new LocationPermissionDialogListener(Map34983.this);
                        DialogInterface.OnCancelListener cancelListener = new LocationPermissionCancelListener(Map34983.this);
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Map34983.this).setMessage(locationRequest)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // There's no rationale. Request the permission.
                        ActivityCompat.requestPermissions(Map34983.this,
                                locationPermissions,
                                1);
                    }
                } else {
                    // We already have the permission.
                    Map34983.this.startLocationUpdates();
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void stopLocationRequest() {
            if (Map34983.this.locationEnabled) {
                // Handed to the main thread too, so it comes after a refresh the page asked for
                // first.
                Map34983.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map34983.this.stopLocationUpdates();
                    }
                });
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isLocationAvailable() {
            // Becomes true as soon as any fix is stored, including the cached last-known location.
            return Map34983.this.locationEnabled && Map34983.this.lastLocation != null;
        }

        @android.webkit.JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (!Map34983.this.locationEnabled) {
                return false;
            }
            // The coordinates are concatenated with Double.toString, so 5.6 and -0.19 give
            // google.navigation:q=5.6,-0.19. The result is true if at least one activity handles
            // that URI.
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
            List<ResolveInfo> appList = Map34983.this.getPackageManager().queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return appList.size() > 0;
        }

        @android.webkit.JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (Map34983.this.locationEnabled) {
                // Builds the same intent that isNavigationAppAvailable checks, so the page can
                // test it first; the activity is then started directly.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                Map34983.this.startActivity(mapIntent);
            }
        }
    }
}

/*
 * Shows a map page from the app's assets in a WebView and feeds it the device location through a
 * JavaScript bridge named andromomap. Each page load ends in onPageFinished, which checks both
 * location permissions and then either asks for them, with a rationale dialog when the system
 * calls for one, or starts a location request. The permission result, the dialog buttons and the
 * page's own refreshCurrentLocation call all lead either to startLocationUpdates or to the page's
 * hideMyLocation function. Fixes arrive in onLocationChanged, which keeps one in lastLocation,
 * stops updates and tells the page to redraw its marker; the page then reads the coordinates back
 * through the bridge getters. The shared awaitingFirstFix flag makes the first request after a
 * load coarse and silent, and makes later requests fine and reported to the page.
 */
package us.belberen.ghanamaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Acts as its own LocationListener, so this same instance is passed to requestLocationUpdates and
 * to removeUpdates; only onLocationChanged does any work.
 */
public class Map34984 extends AndromoActivity implements LocationListener {

    /**
     * Request code that ties each requestPermissions call to the matching branch in
     * onRequestPermissionsResult; any other code goes to the superclass.
     */
    private static final int PERMISSION_REQUEST_DETERMINE_LOCATION = 1;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    int adMode = -1;

    private int unusedCode = -1;
    WebView webView = null;
    /**
     * Written on the main thread by startLocationUpdates and onLocationChanged, but read by the
     * bridge methods on the WebView's bridge thread; volatile makes the latest write visible
     * there.
     */
    private volatile Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Checked before every location action and every bridge answer; nothing in this class sets it
     * to false.
     */
    boolean locationEnabled = true;
    /**
     * True after each page load. It selects coarse accuracy and makes onLocationChanged store the
     * fix without telling the page; refreshCurrentLocation clears it.
     */
    boolean awaitingFirstFix = true;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshMenuItem;
    /**
     * Lets onCreateOptionsMenu start the refresh animation when the menu is built after a load has
     * already begun.
     */
    boolean pageLoading = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fills adMode while it still holds the -1 default, so a value set earlier is
        // kept.
        if (adMode == -1) {
            adMode = AdModeProvider.getMode(this);
        }

        setToolbarTitle(R.string.Map34984_activity_title);

        // Null when the layout has no webViewMap; then no page is loaded and the null checks below
        // skip the WebView work.
        webView = findViewById(R.id.webViewMap);

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Exposes an instance of JavaScriptInterface to the page as andromomap; the script can
            // call only its @JavascriptInterface methods.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient() {

                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    startRefreshAnimation();
                }

                public final void onPageFinished(WebView view, String url) {
                    // Every load, including a reload, starts over with a coarse first fix that the
                    // page is not told about.
                    awaitingFirstFix = true;
                    pageLoading = false;

                    if (locationEnabled) {
                        // Both fine and coarse location must be granted; if either one is missing,
                        // both are requested.
                        if (ContextCompat.checkSelfPermission(Map34984.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(Map34984.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // The system asks for a rationale after an earlier denial; the dialog
                            // explains first, and only OK leads to the real permission request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map34984.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Map34984.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                final String message = getString(R.string.location_permission_request);

                                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map34984.this, locationPermissions,
                                                        PERMISSION_REQUEST_DETERMINE_LOCATION);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    public final void run() {
                                                        webView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };

                                // Dismissing the dialog without a button, for example with back,
                                // is treated like Cancel and hides the location on the page.
                                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                                    public final void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            public final void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };

                                new AlertDialog.Builder(Map34984.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                            } else {
                                // No rationale is needed, so the system prompt appears straight
                                // away and the answer arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Map34984.this, locationPermissions,
                                        PERMISSION_REQUEST_DETERMINE_LOCATION);
                            }
                        } else {
                            Map34984.this.startLocationUpdates();
                        }
                    }

                    // Ends the refresh animation that onPageStarted began.
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });

            webView.loadUrl("file:///android_asset/Map34984/map.html");
        }

        // The same ad call runs again later from onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (webView != null) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    // Asks the page to close any open info window when the configuration changes,
                    // for example on rotation.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view; onPageFinished collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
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

        refreshMenuItem = menu.findItem(R.id.refresh);

        // The menu can be built after onPageStarted has already run, so the animation is started
        // here when a load is still in progress.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A reload goes through onPageFinished again, which repeats the permission check
                // and resets awaitingFirstFix.
                webView.reload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView along with the activity; onResume resumes it through the same helper.
        invokeNoArgMethod("onPause");

        // Removes the listener so no fixes arrive in the background; updates start again only
        // after a page load or a refresh request from the page.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeNoArgMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. Lookup or call
     * failures are ignored, so a missing method leaves the WebView untouched.
     */
    private void invokeNoArgMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);

                if (method != null)
                    method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager is only set once startLocationUpdates has run, so before that there is
        // nothing to remove.
        if (locationEnabled && locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Both permissions are requested together, matching the pair that onPageFinished and
     * refreshCurrentLocation check.
     */
    static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_DETERMINE_LOCATION) {
            boolean allGranted = false;

            // An empty result counts as denied; the system gives one when the request is
            // interrupted. Example: [GRANTED, DENIED] stops at the second entry, and the page
            // hides its location.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            if (allGranted)
                startLocationUpdates();
            else {
                // Any denial, including a partial one, makes the page hide its location marker.
                runOnUiThread(new Runnable() {
                    public final void run() {
                        webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * These methods run on the WebView's bridge thread, not the main thread, so they either read
     * the volatile lastLocation or hand work over.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationEnabled && lastLocation != null;
        }

        @JavascriptInterface
        public double getLatitude() {
            // Returns 0 when there is no fix. Since 0 is also a real coordinate, the page must
            // call isLocationAvailable to tell the two cases apart.
            if (locationEnabled) {
                if (lastLocation != null) {
                    return lastLocation.getLatitude();
                }
            }
            return 0;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (locationEnabled) {
                if (lastLocation != null) {
                    return lastLocation.getLongitude();
                }
            }
            return 0;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls in on the WebView's bridge thread. The permission dialog and the
            // location listener belong on the main thread, so the call is handed over there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    public final void run() {
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (locationEnabled) {
                // Clearing the flag first makes startLocationUpdates ask for fine accuracy and
                // makes onLocationChanged report the fix to the page.
                awaitingFirstFix = false;

                if (!locationEnabled)
                    return;

                if (ContextCompat.checkSelfPermission(Map34984.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Map34984.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map34984.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Map34984.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map34984.this, locationPermissions,
                                                PERMISSION_REQUEST_DETERMINE_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(new Runnable() {
                                            public final void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                runOnUiThread(new Runnable() {
                                    public final void run() {
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };

                        new AlertDialog.Builder(Map34984.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Map34984.this, locationPermissions,
                                PERMISSION_REQUEST_DETERMINE_LOCATION);
                    }
                } else {
                    Map34984.this.startLocationUpdates();
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            // Handed to the main thread too, so it comes after a refresh the page asked for first.
            if (locationEnabled)
                runOnUiThread(new Runnable() {
                    public final void run() {
                        stopLocationUpdates();
                    }
                });
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double destinationLatitude, double destinationLongitude) {
            if (locationEnabled) {
                // Coordinates are joined as text; for example, 5.6 and -0.2 give the URI data
                // q=5.6,-0.2.
                Intent navigationIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
                // True when at least one installed activity can handle this navigation intent
                // under the default category.
                return getPackageManager().queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            }

            return false;
        }

        @JavascriptInterface
        public void navigateToLocation(double destinationLatitude, double destinationLongitude) {
            if (locationEnabled) {
                Intent navigationIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
                // startActivity throws ActivityNotFoundException when no activity handles the
                // intent, so the page is expected to call isNavigationAppAvailable first.
                startActivity(navigationIntent);
            }
        }
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // The manager is kept in the field so that stopLocationUpdates can later remove this
            // listener from it.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                Criteria criteria = new Criteria();

                // The first fix after a page load only needs coarse accuracy
                if (awaitingFirstFix)
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                else
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                // Because enabledOnly is true, the result is null when no matching provider is on;
                // then nothing is requested and lastLocation keeps its old value.
                String providerName = locationManager.getBestProvider(criteria, true);

                if (providerName != null) {
                    // A minimum time and distance of 0 ask for fixes as often as the provider
                    // gives them. Because this runs on the main thread, callbacks arrive on the
                    // main looper.
                    locationManager.requestLocationUpdates(providerName, 0, 0, this);

                    // Seeds the bridge getters with a cached fix at once. A null result overwrites
                    // any earlier fix, so the page then sees no location until a new one arrives.
                    lastLocation = locationManager.getLastKnownLocation(providerName);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled && location != null) {
            // The first fix after a load is stored for the getters without notifying the page, and
            // updates stop after this single fix.
            if (awaitingFirstFix) {
                lastLocation = location;

                stopLocationUpdates();

                awaitingFirstFix = false;
            } else {
                if (webView != null) {
                    // With no stored fix, any fix is accepted and the marker is redrawn with true.
                    if (lastLocation == null) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                            // Accuracy is a radius in metres, so smaller is better. The difference
                            // is truncated toward zero: 10 against 15 gives -5 and is better,
                            // while 12.7 against 13.5 gives -0.8, which becomes 0 and is not
                            // better.
                            boolean betterAccuracy = (int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0;

                            if (betterAccuracy) {
                                lastLocation = location;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            } else {
                                // A fix that is not more accurate is dropped, but the page is
                                // still told through refreshCurrentLocationMarker(false).
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                });
                            }
                        } else {
                            // When either fix has no accuracy, they cannot be compared, so the new
                            // one always replaces the old.
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        }
                    }

                    // Each request yields at most one reported fix; another needs a new
                    // refreshCurrentLocation call from the page.
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Provider status and enable or disable events need no action here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}

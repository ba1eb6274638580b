/*
 * Shows a bundled HTML map in a WebView and gives it the device position through a JavaScript
 * bridge named andromomap. Each finished page load checks location permission and, once it is
 * granted, asks the best enabled provider for a coarse fix that is stored in currentLocation
 * without telling the page. When the page calls refreshCurrentLocation, a fine-accuracy request
 * follows, and onLocationChanged tells the page through refreshCurrentLocationMarker whether the
 * stored position changed. Requests stop after a fix is handled and again in onPause. The page
 * reads the result back through getLatitude, getLongitude and isLocationAvailable, and a refused
 * permission is reported by calling hideMyLocation in the page.
 */
package us.belberen.ghanamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is itself the LocationListener that startLocationUpdates registers and
 * stopLocationUpdates removes, so all fixes arrive in onLocationChanged below.
 */
public class Map34985 extends AndromoActivity implements LocationListener {

    /**
     * Both permissions are always requested together under request code 1, which
     * onRequestPermissionsResult handles; location is used only when both are granted.
     */
    static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Filled from AdModeProvider in onCreate only while it still holds -1.
     */
    int adMode = -1;
    private int lastRequestCode = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    MenuItem refreshMenuItem;
    WebView mapView = null;
    /**
     * Written on the main thread by startLocationUpdates and onLocationChanged, but read on the
     * WebView bridge thread by the JavaScriptInterface getters; volatile makes each new reference
     * visible there.
     */
    private volatile Location currentLocation = null;
    /**
     * Stays null until startLocationUpdates runs, so stopLocationUpdates does nothing before the
     * first request.
     */
    private LocationManager locationManager = null;
    /**
     * Gates every location path and bridge method; nothing in this class sets it to false.
     */
    boolean locationEnabled = true;
    /**
     * True means the next fix is a silent coarse fix that is stored and not reported to the page;
     * false means the page asked for a refresh, so a fine fix is requested and reported.
     */
    boolean awaitingFirstFix = true;
    /**
     * Lets onCreateOptionsMenu start the refresh animation for a load that began before the menu
     * existed.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34985_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adMode == -1) {
            adMode = AdModeProvider.getMode(this);
        }
        setToolbarTitle(R.string.Map34985_activity_title);
        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            // Script must be able to run, and to open windows, so the page can use the bridge
            // registered next.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Script on the page reaches the inner JavaScriptInterface as window.andromomap, and
            // only its @JavascriptInterface methods are callable.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    startRefreshAnimation();
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each load returns to silent first-fix mode, so the coarse fix requested
                    // below updates currentLocation without calling into the page.
                    awaitingFirstFix = true;
                    pageLoading = false;
                    if (locationEnabled) {
                        // Both fine and coarse permission must already be granted to start
                        // updates; otherwise permission is requested.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(Map34985.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Map34985.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            startLocationUpdates();
                        } else {
                            // If the system says a rationale is due for either permission, the
                            // user first sees an explanation dialog, and OK leads to the real
                            // request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map34985.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Map34985.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                String message = getString(R.string.location_permission_request);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map34985.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Choosing Cancel tells the page to hide its
                                                // location marker, the same outcome as a denial in
                                                // onRequestPermissionsResult.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };
                                // Dismissing the dialog without a button, for example with Back,
                                // is handled like Cancel.
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(Map34985.this).setMessage(message).setPositiveButton(android.R.string.ok,
                                        clickListener).setNegativeButton(android.R.string.cancel,
                                        clickListener).setOnCancelListener(cancelListener).create().show();
                            } else {
                                ActivityCompat.requestPermissions(Map34985.this, locationPermissions, 1);
                            }
                        }
                    }
                    // Ends the spinner that onPageStarted began through startRefreshAnimation.
                    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
                }
            });
            // Starts the onPageStarted and onPageFinished cycle, which is what begins the location
            // flow.
            mapView.loadUrl("file:///android_asset/Map34985/map.html");
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (mapView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a configuration change reaches the activity, any open info window on
                    // the map is closed through the page's script.
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    protected final void startRefreshAnimation() {
        // Does nothing while the menu is not yet inflated; onCreateOptionsMenu repeats the call
        // then.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // onPageStarted can run before the menu exists, while refreshMenuItem is still null.
        // Applying startRefreshAnimation here catches up with a load that is already running.
        if (pageLoading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading runs onPageStarted and onPageFinished again, so the spinner shows and
                // a new silent coarse fix is requested.
                mapView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // WebView.onPause is called by name through reflection, and any failure is silently
        // ignored.
        invokeWebViewMethod("onPause");
        // Updates end here, and onResume does not restart them; they start again only on a page
        // load or a refresh from the page.
        stopLocationUpdates();
    }

    public void onDestroy() {
        super.onDestroy();
    }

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

    private void invokeWebViewMethod(String methodName) {
        if (mapView != null) {
            try {
                // getMethod finds only a public method with no parameters; when none exists, the
                // NoSuchMethodException below is swallowed and the call becomes a no-op.
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager is non-null only after startLocationUpdates has run once.
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            // With no fix yet, 0.0 is returned, which the page cannot tell from a real coordinate
            // unless it checks isLocationAvailable first.
            if (locationEnabled && currentLocation != null) {
                return currentLocation.getLatitude();
            }
            return 0.0f;
        }
        @JavascriptInterface
        public double getLongitude() {
            if (locationEnabled && currentLocation != null) {
                return currentLocation.getLongitude();
            }
            return 0.0f;
        }
        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls in on the WebView's bridge thread. The permission dialog and the
            // location listener belong on the main thread, so the call is handed over there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posting to the main thread runs this same method again, and this time
                        // the looper check passes.
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (locationEnabled) {
                // Switching out of first-fix mode makes startLocationUpdates ask for fine accuracy
                // and makes onLocationChanged report the result to the page.
                awaitingFirstFix = false;
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Map34985.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Map34985.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    // Same permission flow as in onPageFinished: an explanation dialog when a
                    // rationale is due, otherwise a direct request under code 1.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map34985.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Map34985.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map34985.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Map34985.this).setMessage(message).setPositiveButton(android.R.string.ok,
                                clickListener).setNegativeButton(android.R.string.cancel,
                                clickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Map34985.this, locationPermissions, 1);
                    }
                }
            }
        }
        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // Handed to the main thread too, so it comes after a refresh the page asked for
                // first.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLocationUpdates();
                    }
                });
            }
        }
        @JavascriptInterface
        public boolean isLocationAvailable() {
            // True once any fix or last known location has been stored.
            if (locationEnabled && currentLocation != null) {
                return true;
            }
            return false;
        }
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double lat, double lng) {
            if (locationEnabled) {
                // Double.toString builds the query, so lat 1.5 and lng -2.25 give
                // google.navigation:q=1.5,-2.25, while a value such as 0.0005 is written as
                // 5.0E-4.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // True only if at least one installed activity can handle the navigation URI as a
                // default handler.
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activities.size() > 0) {
                    return true;
                }
            }
            return false;
        }
        @JavascriptInterface
        public void navigateToLocation(double lat, double lng) {
            if (locationEnabled) {
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // No check is made here, so with no handler startActivity throws
                // ActivityNotFoundException; isNavigationAppAvailable lets the page check
                // beforehand.
                startActivity(mapIntent);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial,
                // and a single refused permission denies the whole request.
                boolean granted = (grantResults.length > 0);
                if (granted) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }
                // On success, location starts in whatever mode awaitingFirstFix holds; on failure
                // the page hides its marker.
                if (granted) {
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;
            default:
                // Request codes other than 1 are passed on to the parent activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled && location != null) {
            // The silent first fix is stored and updates stop at once, and the page is not told;
            // it reads the value later through the bridge.
            if (awaitingFirstFix) {
                currentLocation = location;
                stopLocationUpdates();
                awaitingFirstFix = false;
            } else {
                if (mapView != null) {
                    // With no stored position, any fix is taken and the page is told the marker
                    // changed.
                    if (currentLocation == null) {
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                            // Accuracy is a radius in metres, and the difference is truncated
                            // toward zero; new 10.0 against stored 25.0 gives -15 and counts as
                            // better, but 12.7 against 13.2 gives 0 and keeps the stored fix,
                            // reporting false.
                            int improvement = (int) (location.getAccuracy() - currentLocation.getAccuracy());
                            boolean improved = improvement < 0;
                            if (improved) {
                                currentLocation = location;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                });
                            }
                        } else {
                            // If either fix has no accuracy, they cannot be compared, so the new
                            // fix always replaces the stored one.
                            currentLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        }
                    }
                    // Each request ends after one handled fix; the page must call
                    // refreshCurrentLocation again for another.
                    stopLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // Coarse accuracy serves the silent first fix, and fine accuracy a refresh the
                // page asked for.
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers are considered; when none matches, null comes back,
                // nothing is requested and currentLocation is left unchanged.
                String locationProvider = locationManager.getBestProvider(criteria, true);
                if (locationProvider != null) {
                    // Zero minimum time and distance deliver the next fix as soon as one is
                    // available; the callbacks run on the calling thread's looper, which here is
                    // the main thread.
                    locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
                    // This overwrites the stored position with the provider's cached one, possibly
                    // null, before any fix arrives, so a later fix in onLocationChanged is
                    // compared against this cached value.
                    currentLocation = locationManager.getLastKnownLocation(locationProvider);
                }
            }
        }
    }
}

package us.belberen.ghanamaps;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Ties the map page's load cycle to the refresh animation and to starting location updates.
 */
final class PageLoadListener extends WebViewClient {
    /**
     * The Map34983 instance.
     */
    final Map34983 activity;

    /**
     * Initializes a new instance of the WebViewClient derived class.
     *
     * @param map The Map34983 instance.
     */
    PageLoadListener(Map34983 map) {
        this.activity = map;
    }

    /**
     * Marks the map page as loading and starts the refresh animation.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url to be loaded.
     * @param favicon The favicon for this page.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The flag covers a menu that is created after this callback.
        this.activity.pageLoading = true;
        this.activity.startRefreshAnimation();
    }

    /**
     * Marks the map page as loaded, requests the location and stops the refresh animation.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url of the page.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        // Runs on every finished load, reloads included, so the first fix after each load is again
        // coarse and not reported.
        this.activity.awaitingFirstFix = true;
        this.activity.pageLoading = false;
        if (this.activity.locationEnabled) {
            // Same permission flow as JavaScriptInterface.refreshCurrentLocation. The result
            // arrives in Map34983.onRequestPermissionsResult.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check "Don't ask again", and didn't revoke the
                    // permission from the app's settings.
                    String locationRequest = this.activity.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new LocationPermissionDialogListener(this.activity);
                    DialogInterface.OnCancelListener cancelListener = new LocationPermissionCancelListener(this.activity);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.activity).setMessage(locationRequest)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener);
                    builder.create().show();
                } else {
                    // There's no rationale. Request the permission.
                    ActivityCompat.requestPermissions(this.activity,
                            Map34983.locationPermissions,
                            1);
                }
            } else {
                // We already have the permission.
                this.activity.startLocationUpdates();
            }
        }
        // The animation stops whether or not location is enabled.
        if (this.activity.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.activity.refreshMenuItem);
        }
    }

}

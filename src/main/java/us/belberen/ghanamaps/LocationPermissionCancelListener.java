package us.belberen.ghanamaps;

import android.content.DialogInterface;

/**
 * Cancelling the dialog without a button, such as with back, is handled the same as the Cancel
 * button.
 */
final class LocationPermissionCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The Map34983 instance.
     */
    final Map34983 activity;

    /**
     * Initializes a new instance of the LocationPermissionCancelListener class.
     *
     * @param map The Map34983 instance.
     */
    LocationPermissionCancelListener(Map34983 map) {
        this.activity = map;
    }

    /**
     * This method is called when cancelable dialog is cancelled.
     *
     * @param dialogInterface The dialog interface.
     */
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // loadUrl must run on the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                LocationPermissionCancelListener.this.activity.webView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }
}

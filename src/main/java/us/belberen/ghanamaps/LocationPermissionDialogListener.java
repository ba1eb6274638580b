package us.belberen.ghanamaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * One instance handles both dialog buttons and tells them apart by the which value.
 */
final class LocationPermissionDialogListener implements DialogInterface.OnClickListener {
    /**
     * The Map34983 instance.
     */
    final Map34983 activity;

    /**
     * Initializes a new instance of the LocationPermissionDialogListener class.
     *
     * @param map The Map34983 instance.
     */
    LocationPermissionDialogListener(Map34983 map) {
        this.activity = map;
    }

    /**
     * This method is called when a button in the dialog is clicked.
     *
     * @param dialogInterface The dialog interface.
     * @param which           The identifier of the button that was clicked.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Declining hides the page's location display and requests nothing.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        LocationPermissionDialogListener.this.activity.webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                return;
            case DialogInterface.BUTTON_POSITIVE:
                // Ask for the location permissions
                ActivityCompat.requestPermissions(this.activity, Map34983.locationPermissions, 1);
                return;
            // Any other button is ignored.
            default:
        }
    }
}

// Stand-in for the ad service, which is not part of this project: no ad is shown, so the ad area
// is hidden.
package us.belberen.ghanamaps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}

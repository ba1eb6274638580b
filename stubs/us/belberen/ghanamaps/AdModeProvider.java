// Stand-in for the ad service, which is not part of this project: it always answers that no ad
// is shown.
package us.belberen.ghanamaps;

import android.content.Context;

public final class AdModeProvider {

    /**
     * The only mode here: no ad is shown.
     */
    public static final int NO_ADS = 0;

    private AdModeProvider() {
    }

    public static int getMode(Context context) {
        return NO_ADS;
    }
}

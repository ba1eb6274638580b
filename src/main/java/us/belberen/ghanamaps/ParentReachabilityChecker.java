/*
 * Decides whether a screen can go Up by asking the package manager about each class name the
 * screen gives as a parent.
 */
package us.belberen.ghanamaps;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent to go Up to.
 */
public class ParentReachabilityChecker {

    /**
     * True when a class named in the activity's getParentClassNamesArray is an activity of this
     * app other than the activity itself.
     *
     * @param activity The screen asking.
     * @param theme    The app's theme family; it does not change the answer.
     */
    public boolean isParentReachable(AndromoActivity activity, String theme) {
        for (String className : activity.getParentClassNamesArray()) {
            // A screen that names itself as a parent does not count, since Up would only reopen
            // it.
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException when no such activity is declared,
                // so returning here means the first declared parent wins.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app.
            }
        }
        // An empty array of parent names, or one that holds only this screen or undeclared
        // classes, ends here with false.
        return false;
    }
}

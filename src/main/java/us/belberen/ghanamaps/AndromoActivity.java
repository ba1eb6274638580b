/*
 * Gives the map screens a shared start-up and Up behaviour through abstract questions that each
 * screen answers. onCreate first has the subclass set its layout, because the action bar is only
 * available once the layout has been set, and then uses isToolbarEnabled and isParentReachable to
 * decide whether the bar and its Up arrow appear. When Up is chosen, the screen's first named
 * parent is started and this screen finishes.
 */
package us.belberen.ghanamaps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets their content and action bar, and takes Up to their parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A screen that turns the toolbar off, or whose layout gives no action bar, is left
        // untouched here, so its Up arrow is never enabled.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens the first parent over the back stack and closes this screen.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // With CLEAR_TOP, if that parent is already in this task, the activities above it are
            // closed, so Up does not pile a new copy of it on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        // Any other item, including the screens' own menu items, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the ad area may be loaded later than onCreate; the screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }
}

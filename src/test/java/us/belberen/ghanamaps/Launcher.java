/*
 * Starts every launcher activity in the manifest under Robolectric and reports what each one shows
 * after start-up. For each activity it builds the launcher intent, runs the activity to the
 * resumed state and replays the page load on the shadow WebView, which loads nothing itself. After
 * running the main looper it writes one line with the title, the Up state, the menu, the last page
 * call and any permission request. It then draws the window into a PNG.
 */
package us.belberen.ghanamaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, not one of the tests: starts each launcher activity of the
 * manifest as the launcher would, lets its page load finish, prints what the screen shows and
 * saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * The JUnit entry point only lets Robolectric start the app and check nothing.
     */
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // Querying with the package set limits the results to this app's launcher activities, and
        // each of them gets its own pass through the loop.
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            // The launcher starts apps in a new task, so the flag is added here too.
            Intent intent = new Intent(launcher).setClassName(application, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() takes the activity through create, start, resume and visible, as when it is
            // opened from the launcher.
            AppCompatActivity activity = (AppCompatActivity) Robolectric
                    .buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            WebView webView = activity.findViewById(R.id.webViewMap);
            ShadowWebView web = shadowOf(webView);
            // The URL that the activity itself loaded during start-up is the page whose load the
            // next two calls complete.
            String page = web.getLastLoadedUrl();
            web.getWebViewClient().onPageStarted(webView, page, null);
            web.getWebViewClient().onPageFinished(webView, page);
            // Runs the work the activity posted to the main thread while the page was loading,
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            ActionBar actionBar = activity.getSupportActionBar();
            // The toolbar that appcompat uses as the action bar holds the menu items.
            Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                items.append(menu.getItem(i).getTitle()).append(' ');
            }
            // Only a javascript: URL, which the activity loaded after the page, is printed as a
            // page call, so a screen that made none prints "none".
            String last = web.getLastLoadedUrl();
            System.out.println(name + ": title \"" + actionBar.getTitle() + "\", Up "
                    + ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "shown" : "not shown")
                    + ", page " + page + ", menu [" + items.toString().trim() + "], last page call "
                    + (last.startsWith("javascript:") ? last : "none")
                    + (shadowOf(activity).getLastRequestedPermission() != null ? ", location permission requested" : ""));

            // The decor view covers the whole window, including the action bar, so the picture
            // shows what the user would see.
            View screen = activity.getWindow().getDecorView();
            // Drawing gives real pixels only because the class runs with native graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The file takes the class's simple name, e.g. us.belberen.ghanamaps.Map34983 gives
            // target/Map34983.png, and FileOutputStream fails if target/ does not exist.
            String png = "target/" + name.substring(name.lastIndexOf('.') + 1) + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png);
        }
    }
}

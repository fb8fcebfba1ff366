/*
 * A Robolectric run, not a test, for looking at the app screen by screen. It grants location and
 * notification permissions and feeds the same simulated fix to the GPS and network providers. It
 * then starts the package's launcher activity and taps the views named in the taps property one at
 * a time. After the start and after each tap, show waits for the app to settle, follows any
 * activity started by an explicit intent, prints the visible view tree and any open dialog, and
 * saves a PNG of the result.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app from its launcher activity as a device does (README), lets it settle,
 * prints what each screen shows and saves it as target/screens/step-N.png.
 * -Dtaps=id1,id2 taps views by id name in order; -Dgps=lat,lng sets a simulated GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The activity on screen; show replaces it whenever a started activity is followed, and taps
     * look up their views in it.
     */
    private Activity current;

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        // The gps value is split at the comma into latitude [0] and longitude [1].
        String[] gps = System.getProperty("gps", "47.4940,19.0540").split(",");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(gps[0]));
        fix.setLongitude(Double.parseDouble(gps[1]));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers are enabled and each gets its own copy of the fix with its provider name
        // set, so the app gets a fix whichever provider it listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location l = new Location(fix);
            l.setProvider(provider);
            shadowOf(lm).simulateLocation(l);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent and is built through the full
        // activity lifecycle.
        current = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        int step = 0;
        show(step++);
        String taps = System.getProperty("taps", "");
        // An empty taps property gives no taps, so only step 0 is shown.
        for (String name : taps.isEmpty() ? new String[0] : taps.split(",")) {
            // Each name is trimmed and resolved as an id resource of the app's package.
            View v = current.findViewById(app.getResources().getIdentifier(name.trim(), "id", app.getPackageName()));
            System.out.println("== tap " + name + (v == null ? ": not on this screen" : ""));
            if (v != null) click(v);
            show(step++);
        }
    }

    /** Clicks the view, or the list row that holds a view with no click of its own. */
    private static void click(View v) {
        // If v has no click listener, the loop climbs from v toward the root. When it reaches a
        // row whose parent is an AdapterView, it clicks that row as a list item. If there is no
        // such ancestor, v is clicked directly.
        for (View row = v; !v.hasOnClickListeners() && row.getParent() instanceof View; row = (View) row.getParent())
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        v.performClick();
    }

    /** Settles the main looper and background work, follows started activities, prints and saves the screen. */
    private void show(int step) throws Exception {
        // 30 rounds of 100 ms looper time plus 100 ms real sleep, so background threads can
        // finish. Each round follows at most one started activity.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(current).getNextStartedActivity();
            // Implicit intents without a component, such as a browser or mail intent, are not
            // followed.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(c, next).setup().get();
            }
        }
        View root = current.getWindow().getDecorView();
        System.out.println("== screen " + step + ": " + current.getClass().getSimpleName());
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing is printed as well, and its window is the one saved
        // instead of the activity's.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            root = dialog.getWindow().getDecorView();
            print(root, "");
        }
        // At least 1×1, because a bitmap cannot be created with a zero width or height before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/step-" + step + ".png");
        // Creates target/screens on first use.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png);
    }

    private void print(View v, String indent) {
        // Views that are not visible are skipped, together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only views with a positive id get a "#name" prefix.
        String id = v.getId() > 0 ? "#" + v.getResources().getResourceEntryName(v.getId()) + " " : "";
        // A view is printed with its text if it has any. Otherwise a leaf is printed only if it
        // has an id. Groups are not printed themselves; their children are printed one space
        // deeper.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + id + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        else if (!id.isEmpty() && !(v instanceof ViewGroup))
            System.out.println(indent + id + v.getClass().getSimpleName());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}

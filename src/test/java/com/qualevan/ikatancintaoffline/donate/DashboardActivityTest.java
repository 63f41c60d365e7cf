/*
 * Checks the dashboard activity. Its grid must show the player and store entries, and clicking
 * them must start the player or a VIEW intent for the store link. The grid's column count must
 * also grow on wide screens. setUp builds the activity for each test and keeps its RecyclerView;
 * name() reads row text from it, and opened() reads the data of the next started activity. The
 * store test sets static MarketLinkHelper flags, so its later steps depend on the earlier ones.
 */
package com.qualevan.ikatancintaoffline.donate;

import static com.qualevan.ikatancintaoffline.donate.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher, the store link and the column grid; start() is the README's way to start the app. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Package id that every expected store link ends with.
     */
    private static final String APP_ID = "com.qualevan.ikatancintaoffline.donate";
    private DashboardActivity activity;
    private RecyclerView screens;

    @Before
    public void setUp() {
        reset();
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        screens = activity.findViewById(R.id.dashboard_screens);
    }

    private String name(int position) {
        // The cast holds only while each grid row is itself a TextView.
        return ((TextView) screens.getChildAt(position)).getText().toString();
    }

    private Uri opened() {
        // getNextStartedActivity() removes the intent it returns, so each call sees the next
        // started activity in order.
        return shadowOf(app()).getNextStartedActivity().getData();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        // Renders the decor view at its laid-out size with native graphics and writes it as a PNG
        // under target/screens before checking the first two rows.
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/dashboard.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("Audio Player", name(0));
        assertEquals("Google Play", name(1));
    }

    @Test
    public void dashboardOpensThePlayerAndTheStore() {
        // Row 0 must start the player by explicit component, and row 1 must start a VIEW intent
        // for the market link.
        screens.getChildAt(0).performClick();
        assertEquals(new ComponentName(activity, Audioplayer_1604573950_38dbf0cbe4.class),
                shadowOf(app()).getNextStartedActivity().getComponent());
        screens.getChildAt(1).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + APP_ID, store.getDataString());
    }

    @Test
    public void storeLinkFallsBackAndFollowsTheBuildsStore() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web store URL resolves, to a browser. With checkActivities(true), starting the
        // unresolvable market link fails, so the helper is expected to fall back to the http link.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + APP_ID)), browser);
        shadowOf(app()).checkActivities(true);
        new Googleplay_1604573950_2f3bd6a24f().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=" + APP_ID, opened().toString());
        // Switched off so the remaining steps start intents without a resolvable handler.
        shadowOf(app()).checkActivities(false);

        // customStoreBuild makes the link use the appmarket scheme.
        MarketLinkHelper.customStoreBuild = true;
        new Googleplay_1604573950_2f3bd6a24f().runIntent(activity);
        assertEquals("appmarket://details?id=" + APP_ID, opened().toString());

        MarketLinkHelper.amazonBuild = true;
        new Googleplay_1604573950_2f3bd6a24f().runIntent(activity);
        assertEquals("amzn://apps/" + APP_ID, opened().toString());

        // This Resources returns a developer page as the sublink instead of a details?id= link.
        // The wrapper below serves it from getResources() and acts as its own application context,
        // so the helper reads this sublink.
        Resources noId = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1604573950_2f3bd6a24f_sublink ? "developer?name=Someone" : super.getString(id);
            }
        };
        new Googleplay_1604573950_2f3bd6a24f().runIntent(new ContextWrapper(activity) {
            @Override
            public android.content.Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return noId;
            }
        });
        // With that sublink the helper must toast unable_to_open_market_link and start nothing.
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void phoneKeepsTheBaseColumnCount() {
        // The default phone configuration keeps the base of 3 columns.
        assertEquals(3, ((GridLayoutManager) screens.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-mdpi")
    public void wideScreenFitsColumnsToTheReferenceWidthOnceLaidOut() {
        // At w2000dp and mdpi the list is 2000 px wide, which must give 5 columns.
        assertEquals(2000, screens.getWidth());
        assertEquals(5, ((GridLayoutManager) screens.getLayoutManager()).getSpanCount());

        // A manager on a view not yet laid out keeps 3 columns until a global layout reports 2000
        // px. Attaching again afterwards must not drop it back to 3.
        RecyclerView unlaid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        unlaid.setLayoutManager(manager);
        manager.onAttachedToWindow(unlaid);
        assertEquals(3, manager.getSpanCount());
        unlaid.layout(0, 0, 2000, 100);
        unlaid.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, manager.getSpanCount());
        manager.onAttachedToWindow(unlaid);
        assertEquals(5, manager.getSpanCount());
    }
}

/*
 * Both tests start through start(), which reads the launch intent from the package manager, loads
 * its component class by name and builds it through setup to the resumed state. Accounts.SERVER is
 * a static field, so @After clears it and stops the server, keeping it from leaking into later
 * tests. The first test gathers the TabLayout titles and draws the decor view into an ARGB_8888
 * bitmap for the PNG. Native graphics mode makes that bitmap hold real pixels. The second test
 * clicks three menu items and checks the activity each one started.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.altaza.ghostracer.accounts.Accounts;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standins.UploadSitesServer;

/**
 * The start: launches the manifest's launcher activity as the launcher does (Robolectric creates
 * the manifest's application first), with the outside sites' replacement started on loopback and
 * the app's server setting pointed at it, brings it to the resumed state, prints which activity and
 * tabs came up and saves a picture of its window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * A new server is made for each test in startOutsideSites.
     */
    private UploadSitesServer sites;

    @Before
    public void startOutsideSites() throws Exception {
        sites = new UploadSitesServer();
        Accounts.SERVER = sites.url();
    }

    @After
    public void stopOutsideSites() {
        Accounts.SERVER = null;
        sites.stop();
    }

    private static Activity start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void launcherStartsMainActivityWithItsThreeTabs() throws Exception {
        Activity activity = start();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText());
        }
        System.out.println("Started " + activity.getClass().getName() + " (application "
                + activity.getApplication().getClass().getName() + ") with tabs " + titles);
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory is missing.
        File picture = new File("target/start.png");
        save(activity.getWindow().getDecorView(), picture);
        System.out.println("Window picture: " + picture.getAbsolutePath());

        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(3, titles.size());
    }

    @Test
    public void menuOpensItsScreens() throws Exception {
        Activity activity = start();
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.add_ghost);
        assertEquals(AddGhostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.last_recording);
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void save(View root, File file) throws Exception {
        // Sized from the laid-out decor view; createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Starts the app the way a user would and reports what appears: the splash screen, then the main
 * screen's title, tabs and nearby stops, with each screen also drawn to a PNG file. The server and
 * a GPS location are set up first so they are in place when the splash activity starts. Each step
 * waits on the main looper through TestSupport.waitUntil, because the data arrives from background
 * work.
 */
package no.priteria.routeplanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.priteria.routeplanner.atb.MainActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.SplashActivity;

/**
 * The start example (README: mvn -Pstart test): starts the server replacement, boots the app from
 * SplashActivity with a simulated GPS fix, reaches the main screen, prints what the screens show
 * and saves a PNG of each under target/. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws IOException {
        TestSupport.startServer();
        TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("Splash screen shown");
        save(splash.get().getWindow().getDecorView(), "start-splash.png");
        TestSupport.waitUntil("the main activity to be started",
                () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // peek only checks that an intent exists; get then takes it, and it is passed on so
        // MainActivity starts exactly as the splash screen asked.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView nearby = main.findViewById(android.R.id.list);
        TestSupport.waitUntil("nearby stops", () -> nearby.getAdapter() != null && nearby.getAdapter().getCount() > 0);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Main screen: " + toolbar.getTitle());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("  tab: " + tabs.getTabAt(i).getText());
        }
        // Builds a fresh row view for each position through the adapter instead of reading the
        // list's children, so every stop is printed even when the list has not laid out all its
        // rows.
        for (int i = 0; i < nearby.getAdapter().getCount(); i++) {
            View row = nearby.getAdapter().getView(i, null, nearby);
            TextView name = row.findViewById(android.R.id.text1);
            TextView distance = row.findViewById(android.R.id.text2);
            System.out.println("  stop: " + name.getText() + " (" + distance.getText() + ")");
        }
        save(main.getWindow().getDecorView(), "start-main.png");
    }

    private static void save(View view, String name) throws IOException {
        // Uses the view's laid-out size but at least 1 by 1, because Bitmap.createBitmap rejects a
        // zero width or height. Native graphics mode is what makes the drawing produce real
        // pixels. The target directory must already exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}

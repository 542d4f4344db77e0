/*
 * Launches the app the way a launcher would and saves its main screen as a PNG. A local weather
 * service is started and set as the HTTP proxy, so weather requests go to it; the launcher
 * activity is found through the package manager, taken through its lifecycle to visible, given
 * three seconds of looper time, then its window is drawn into a bitmap. The service is stopped in
 * finally even when launching or drawing fails.
 */
package net.ej3.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import weather.WeatherService;

/**
 * The start: launches the app as the launcher does, under Robolectric as its host, and draws the
 * main screen into target/main-screen.png. Not a test (surefire's default includes skip it); run
 * it with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        WeatherService weather = WeatherService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(weather.port()));
        // The device's side: its wall clock and its battery state.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // 80% with plugged 0, that is, on battery.
        Fixture.battery(80, 0);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            // The first matching activity is taken as the entry point; get(0) throws if none
            // answers the launcher intent.
            Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launcher).create().start().resume().visible().get();
            // Three seconds of idle let posted work run before the window is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; 360 by 640 dp at xhdpi is 720 by
            // 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen drawn to " + png);
        } finally {
            weather.stop();
        }
    }
}

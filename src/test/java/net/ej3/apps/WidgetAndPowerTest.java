/*
 * Covers two paths that run without the main screen. The home widget draws into a bound widget,
 * opens the main screen on a tap and sets an alarm for the next whole minute. Power broadcasts set
 * AppData.charging, and, only once autorun is switched on in the settings screen, start the main
 * screen. Each test begins from a reset app.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import net.ej3.apps.nightalarmclock.ActConfig;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.AppWidget;
import net.ej3.nightalarmclock.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndPowerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetDrawsOpensMainScreenAndSchedulesNextMinute() {
        // The seeded next-alarm text is expected to be parsed into a valid AppData.nextAlarm when
        // the widget updates.
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Monday 7:30");
        Fixture.battery(64, 0);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        // Widget id 7 is bound with a largest size of 300 by 120, which the drawn bitmap is
        // measured against below.
        manager.bindAppWidgetIdIfAllowed(7, new ComponentName(app, AppWidget.class), options);

        new AppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        View view = shadowOf(manager).getViewFor(7);
        ImageView canvas = view.findViewById(R.id.widgetCanvas);
        Bitmap drawn = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
        // The bitmap is expected at twice the 300 by 120 option size in each direction.
        assertEquals(600, drawn.getWidth());
        assertEquals(240, drawn.getHeight());
        // The colour is ORed with 0xFF000000 so it matches only fully opaque pixels.
        assertTrue(MainScreenTest.pixelsOf(drawn, 0xFF000000 | AppData.color) > 1000);
        assertTrue(AppData.nextAlarm.valid);
        assertEquals(64, AppData.batteryPercent);

        canvas.performClick();
        assertEquals(ActMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(next);
        // The remainder modulo 60000 divided by 1000 is the seconds part of the trigger time. For
        // example, a trigger at 12:01:00.250 gives 250 / 1000 = 0, so milliseconds are tolerated
        // but any whole second fails.
        assertEquals(0, next.getTriggerAtMs() % 60000 / 1000);
        // At most one minute ahead, with one second of slack for the time the test itself takes.
        assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() <= 61000);
    }

    @Test
    public void powerConnectedSetsChargingAndAutorunStartsMainScreen() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Fixture.idle(0);
        assertTrue(AppData.charging);
        // With autorun still off, a power connection must not open any screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Fixture.idle(0);
        assertFalse(AppData.charging);

        ActivityController<ActConfig> settings = Robolectric.buildActivity(ActConfig.class).setup();
        settings.get().findViewById(R.id.layConfigAutorun).performClick();
        // Pausing and stopping the settings screen lets it finish before the reset. The test then
        // expects the autorun choice to survive that reset.
        settings.pause().stop();
        Fixture.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Fixture.idle(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as a broadcast receiver.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

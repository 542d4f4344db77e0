package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.net.HttpURLConnection;
import java.net.URL;

import net.ej3.apps.alarm.Weather;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.util.Tools;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weather.WeatherService;

/** The weather line through the weather service's stand-in, reached over the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private Application app;
    private WeatherService service;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
        service = WeatherService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(service.port()));
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void await(Weather weather) throws InterruptedException {
        for (int i = 0; i < 100 && !weather.filled; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void mainScreenFillsWeatherFromTheServiceForTheDeviceLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Fixture.prefs().edit().putBoolean("cfgWeather_1", true).putInt("cfgTemperature", 1).commit();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertNotNull(AppData.adLoader);
        await(AppData.adLoader);
        Weather weather = AppData.adLoader;
        assertTrue(weather.filled);
        assertEquals("Madrid", weather.geoCityStation);
        assertEquals(11, weather.tempC);
        assertEquals(52, weather.tempF);
        assertEquals(58, weather.humidity);
        assertEquals(14, weather.windKmh);
        assertEquals("NE", weather.windDir);
        assertEquals("clear", weather.icon);
        assertNotNull(weather.iconBitmap);
        assertTrue(weather.geoDistance > 10000 && weather.geoDistance < 20000);
        main.findViewById(net.ej3.nightalarmclock.R.id.imgClock).invalidate();
        AppData.signalStrength = new android.telephony.SignalStrength();
        assertTrue(Tools.buildDebugReport(null).contains("wthTemperatureC: 11"));
    }

    @Test
    public void nearestStationAnswersAnyPointAndBadQueriesGetAnError() throws Exception {
        AppData.getInstance(app);
        Weather sydney = new Weather(-33.87, 151.21);
        sydney.update(0);
        await(sydney);
        assertTrue(sydney.filled);
        assertEquals("Sydney", sydney.geoCity);
        assertEquals(-33.87, sydney.geoLatitude, 0.001);
        assertEquals(75, sydney.tempF);
        assertEquals("sunny", sydney.icon);

        HttpURLConnection bad = (HttpURLConnection) new URL(
            "http://api.wunderground.com" + WeatherService.PATH + "?query=north").openConnection();
        assertEquals(400, bad.getResponseCode());
    }

    @Test
    public void weatherStaysUnfilledWhenTheServiceDoesNotAnswer() throws Exception {
        service.stop();
        Weather weather = new Weather(40.99, -5.66);
        weather.update(0);
        Thread.sleep(500);
        assertFalse(weather.filled);
        assertEquals(0, weather.timeLastRequest);
        assertTrue(weather.describe().startsWith("isFilled: false"));
    }
}

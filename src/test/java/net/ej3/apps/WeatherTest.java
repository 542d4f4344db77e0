/*
 * Runs the weather fetch end to end without a network. Before each test, WeatherService starts on
 * a free port and is made the JVM's HTTP proxy, so plain http requests for the weather host reach
 * it. reply swaps in a one-off server with a fixed answer by moving only the proxy port. tearDown
 * stops every server and clears the proxy properties. A fetch fills its Weather in the background,
 * so tests poll the filled flag through await, or sleep and expect it to stay false.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
    /**
     * Servers started by reply. They keep running until tearDown, even after a later reply points
     * the proxy elsewhere.
     */
    private final List<HttpServer> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
        // Port 0 lets the service take any free port; port() reads back the one chosen.
        service = WeatherService.start(0);
        // http.proxyHost and http.proxyPort are read by the JDK's default proxy selector for http
        // URLs, so no request leaves the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(service.port()));
    }

    @After
    public void tearDown() {
        service.stop();
        for (HttpServer server : replies) {
            server.stop(0);
        }
        // System properties are JVM-wide, so leaving them set would send later tests' HTTP
        // requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Polls every 50 ms for at most 100 rounds, about 5 s. It returns quietly on timeout, which is
     * why callers assert filled afterwards.
     */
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
        // setup() drives the activity through create, start and resume. The next line expects that
        // to have created AppData.weather.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertNotNull(AppData.weather);
        await(AppData.weather);
        Weather weather = AppData.weather;
        assertTrue(weather.filled);
        assertEquals("Madrid", weather.geoCityStation);
        assertEquals(11, weather.tempC);
        assertEquals(52, weather.tempF);
        assertEquals(58, weather.humidity);
        assertEquals(14, weather.windKmh);
        assertEquals("NE", weather.windDir);
        assertEquals("clear", weather.icon);
        assertNotNull(weather.iconBitmap);
        // Expects the station to lie between 10000 and 20000 from the given point, so a zero or
        // unset distance fails.
        assertTrue(weather.geoDistance > 10000 && weather.geoDistance < 20000);
        main.findViewById(net.ej3.nightalarmclock.R.id.imgClock).invalidate();
        AppData.signalStrength = new android.telephony.SignalStrength();
        // The debug report is expected to include the filled temperature.
        assertTrue(Tools.buildDebugReport(null).contains("wthTemperatureC: 11"));

        // The device is taken to Sydney: the next refresh asks for the weather there.
        here.setLatitude(-33.87);
        here.setLongitude(151.21);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Fixture.idle(20000);
        await(AppData.weather);
        assertEquals("Sydney", AppData.weather.geoCityStation);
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

        // The host name is never resolved locally: with an HTTP proxy, the full URL goes to the
        // proxy, here the weather service.
        HttpURLConnection bad = (HttpURLConnection) new URL(
            "http://api.wunderground.com" + WeatherService.PATH + "?query=north").openConnection();
        // A query that is not a usable position is expected to get status 400.
        assertEquals(400, bad.getResponseCode());
    }

    /** Answers every weather request with the given reply instead of the station table. */
    private void reply(String xml) throws IOException {
        // Loopback address, free port, and backlog 0, which lets the system pick its default queue
        // length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(WeatherService.PATH, exchange -> {
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length so the client reads a fixed-length reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        replies.add(server);
        // Only the port changes; the proxy host set in setUp still points at the local machine.
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @Test
    public void repliesWithoutALocationGroupLeaveItUnfilledAndDecimalsAreRounded() throws Exception {
        AppData.getInstance(app);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The fetch runs on another thread, so an exception there would not fail the test.
        // Collecting uncaught exceptions makes such a crash visible to the assert below. The
        // finally block restores the previous handler for other tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            String display = "<display_location><city>Madrid</city></display_location>";
            String station = "<observation_location><city>Madrid</city></observation_location>";
            // Each reply has only one of the two location groups, and either alone must leave the
            // Weather unfilled.
            for (String error : new String[] {display, station}) {
                reply("<current_observation>" + error + "</current_observation>");
                Weather weather = new Weather(40.4, -3.7);
                weather.update(0);
                // A fixed wait replaces await here, because await would spend its full 5 s on a
                // flag that is meant to stay false.
                Thread.sleep(500);
                assertFalse(weather.filled);
            }
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        reply("<current_observation><display_location><city>Madrid</city></display_location>"
            + "<observation_location><city>Madrid</city></observation_location><temp_c>11.6</temp_c>"
            + "<temp_f>52.9</temp_f><pressure_mb>1019.4</pressure_mb><wind_mph>9.2</wind_mph></current_observation>");
        Weather decimals = new Weather(40.4, -3.7);
        decimals.update(0);
        await(decimals);
        assertTrue(decimals.filled);
        // 11.6 rounds up to 12 and 52.9 to 53. Truncation would give 11 and 52.
        assertEquals(12, decimals.tempC);
        assertEquals(53, decimals.tempF);
        // 1019.4 rounds down to 1019.
        assertEquals(1019, decimals.pressure);
        assertEquals(14, decimals.windKmh);
    }

    @Test
    public void weatherStaysUnfilledWhenTheServiceDoesNotAnswer() throws Exception {
        // The service stops before the request, so the proxy port refuses the connection.
        service.stop();
        Weather weather = new Weather(40.99, -5.66);
        weather.update(0);
        Thread.sleep(500);
        assertFalse(weather.filled);
        // A failed request is expected to leave timeLastRequest at 0.
        assertEquals(0, weather.timeLastRequest);
        assertTrue(weather.describe().startsWith("isFilled: false"));
    }
}

/*
 * Runs runtime permission requests for ActConfig, one per feature. Camera uses request code 0,
 * moon 1, calendar 2, sun 3 and weather 4. Each request method toggles the feature if the
 * permission is already held, shows a rationale with a callback, or asks the system with its code.
 * The activity forwards the result to onPermissionsResult, which uses the same code to toggle or
 * report a refusal. Each code must match across its request method, its callback and its switch
 * case.
 */
package net.ej3.apps.nightalarmclock;

import android.Manifest;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionsHelper
{
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Moon, sun and weather all use fine location, so a grant made for any one of them lets the
     * other two toggle at once through hasSelfPermissions.
     */
    private static final String[] moonPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] calendarPermissions = {Manifest.permission.READ_CALENDAR};
    private static final String[] sunPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] weatherPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Already holding the permission toggles immediately. If a rationale is due, the user decides
     * through CalendarCallback. Otherwise the system dialog opens with code 2.
     */
    static void requestCalendarPermission(ActConfig config)
    {
        if (PermissionUtils.hasSelfPermissions(config, calendarPermissions)) {
            config.toggleCalendar();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(config, calendarPermissions)) {
            config.showCalendarRationale(new CalendarCallback(config));
        } else {
            ActivityCompat.requestPermissions(config, calendarPermissions, 2);
        }
    }

    private static final class CalendarCallback implements PermissionRequest
    {
        /**
         * A weak reference, so a pending rationale does not keep a destroyed ActConfig alive; if
         * it is gone, both callbacks do nothing.
         */
        private final WeakReference<ActConfig> configRef;

        private CalendarCallback(ActConfig config)
        {
            this.configRef = new WeakReference<>(config);
        }

        @Override
        public void proceed()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            // Uses the same code 2 as the direct request, so the answer reaches the same switch
            // case in onPermissionsResult.
            ActivityCompat.requestPermissions(config, calendarPermissions, 2);
        }

        @Override
        public void cancel()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            config.showCalendarDenied();
        }
    }

    /**
     * Codes outside 0 to 4 fall through and are ignored. In each case a grant toggles the feature.
     * On a refusal, a false rationale check means further asking is blocked, so never-ask-again is
     * shown; otherwise the plain denial is shown.
     */
    static void onPermissionsResult(ActConfig config, int requestCode, int[] grantResults)
    {
        switch (requestCode)
        {
            // Camera results; this code must match the one used by requestCameraPermission and
            // CameraCallback.
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    config.toggleFlash();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(config, cameraPermissions)) {
                    config.showCameraNeverAskAgain();
                } else {
                    config.showCameraDenied();
                }
                break;
            // The location cases 1, 3 and 4 share the location dialogs and differ only in which
            // feature they toggle.
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    config.toggleMoon();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(config, moonPermissions)) {
                    config.showLocationNeverAskAgain();
                } else {
                    config.showLocationDenied();
                }
                break;
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    config.toggleCalendar();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(config, calendarPermissions)) {
                    config.showCalendarNeverAskAgain();
                } else {
                    config.showCalendarDenied();
                }
                break;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    config.toggleSun();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(config, sunPermissions)) {
                    config.showLocationNeverAskAgain();
                } else {
                    config.showLocationDenied();
                }
                break;
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    config.toggleWeather();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(config, weatherPermissions)) {
                    config.showLocationNeverAskAgain();
                } else {
                    config.showLocationDenied();
                }
                break;
        }
    }

    /**
     * Same three-way flow as the calendar request, using code 0 and CameraCallback.
     */
    static void requestCameraPermission(ActConfig config)
    {
        if (PermissionUtils.hasSelfPermissions(config, cameraPermissions)) {
            config.toggleFlash();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(config, cameraPermissions)) {
            config.showCameraRationale(new CameraCallback(config));
        } else {
            ActivityCompat.requestPermissions(config, cameraPermissions, 0);
        }
    }

    /**
     * The weather, moon and sun requests all show the same location rationale, told apart only by
     * their callback and code (4, 1 or 3).
     */
    static void requestWeatherPermission(ActConfig config)
    {
        if (PermissionUtils.hasSelfPermissions(config, weatherPermissions)) {
            config.toggleWeather();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(config, weatherPermissions)) {
            config.showLocationRationale(new WeatherCallback(config));
        } else {
            ActivityCompat.requestPermissions(config, weatherPermissions, 4);
        }
    }

    static void requestMoonPermission(ActConfig config)
    {
        if (PermissionUtils.hasSelfPermissions(config, moonPermissions)) {
            config.toggleMoon();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(config, moonPermissions)) {
            config.showLocationRationale(new MoonCallback(config));
        } else {
            ActivityCompat.requestPermissions(config, moonPermissions, 1);
        }
    }

    static void requestSunPermission(ActConfig config)
    {
        if (PermissionUtils.hasSelfPermissions(config, sunPermissions)) {
            config.toggleSun();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(config, sunPermissions)) {
            config.showLocationRationale(new SunCallback(config));
        } else {
            ActivityCompat.requestPermissions(config, sunPermissions, 3);
        }
    }

    /**
     * Like CalendarCallback, it holds ActConfig weakly and repeats the request with code 0 only if
     * the activity still exists.
     */
    private static final class CameraCallback implements PermissionRequest
    {
        private final WeakReference<ActConfig> configRef;

        private CameraCallback(ActConfig config)
        {
            this.configRef = new WeakReference<>(config);
        }

        @Override
        public void proceed()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            ActivityCompat.requestPermissions(config, cameraPermissions, 0);
        }

        @Override
        public void cancel()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            config.showCameraDenied();
        }
    }

    private static final class WeatherCallback implements PermissionRequest
    {
        private final WeakReference<ActConfig> configRef;

        private WeatherCallback(ActConfig config)
        {
            this.configRef = new WeakReference<>(config);
        }

        @Override
        public void proceed()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            // Must reuse code 4 so the result toggles weather, not moon or sun, which share the
            // same permission.
            ActivityCompat.requestPermissions(config, weatherPermissions, 4);
        }

        @Override
        public void cancel()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            // All three location callbacks report a refusal through the same
            // showLocationDenied.
            config.showLocationDenied();
        }
    }

    private static final class MoonCallback implements PermissionRequest
    {
        private final WeakReference<ActConfig> configRef;

        private MoonCallback(ActConfig config)
        {
            this.configRef = new WeakReference<>(config);
        }

        @Override
        public void proceed()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            // Code 1 routes the result to toggleMoon.
            ActivityCompat.requestPermissions(config, moonPermissions, 1);
        }

        @Override
        public void cancel()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            config.showLocationDenied();
        }
    }

    private static final class SunCallback implements PermissionRequest
    {
        private final WeakReference<ActConfig> configRef;

        private SunCallback(ActConfig config)
        {
            this.configRef = new WeakReference<>(config);
        }

        @Override
        public void proceed()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            // Code 3 routes the result to toggleSun.
            ActivityCompat.requestPermissions(config, sunPermissions, 3);
        }

        @Override
        public void cancel()
        {
            ActConfig config = this.configRef.get();
            if (config == null) {
                return;
            }
            config.showLocationDenied();
        }
    }
}

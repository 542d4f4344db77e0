package net.ej3.apps.nightalarmclock;

import android.Manifest;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Camera request flow for ActLattern using request code 5. A grant, whether already held or given
 * in the dialog, leads to releaseFlash.
 */
final class CameraPermissionHelper
{
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};

    static void requestCameraPermission(ActLattern lattern)
    {
        // The Context overload checks granted permissions, the Activity overload checks whether to show a rationale
        if (a.a.b.a((Context) lattern, cameraPermissions)) {
            lattern.releaseFlash();
        } else if (a.a.b.a(lattern, cameraPermissions)) {
            lattern.showCameraRationale(new CameraPermissionCallback(lattern));
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(lattern, cameraPermissions, 5);
        }
    }

    static void onPermissionsResult(ActLattern lattern, int requestCode, int[] grantResults)
    {
        // Any other code is ignored, so this must match the 5 used when requesting.
        if (requestCode == 5)
        {
            if (a.a.b.a(grantResults)) {
                lattern.releaseFlash();
            } else if (!a.a.b.a(lattern, cameraPermissions)) {
                // A refusal with no rationale left to show is treated as never-ask-again.
                lattern.showCameraNeverAskAgain();
            } else {
                lattern.showCameraDenied();
            }
        }
    }

    /**
     * Holds the activity weakly so the pending callback does not keep it reachable; once it is
     * gone, both methods do nothing.
     */
    private static final class CameraPermissionCallback implements a.a.a_2
    {
        private final WeakReference<ActLattern> latternRef;

        private CameraPermissionCallback(ActLattern lattern)
        {
            this.latternRef = new WeakReference<>(lattern);
        }

        @Override
        public void a()
        {
            ActLattern lattern = this.latternRef.get();
            if (lattern == null) {
                return;
            }
            androidx.core.app.ActivityCompat.requestPermissions(lattern, cameraPermissions, 5);
        }

        @Override
        public void b()
        {
            ActLattern lattern = this.latternRef.get();
            if (lattern == null) {
                return;
            }
            lattern.showCameraDenied();
        }
    }
}

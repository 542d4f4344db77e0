/*
 * Runs the same three-way check as PermissionsHelper, but for one permission on ActLattern: act at
 * once, show a rationale, or ask the system. The activity must forward its permission result to
 * onPermissionsResult to finish the flow.
 */
package net.ej3.apps.nightalarmclock;

import android.Manifest;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Camera request flow for ActLattern using request code 5. A grant, whether already held or given
 * in the dialog, leads to turnOnFlash.
 */
final class CameraPermissionHelper
{
    /**
     * Shared by the check, the rationale test and both request calls, so all of them ask about the
     * same permission.
     */
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};

    static void requestCameraPermission(ActLattern lattern)
    {
        if (PermissionUtils.hasSelfPermissions(lattern, cameraPermissions)) {
            lattern.turnOnFlash();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(lattern, cameraPermissions)) {
            lattern.showCameraRationale(new CameraPermissionCallback(lattern));
        } else {
            ActivityCompat.requestPermissions(lattern, cameraPermissions, 5);
        }
    }

    /**
     * Any other request code is ignored. After a refusal, a false rationale check means further
     * asking is blocked, so never-ask-again is shown instead of the plain denial.
     */
    static void onPermissionsResult(ActLattern lattern, int requestCode, int[] grantResults)
    {
        if (requestCode == 5)
        {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                lattern.turnOnFlash();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(lattern, cameraPermissions)) {
                lattern.showCameraNeverAskAgain();
            } else {
                lattern.showCameraDenied();
            }
        }
    }

    private static final class CameraPermissionCallback implements PermissionRequest
    {
        /**
         * A weak reference, so a pending rationale callback does not keep a finished activity
         * alive; proceed and cancel do nothing once it is gone.
         */
        private final WeakReference<ActLattern> latternRef;

        private CameraPermissionCallback(ActLattern lattern)
        {
            this.latternRef = new WeakReference<>(lattern);
        }

        @Override
        public void proceed()
        {
            ActLattern lattern = this.latternRef.get();
            if (lattern == null) {
                return;
            }
            ActivityCompat.requestPermissions(lattern, cameraPermissions, 5);
        }

        @Override
        public void cancel()
        {
            ActLattern lattern = this.latternRef.get();
            if (lattern == null) {
                return;
            }
            lattern.showCameraDenied();
        }
    }
}

/*
 * Drives the camera flash as a torch through the legacy Camera API, with all state held in static
 * fields. getInstance builds the single instance once; its constructor opens the camera and
 * records whether both the torch and off flash modes are supported. turnOnTorch and turnOffTorch
 * act only when those checks passed. release frees the camera and clears every flag, so a later
 * getInstance probes the camera again.
 */
package net.ej3.apps.alarm;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

import net.ej3.apps.util.Tools;

public class CameraFlash {

	private static boolean cameraAvailable = false;
	private static boolean flashSupported = false;
	private static boolean torchAvailable = false;
	private static boolean torchOn = false;
	private static boolean previewing = false;

	private static Camera camera = null;
	private static Camera.Parameters parameters = null;
	private static CameraFlash instance = null;

	/**
	 * Each early return leaves torchAvailable false, so both torch methods then do nothing;
	 * without the CAMERA permission the camera is never opened.
	 */
	private CameraFlash(Context ctx) {
		cameraAvailable = Tools.hasPermission(ctx, android.Manifest.permission.CAMERA);
		if (!cameraAvailable) {
			return;
		}
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				cameraAvailable = false;
				return;
			}
		}
		parameters = camera.getParameters();
		if (parameters == null) {
			cameraAvailable = false;
			return;
		}
		cameraAvailable = true;
		final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		if (supportedFlashModes == null) {
			flashSupported = false;
			return;
		}
		flashSupported = true;
		// Torch use needs both modes, because turning the torch off switches to the off mode.
		torchAvailable = (supportedFlashModes.contains(
				Camera.Parameters.FLASH_MODE_TORCH) &&
				supportedFlashModes.contains(
						Camera.Parameters.FLASH_MODE_OFF));
	}

	public synchronized static CameraFlash getInstance(Context ctx) {
		if (instance == null) {
			instance = new CameraFlash(ctx);
		}
		return instance;
	}

	public static void release() {
		if (camera != null) {
			turnOffTorch();
			if (previewing) {
				camera.stopPreview();
			}
			camera.release();
		}
		camera = null;
		cameraAvailable = false;
		flashSupported = false;
		torchAvailable = false;
		torchOn = false;
		previewing = false;
		instance = null;
	}

	public static boolean isTorchOn() {
		return torchOn;
	}

	public static void turnOnTorch() {
		if (cameraAvailable && flashSupported && torchAvailable) {
			if (!Camera.Parameters.FLASH_MODE_TORCH.equals(
					parameters.getFlashMode())) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
			}
			// Preview is started once and kept running; turnOffTorch leaves it running and only
			// release stops it.
			if (!previewing) {
				camera.startPreview();
			}
			previewing = true;
			torchOn = true;
		}
	}

	public static void turnOffTorch() {
		if (cameraAvailable && flashSupported && torchAvailable) {
			if (!Camera.Parameters.FLASH_MODE_OFF.equals(
					parameters.getFlashMode())) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			}
			torchOn = false;
		}
	}

}

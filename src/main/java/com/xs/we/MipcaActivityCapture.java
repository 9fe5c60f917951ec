/*
 * Scans barcodes and QR codes from the live camera preview and returns the decoded text to the
 * caller as the activity result. Registering the surface callback leads to surfaceCreated, which
 * opens the camera and asks for a single frame through a one-shot preview callback. A frame that
 * decodes sets the result and finishes the activity. A frame that does not decode asks for the
 * next frame, so scanning repeats frame by frame. onPause clears the callback and releases the
 * camera.
 */
package com.xs.we;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

// 条形码/二维码扫描：相机预览，逐帧用zxing解码
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * One reader is kept and reused for every frame instead of being built for each decode.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera is opened only in surfaceCreated, so it waits until this registration reports
		// a ready surface.
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The pending one-shot request is cleared first, so no further frame is requested for
			// a camera about to be released.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Nulling the field lets a later onPause skip this block.
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview to portrait; the byte frames handed to
			// onPreviewFrame keep the sensor's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// One-shot delivers a single frame, so onPreviewFrame must register again to keep
			// scanning.
			camera.setOneShotPreviewCallback(this);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Camera.open throws a RuntimeException when the camera cannot be opened; finishing
			// without setResult returns RESULT_CANCELED to the caller.
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview frame starts with a width*height luminance plane, so the crop from (0,0)
		// with full width and height covers the whole picture, not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// The decoded text goes back under the extra key "result".
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (NotFoundException e) {
			// No code in this frame: ask for one more, so the loop continues until a code is read
			// or the activity pauses.
			camera.setOneShotPreviewCallback(this);
		}
	}
}

/*
 * Scans codes from camera preview frames. The camera is opened in onResume and released in
 * onPause, while the surface arrives through SurfaceHolder callbacks. startPreview is called from
 * both sides and only runs once both camera and holder exist, whichever comes last. Each frame is
 * decoded with ZXing. On success the text goes to the page callback named in the intent, if there
 * is one, and is returned as the activity result before the screen finishes.
 */
package com.obranor.h5plus.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.R;

import java.io.IOException;

/**
 * Scanner: decodes the camera preview frames. A decoded text ends the screen with RESULT_OK and
 * the extra "result"; a page's callback id given as "JSBridgeParamsCallback" is answered here.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * One reader serves every frame; it is reset after each attempt so that no state carries over
	 * to the next frame.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() opens the first back-facing camera.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preview callback is cleared before release so that no frame arrives on a released
		// camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dropping the holder keeps startPreview from using a destroyed surface on the next
		// onResume.
		this.holder = null;
	}

	private void startPreview() {
		if (camera != null && holder != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive after an earlier frame called finish(); skipping them delivers
		// the result only once.
		if (isFinishing()) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the full frame, and the source reads the first width*height bytes, the Y
		// plane of the YUV preview, as luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			String callback = getIntent().getStringExtra("JSBridgeParamsCallback");
			if (callback != null) {
				// The page's callback is invoked through the main activity's web view bridge
				// before the activity result is set.
				MainActivity.webView.getJsBridge().evalFunction(callback, 1, text);
			}
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Because it is in finally, the reset runs after a successful decode as well as after
			// a ReaderException.
			reader.reset();
		}
	}
}

/*
 * Opens the camera once the preview surface exists, decodes each preview frame as a QR code with
 * ZXing, and either shows the text in the title (continuous mode) or returns it to the caller and
 * finishes. onCreate registers the activity as the surface callback, surfaceCreated opens the
 * camera and makes the activity its preview callback, and onPreviewFrame decodes. The camera field
 * is the shared state: it is null before surfaceCreated and after releaseCamera, which runs both
 * on surfaceDestroyed and before finishing after a single scan.
 */
package com.example.gz2edapp.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR scanner: decodes the camera's preview frames. Unless "key_continuous_scan" is set, the first
 * code found is returned as RESULT_OK with extra "SCAN_RESULT".
 */
public class CustomActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader is reused for every frame; the finally block in onPreviewFrame resets it after
     * each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private boolean continuous;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);
        title = findViewById(R.id.scan_title);
        title.setText(getIntent().getStringExtra("key_title"));
        // Defaults to false when the extra is absent, so the first code found ends the activity.
        continuous = getIntent().getBooleanExtra("key_continuous_scan", false);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera; the
            // NullPointerException on the next line is then caught as a RuntimeException, like any
            // other failure to open.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // The callback is set before startPreview so that the first frame already reaches
            // onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            // Finishes without setResult, so the caller receives RESULT_CANCELED and no
            // SCAN_RESULT.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Can be called more than once: after the first call camera is null, so a later
     * surfaceDestroyed does nothing. The preview callback is cleared first so that no frame is
     * delivered to a camera being released.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read from the current parameters on each frame, so a preview size set
        // through setParameters applies to the next frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the Y plane is used: the source reads the first width*height bytes, for example
        // 76,800 of a 320x240 frame, as the whole image without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // decode throws a ReaderException subtype when the frame holds no readable code; it is
            // caught below.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            if (continuous) {
                title.setText(result.getText());
            } else {
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", result.getText());
                setResult(RESULT_OK, intent);
                // Released before finish so that no later frame is decoded and no second result is
                // set.
                releaseCamera();
                finish();
            }
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state so that nothing from this frame carries over to the next.
            reader.reset();
        }
    }
}

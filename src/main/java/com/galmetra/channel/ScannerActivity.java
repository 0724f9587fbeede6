/*
 * Opens the camera in onResume and releases it in onPause. The preview starts only once both the
 * camera and the surface exist, with whichever arrives second calling start. Every preview frame
 * goes to decode, which tries zxing's QR reader on the frame's luminance. The first success sets
 * the result and finishes the screen; a failed frame just waits for the next one. holder follows
 * the surface's lifetime, so a later resume can restart the preview.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code with the camera. Each preview frame is decoded with zxing; the first code read
 * is returned as the "link" extra with RESULT_OK. The caller asks for the camera permission first.
 */
public final class ScannerActivity extends Activity implements SurfaceHolder.Callback {
    Camera camera;
    private TextView status;
    private SurfaceHolder holder;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String hint = getIntent().getStringExtra("hint");
        // The optional hint extra replaces the default instruction text.
        LinearLayout root = ChannelUi.screen(this, "扫码", hint == null ? "将二维码放在取景框内" : hint, 0);
        ChannelUi.button(this, root, "取消", this::finish);
        status = ChannelUi.text(this, root, "正在打开相机…", 14);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ChannelUi.dp(this, 420)));
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            // Camera.open returns null when the device has no back-facing camera, which the next
            // line turns into the same failure path as a refused open.
            camera = Camera.open();
            if (camera == null) throw new RuntimeException();
            camera.setPreviewCallback((frame, source) -> decode(frame, source));
            if (holder != null) start();
            status.setText("将二维码放在取景框内");
        } catch (RuntimeException unavailable) { camera = null; status.setText("无法打开相机，请检查相机权限"); }
    }

    @Override protected void onPause() {
        // The callback is removed before release, so no frame reaches decode after the camera is
        // gone.
        if (camera != null) { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; }
        super.onPause();
    }

    private void start() {
        try { camera.setPreviewDisplay(holder); camera.startPreview(); }
        catch (Exception failed) { status.setText("相机预览未能开始"); }
    }

    /** Preview frames are NV21: the first width × height bytes are the luminance zxing reads. */
    private void decode(byte[] frame, Camera source) {
        if (frame == null || isFinishing()) return;
        try {
            Camera.Size size = source.getParameters().getPreviewSize();
            // Covers the whole frame with no crop and no mirroring; for example, a 640×480 preview
            // reads the first 307200 bytes.
            PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false);
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText();
            setResult(RESULT_OK, new Intent().putExtra("link", text));
            // Finishing here also makes decode ignore frames that are already queued, through the
            // isFinishing check.
            finish();
        } catch (Exception notYet) {
            // No readable code in this frame; the next frame is tried.
        }
    }

    @Override public void surfaceCreated(SurfaceHolder created) { holder = created; if (camera != null) start(); }
    @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}
    /**
     * With holder cleared, a later onResume does not start a preview until the surface is created
     * again.
     */
    @Override public void surfaceDestroyed(SurfaceHolder destroyed) { holder = null; }
}

/*
 * Two paths must both be ready before the camera opens: the surface callbacks set mSurfaceHolder,
 * and onResume and surfaceCreated both call openCamera, which returns early until a surface
 * exists. Frames come through one-shot preview callbacks. onPreviewFrame hands each frame to a
 * single-thread executor, the result is posted back to the main thread, and there it is either
 * delivered through onDecoded or another frame is requested, so at most one frame is in flight.
 * mDecoding, set and read only on the main thread, stops and restarts this loop.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.misalia.messefrankfurt.R;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Barcode capture screen: shows the camera preview and decodes its frames (ZXing) in the
 * background until a code is found, hands that to handleDecode once and then waits for
 * restartPreviewAndDecode. The camera is only opened when the CAMERA permission is already
 * granted (MainActivity asks for it before the scanner opens); this fragment never requests it,
 * so onPermissionGranted stays with the subclass's own requests. Without a camera a picture
 * (decodeBitmap) or a scanned text (decodeText) can be handed in instead.
 */
public class CaptureFragment extends AbstractBaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Decode results and the next frame request are posted here, so the camera and mDecoding are
     * only used from the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first preview frame. A single thread decodes frames one at a time, in the
     * order they arrive.
     */
    private ExecutorService mDecodeExecutor;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * Starts true, so the first camera that opens begins decoding at once; onDecoded clears it and
     * restartPreviewAndDecode sets it again.
     */
    private boolean mDecoding = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_capture, container, false);
        // Depth-first search, returning the first SurfaceView in the layout.
        SurfaceView preview = findSurfaceView(view);
        if (preview == null && view instanceof ViewGroup) {
            // The preview lies behind everything else of the layout.
            preview = new SurfaceView(inflater.getContext());
            ((ViewGroup) view).addView(preview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (preview != null) {
            // Without this callback mSurfaceHolder stays null and openCamera never gets past its
            // first check.
            preview.getHolder().addCallback(this);
        }
        return view;
    }

    private static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurfaceView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The surface may not exist yet here; surfaceCreated then opens the camera. Calling
        // openCamera from both paths is harmless because it returns early once mCamera is set.
        openCamera();
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and reopened on every resume.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mDecodeExecutor != null) {
            mDecodeExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Called once per decoded code; decoding then pauses until restartPreviewAndDecode.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    }

    public void restartPreviewAndDecode() {
        mDecoding = true;
        requestPreviewFrame();
    }

    /**
     * Decodes a code in a picture, as if the camera had seen it. Nothing happens if none is found.
     */
    public void decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 1000×1000 picture needs an array of 1,000,000 ints (about 4 MB).
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Decodes on the caller's thread, not on the executor.
        Result result = decode(new RGBLuminanceSource(width, height, pixels));
        if (result != null) {
            // Unlike camera frames, a found code is delivered even while mDecoding is false.
            onDecoded(result, bitmap);
        }
    }

    /**
     * Hands in the text of a code read elsewhere (a QR code holding that text).
     */
    public void decodeText(String text) {
        // The text is wrapped with no raw bytes or result points, and QR_CODE is assumed whatever
        // produced the text.
        onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    private void onDecoded(Result result, Bitmap barcode) {
        // Clearing the flag first means requestPreviewFrame does nothing until
        // restartPreviewAndDecode, so handleDecode is not called again for later frames.
        mDecoding = false;
        handleDecode(result, barcode, 1.0f);
    }

    private static Result decode(LuminanceSource source) {
        MultiFormatReader reader = new MultiFormatReader();
        // A new reader per call, so the executor thread and callers of decodeBitmap share no
        // reader state; TRY_HARDER makes ZXing search more thoroughly, taking longer per frame.
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A frame or picture without a readable code lands here and gives null, which callers
            // treat as "try again" or "nothing found".
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // A surface created while the fragment is not resumed is only stored; onResume opens the
        // camera later.
        if (isResumed()) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared before closing, so openCamera waits for a new surface.
        mSurfaceHolder = null;
        closeCamera();
    }

    private void openCamera() {
        // Each check returns quietly. The permission is only checked, never requested, so without
        // it the preview stays black and no frames arrive.
        if (mCamera != null || mSurfaceHolder == null || getLifecycleActivity() == null
                || !checkPermission(Manifest.permission.CAMERA) || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Always camera 0, whichever way it faces.
            Camera.getCameraInfo(0, info);
            mCamera = Camera.open(0);
            int rotation = getLifecycleActivity().getWindowManager().getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
            // Turns the preview to match the display. A back camera with sensor orientation 90 on
            // a display at 0° gives (90 - 0 + 360) % 360 = 90. A front camera at 270 on a display
            // at 90° gives (360 - (270 + 90) % 360) % 360 = 0; the front-camera formula
            // compensates for the mirrored preview.
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only where supported; otherwise the camera keeps its default
            // focus mode.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            requestPreviewFrame();
        } catch (Exception e) {
            // Any failure in opening or starting the camera ends here; the camera is released and
            // mCamera returns to null, so a later resume or new surface can try again.
            e.printStackTrace();
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The pending one-shot callback is removed before release. onPreviewFrame also drops
            // frames from any camera other than mCamera.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void requestPreviewFrame() {
        if (mCamera != null && mDecoding) {
            // A one-shot callback delivers exactly one frame. The next one is requested only after
            // the previous decode has reported back, which keeps frames from queuing up.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera != mCamera) {
            return;
        }
        // The size is read here rather than in the background task, so the task never touches the
        // camera, which may be released by the time it runs.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (mDecodeExecutor == null) {
            mDecodeExecutor = Executors.newSingleThreadExecutor();
        }
        mDecodeExecutor.execute(() -> {
            // Android's default preview format, NV21, starts with a width×height luminance plane.
            // The source reads only that plane, uses the whole frame as the crop, and does not
            // mirror it.
            Result result = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
            mMainHandler.post(() -> {
                // Checked again on the main thread, because a code may have been delivered or the
                // fragment paused while the frame was being decoded.
                if (result != null && mDecoding && isResumed()) {
                    onDecoded(result, null);
                } else {
                    // Keeps the loop going; if decoding is paused or the camera is closed,
                    // requestPreviewFrame does nothing.
                    requestPreviewFrame();
                }
            });
        });
    }
}

package com.britevel.sender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.webrtc.CapturerObserver;

import java.util.Collections;

/**
 * Camera share page: the mirroring page, with the same stream controls, over a preview of the
 * camera. Asks for a stream on creation; once the receiver accepts, openCamera opens the back
 * camera (else the first one), previews it and tells the engine the capturer started. Stop and back
 * end the stream as on the mirroring page, and leaving the page closes the camera. All camera
 * state is touched on the UI thread only.
 */
public class CameraFragment extends MirroringControlFragment {
    private static final String TAG = "CameraFragment";

    private MainActivity mMainActivity;
    private TextureView mPreview;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    // False once the camera is closed, so a camera that opens afterwards is closed at once.
    private boolean mIsCameraWanted = false;
    /**
     * Camera callbacks are delivered on the main looper, which keeps every camera field on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        ViewGroup viewRoot = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) viewRoot.findViewById(R.id.mirroring_control_page_title)).setText(R.string.camera_page_title);
        ((TextView) viewRoot.findViewById(R.id.mirroring_control_page_stop)).setText(R.string.stop_sharing);
        mPreview = new TextureView(inflater.getContext());
        mPreview.setSurfaceTextureListener(mSurfaceTextureListener);
        // Index 0 puts the preview first among the children, so it is drawn beneath the mirroring
        // controls.
        viewRoot.addView(mPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return viewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only asks for the stream; the camera opens once the receiver accepts and openCamera is
        // called.
        mMainActivity.getSenderBinder().startStream(1);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Closed before the view goes away; clearing mIsCameraWanted also makes a camera still
        // opening close itself in onOpened.
        closeCamera();
        super.onDestroyView();
    }

    /**
     * Called when the receiver accepted the camera stream; may come from any thread.
     */
    @SuppressLint("MissingPermission")
    public void openCamera() {
        Log.v(TAG, "openCamera");
        mMainActivity.runOnUiThread(() -> {
            // A repeated accept while the camera is open does nothing.
            if (mCameraDevice != null) {
                return;
            }
            // Set before openCamera so onOpened keeps the device; a closeCamera in between clears
            // it and the device is dropped.
            mIsCameraWanted = true;
            CameraManager manager = (CameraManager) mMainActivity.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] ids = manager.getCameraIdList();
                // With no camera nothing is opened and the engine is never told the capturer
                // started.
                if (ids.length == 0) {
                    Log.e(TAG, "openCamera: no camera");
                    return;
                }
                // Falls back to the first id when no camera reports a back-facing lens.
                String cameraId = ids[0];
                for (String id : ids) {
                    Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                    // A camera that reports no facing is not taken as the back camera.
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = id;
                        break;
                    }
                }
                Log.d(TAG, "openCamera: id = " + cameraId);
                // The camera permission was checked by the share page before this page opened.
                manager.openCamera(cameraId, mCameraStateCallback, mHandler);
            } catch (CameraAccessException | SecurityException e) {
                Log.e(TAG, "openCamera: " + e);
            }
        });
    }

    /**
     * Called when the camera stream ended; may come from any thread.
     */
    public void stopCameraStream() {
        Log.v(TAG, "stopCameraStream");
        mMainActivity.runOnUiThread(this::closeCamera);
    }

    /**
     * Closes the session and the device; the engine is told the capturer stopped only if it was
     * told it started.
     */
    private void closeCamera() {
        mIsCameraWanted = false;
        // The session is closed before the device it was created on.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
            // Only a device that reached onOpened with mIsCameraWanted set is stored, and only
            // then was onCapturerStarted sent, so each stop matches a start.
            CapturerObserver observer = mMainActivity.getSenderBinder().getCapturerObserver();
            if (observer != null) {
                observer.onCapturerStopped();
            }
        }
    }

    /**
     * Starts the repeating preview request once both the camera and the preview surface exist.
     */
    private void startPreview() {
        // Called both when the camera opens and when the surface becomes available; whichever
        // comes second starts the preview, the first returns here.
        if (mCameraDevice == null || !mPreview.isAvailable()) {
            return;
        }
        SurfaceTexture texture = mPreview.getSurfaceTexture();
        Surface surface = new Surface(texture);
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            mCameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera was closed while the session was being configured; closing the
                    // session keeps it from holding the released device.
                    if (mCameraDevice == null) {
                        session.close();
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "onConfigured: " + e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "onConfigureFailed");
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "startPreview: " + e);
        }
    }

    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "onOpened");
            // The page was left or the stream stopped while the camera was opening; the device is
            // closed at once and the engine is not told it started.
            if (!mIsCameraWanted) {
                camera.close();
                return;
            }
            mCameraDevice = camera;
            CapturerObserver observer = mMainActivity.getSenderBinder().getCapturerObserver();
            if (observer != null) {
                observer.onCapturerStarted(true);
            }
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "onDisconnected");
            // Closes the given camera directly because this can arrive before onOpened stored it;
            // closeCamera then clears any stored state.
            camera.close();
            closeCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "onError: " + error);
            camera.close();
            closeCamera();
        }
    };

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            startPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };
}

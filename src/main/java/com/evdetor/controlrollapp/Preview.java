package com.evdetor.controlrollapp;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Front camera preview for face marking. It opens the camera while it is on screen (attached to
 * the window), shows the preview once its surface exists, and hands every preview frame (NV21) to
 * the draw view, which it then invalidates. Preview_enrol reuses it for the enrolment view.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera mCamera;
    private ProcessImageAndDrawResults mDraw;
    // Kept across frames: the draw views decode into mRGBData, and enrolment reads the last
    // decoded frame from it.
    private byte[] mYUVData;
    private byte[] mRGBData;
    private boolean mRotado;

    public Preview(Context context, ProcessImageAndDrawResults draw) {
        this(context);
        mDraw = draw;
    }

    Preview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** Hands one frame to the draw view. */
    void entregarFrame(byte[] yuv, byte[] rgb, int ancho, int alto, boolean rotado) {
        mDraw.mYUVData = yuv;
        mDraw.mRGBData = rgb;
        mDraw.mImageWidth = ancho;
        mDraw.mImageHeight = alto;
        mDraw.rotated = rotado;
        mDraw.invalidate();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size tamano = camera.getParameters().getPreviewSize();
        if (mYUVData == null || mYUVData.length != data.length) {
            mYUVData = new byte[data.length];
        }
        System.arraycopy(data, 0, mYUVData, 0, data.length);
        if (mRGBData == null || mRGBData.length != tamano.width * tamano.height * 3) {
            mRGBData = new byte[tamano.width * tamano.height * 3];
        }
        entregarFrame(mYUVData, mRGBData, tamano.width, tamano.height, mRotado);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        abrirCamara();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cerrarCamara();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        abrirCamara();
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            tools.log_croll(getContext(), "EX: Error al mostrar la camara: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cerrarCamara();
    }

    /** Opens the front camera (else camera 0) at a preview width of at most 640. */
    private void abrirCamara() {
        if (mCamera != null) return;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            tools.log_croll(getContext(), "EX: Error al abrir la camara: " + e.getMessage());
            return;
        }
        Camera.Parameters parametros = mCamera.getParameters();
        Camera.Size elegido = null;
        for (Camera.Size s : parametros.getSupportedPreviewSizes()) {
            if (s.width <= 640 && (elegido == null || s.width > elegido.width)) elegido = s;
        }
        if (elegido != null) {
            parametros.setPreviewSize(elegido.width, elegido.height);
            mCamera.setParameters(parametros);
        }
        // In portrait the frames (landscape) are turned for tracking and for the screen.
        mRotado = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (mRotado) mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
    }

    private void cerrarCamara() {
        if (mCamera == null) return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }
}

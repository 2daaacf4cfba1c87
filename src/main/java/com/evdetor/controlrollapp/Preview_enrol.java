package com.evdetor.controlrollapp;

import android.content.Context;

/**
 * The front camera preview of Preview, handing its frames to the enrolment draw view.
 */
class Preview_enrol extends Preview {

    private final ProcessImageAndDrawResults_enrol mDraw;

    public Preview_enrol(Context context, ProcessImageAndDrawResults_enrol draw) {
        super(context);
        mDraw = draw;
    }

    @Override
    void entregarFrame(byte[] yuv, byte[] rgb, int ancho, int alto, boolean rotado) {
        mDraw.mYUVData = yuv;
        mDraw.mRGBData = rgb;
        mDraw.mImageWidth = ancho;
        mDraw.mImageHeight = alto;
        mDraw.rotated = rotado;
        mDraw.invalidate();
    }
}

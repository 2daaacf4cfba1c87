// Stand-in for the camera scanner view me.dm7.barcodescanner.zxing.ZXingScannerView: a plain
// FrameLayout that lets the app run; not the real library. It shows the camera preview, decodes
// each preview frame (NV21 at the camera's preview size) with zxing core, and hands the first code
// it reads to the result handler, which is then cleared: one result per setResultHandler.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView vistaPrevia;
    private final MultiFormatReader lector = new MultiFormatReader();
    private ResultHandler mResultHandler;
    private Camera mCamera;
    private boolean superficieLista;

    public ZXingScannerView(Context context) {
        super(context);
        vistaPrevia = new SurfaceView(context);
        vistaPrevia.getHolder().addCallback(this);
        addView(vistaPrevia);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /** Opens the default (back-facing) camera. */
    public void startCamera() {
        iniciar(Camera.open());
    }

    public void startCamera(int cameraId) {
        iniciar(Camera.open(cameraId));
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void iniciar(Camera camara) {
        stopCamera();
        mCamera = camara;
        if (mCamera == null) return;
        mCamera.setPreviewCallback(this);
        if (superficieLista) mostrar();
    }

    private void mostrar() {
        try {
            mCamera.setPreviewDisplay(vistaPrevia.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mResultHandler == null || data == null) return;
        Camera.Size tamano = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource fuente = new PlanarYUVLuminanceSource(data, tamano.width, tamano.height, 0, 0, tamano.width, tamano.height, false);
        Result resultado;
        try {
            resultado = lector.decodeWithState(new BinaryBitmap(new HybridBinarizer(fuente)));
        } catch (ReaderException e) {
            return;
        } finally {
            lector.reset();
        }
        ResultHandler manejador = mResultHandler;
        mResultHandler = null;
        manejador.handleResult(resultado);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        superficieLista = true;
        if (mCamera != null) mostrar();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        superficieLista = false;
        if (mCamera != null) mCamera.stopPreview();
    }
}

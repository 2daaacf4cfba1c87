package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;

/** QR and card marks: a marking screen's QR button, the scanner and the server. */
public class MarcacionQrTest extends AppTestBase {

    static final String TARJETA = "TARJETAANA0000000001";
    static final String CASINO = Base64.getEncoder().encodeToString("QR_CASINO&7&0&555".getBytes(StandardCharsets.UTF_8));

    @Override
    String datos() {
        return DATOS + "TARJETA|1001|" + TARJETA + "|11111111\n" + "CASINO|1001|7|555|22222222\n";
    }

    /** The scanner started for a mark type, as open_qr_read starts it. */
    scan_qr escaner(String tipo) {
        Intent i = new Intent(ctx, scan_qr.class).putExtra("tipo", tipo);
        return Robolectric.buildActivity(scan_qr.class, i).setup().get();
    }

    /**
     * Shows a QR code of texto to the scanner's camera (the device's back camera 0, mounted at 90 degrees).
     * Once the camera is open, starts its preview as the host does when the preview's surface changes, and
     * hands it an NV21 frame with the code in the middle of its Y plane.
     */
    static void mostrarQr(scan_qr escaner, String texto) throws Exception {
        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.orientation = 90;
        ShadowCamera.addCameraInfo(0, trasera);
        ViewGroup vista = (ViewGroup) ((ViewGroup) escaner.findViewById(android.R.id.content)).getChildAt(0);
        esperar("cámara abierta", () -> vista.getChildCount() > 0);
        CameraPreview vistaPrevia = (CameraPreview) ((ViewGroup) vista.getChildAt(0)).getChildAt(0);
        vistaPrevia.showCameraPreview();
        Camera camara = (Camera) campo(vistaPrevia, CameraPreview.class, "mCamera");
        Camera.Size tam = camara.getParameters().getPreviewSize();
        int lado = Math.min(tam.width, tam.height) / 3;
        BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        byte[] nv21 = new byte[tam.width * tam.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < tam.height; y++) {
            for (int x = 0; x < tam.width; x++) {
                int qx = x - (tam.width - lado) / 2, qy = y - (tam.height - lado) / 2;
                boolean negro = qx >= 0 && qy >= 0 && qx < lado && qy < lado && qr.get(qx, qy);
                nv21[y * tam.width + x] = (byte) (negro ? 0 : 255);
            }
        }
        shadowOf(camara).invokePreviewCallback(nv21);
        idle();
    }

    /** The camera the scanner's view holds open, or null. */
    static Object camara(scan_qr escaner) {
        try {
            return campo(campo(escaner, scan_qr.class, "mScannerView"), BarcodeScannerView.class, "mCamera");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activities of class c that a has started since last asked. */
    static List<Intent> iniciadas(Activity a, Class<?> c) {
        List<Intent> r = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                r.add(i);
            }
        }
        return r;
    }

    @Test
    public void marcaConTarjetaDesdeElBotonQr() throws Exception {
        vincular(ctx);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.button_faceid.performClick();
        ShadowLooper.idleMainLooper();

        List<Intent> abiertas = new ArrayList<>();
        MainActivity.qr_eg.performClick();
        esperar("escáner abierto", () -> abiertas.addAll(iniciadas(a, scan_qr.class)));
        Intent abrir = abiertas.get(0);
        assertEquals("EG", abrir.getStringExtra("tipo"));
        // a second tap while the scanner starts is ignored
        MainActivity.qr_eg.performClick();
        Thread.sleep(300);
        assertTrue(iniciadas(a, scan_qr.class).isEmpty());
        assertTrue(MainActivity.qr_eg.isEnabled());

        ActivityController<scan_qr> pantalla = Robolectric.buildActivity(scan_qr.class, abrir).setup();
        scan_qr escaner = pantalla.get();
        assertFalse(MainActivity.click_qr);
        // leaving the scanner releases the camera; back on it, the camera opens again
        esperar("cámara abierta", () -> camara(escaner) != null);
        pantalla.pause().stop();
        assertNull(camara(escaner));
        pantalla.restart().resume();
        esperar("cámara abierta otra vez", () -> camara(escaner) != null);
        mostrarQr(escaner, TARJETA);

        Intent vuelta = shadowOf(escaner).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), vuelta.getComponent().getClassName());
        assertEquals("EG", vuelta.getStringExtra("tipo"));
        assertEquals(1, servidor.llamadas("save_qr").size());
        assertEquals("TARJETA:11111111¶EG", servidor.marcas.get(0).toString().substring(0, 19));
    }

    @Test
    public void codigosDeCasinoOtrosQrImpresoraYRechazo() throws Exception {
        vincular(ctx);

        // casino QR with EC: GUARDA_MARCACION_FACEID_QR, back to MainActivity
        scan_qr s = escaner("EC");
        mostrarQr(s, CASINO);
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals("QR_CASINO:22222222¶EC", servidor.marcas.get(0).toString().substring(0, 21));

        // casino QR with another type
        s = escaner("RC");
        mostrarQr(s, CASINO);
        assertEquals("Código QR no se encuentra vigente.", mensaje());
        // the error dialog closes the scanner when cancelled
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(s.isFinishing());

        // any other QR
        mostrarQr(escaner("EG"), "https://example.com/qr");
        assertEquals("Código QR no válido para tipo de marcación.", mensaje());

        // a card the server does not know: its refusal
        s = escaner("SG");
        mostrarQr(s, "TARJETADESCONOCIDA01");
        assertEquals("Tarjeta no registrada.", mensaje());
        assertNull(shadowOf(s).getNextStartedActivity());

        // printing on for the type: the printer message, no call to the server
        servidor.datos.clientes.get(CODCLI).put("IMPRIME_EC", "true");
        servidor.datos.clientes.get(CODCLI).put("IMPRIME_RC", "true");
        new tools().GET_CONFIG(CODCLI, ctx);
        int llamadas = servidor.llamadas.size();
        mostrarQr(escaner("EC"), CASINO);
        assertTrue(mensaje().startsWith("No puede realizar marcación, no hay conexión a impresora."));
        mostrarQr(escaner("RC"), TARJETA);
        assertTrue(mensaje().startsWith("No puede realizar marcación, no hay conexión a impresora."));
        assertEquals(llamadas, servidor.llamadas.size());
        assertEquals(1, servidor.marcas.size());
    }
}

/*
 * Runs the app once for a person to look at rather than as a test. It reads the sample data file,
 * starts FaceIdServer with it and points the app at the server through the controlroll.servidor
 * system property. It then builds MainActivity and idles the main looper. It prints the visible
 * texts of the window and of any dialog showing, and draws the window into target/pantalla.png.
 * The server is stopped in finally, even when a step fails.
 */
package com.evdetor.controlrollapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import webservice.FaceIdServer;

/**
 * The start (README): opens MainActivity in its host, Robolectric, against the web-service replacement
 * with its sample data, prints the texts of the views it shows and saves the screen to target/pantalla.png.
 * Not part of the test run: `mvn -q test -Dtest=IniciarApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        String datos = new String(Files.readAllBytes(Paths.get("stubs/webservice/datos_ejemplo.txt")), StandardCharsets.UTF_8);
        FaceIdServer servidor = FaceIdServer.start(0, datos);
        // The property is set before MainActivity is built, so the app reads the server address
        // from its first request.
        System.setProperty("controlroll.servidor", servidor.url());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling runs the work that setup posted, such as the client-code prompt, before the
            // screen is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            View pantalla = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " (servidor " + servidor.url() + ")");
            imprimir(pantalla);
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            if (dialogo != null && dialogo.isShowing()) {
                System.out.println("== Diálogo: " + shadowOf(dialogo).getTitle() + " " + shadowOf(dialogo).getMessage());
                imprimir(dialogo.getWindow().getDecorView());
            }
            // The NATIVE graphics mode set on the class is what makes this draw produce real
            // pixels for the PNG.
            Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
            pantalla.draw(new Canvas(imagen));
            try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("== target/pantalla.png");
        } finally {
            servidor.stop();
        }
    }

    private static void imprimir(View vista) {
        // A view that is not visible is skipped together with all of its children.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView) {
            System.out.println(vista.getClass().getSimpleName() + ": " + ((TextView) vista).getText());
        } else if (vista.getContentDescription() != null) {
            System.out.println(vista.getClass().getSimpleName() + ": [" + vista.getContentDescription() + "]");
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}

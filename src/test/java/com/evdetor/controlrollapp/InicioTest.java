/*
 * Checks that a device without a client code still shows the main menu, with the "Código de
 * Cliente" prompt on top of it.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start: the main menu, and the client-code prompt on a device with no client code. */
public class InicioTest extends AppTestBase {

    @Test
    public void sinCodigoDeClienteMuestraMenuYPideCodigo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the prompt that MainActivity posted be created before the dialog is looked
        // up.
        shadowOf(activity.getMainLooper()).idle();

        // btn_reconfig exists only in menu_inicio, so finding it proves that the main menu is the
        // layout shown.
        Button vincular = activity.findViewById(R.id.btn_reconfig);
        assertNotNull("menu_inicio is shown", vincular);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialogo);
        assertTrue(dialogo.isShowing());
        assertEquals("Código de Cliente", shadowOf(dialogo).getTitle().toString());
    }
}

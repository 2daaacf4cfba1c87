/*
 * Builds a diagnostics screen from the stored config map, the push token and the log file, joined
 * into one scrollable text, and wires two buttons that blank files through tools. Everything runs
 * in onCreate inside one try. The first failing step, such as a missing config key, therefore
 * skips the rest, including the button wiring, and is written to the log. Back navigation starts
 * MainActivity instead of finishing.
 */
package com.evdetor.controlrollapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

public class Ver_Asignados extends Activity {

    /**
     * Does not call super, so this activity is not finished; a new MainActivity is started on top
     * of it.
     */
    @Override
    public void onBackPressed() {
        System.gc();
        Intent intentA = new Intent(this, MainActivity.class);
        startActivity(intentA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver_asignados);

        try {
            tools.getStorageDir(getApplicationContext(), tools.getStringVar(R.string.DIR_TEMPLATES ,Ver_Asignados.this)).getAbsolutePath();

            TextView logs = (TextView) findViewById(R.id.textView3);
            // Lets the single TextView scroll, since the log text can be longer than the screen.
            logs.setMovementMethod(new ScrollingMovementMethod());

            String token = FirebaseInstanceId.getInstance().getToken();
            Map<String, Object> valores_config;
            valores_config = tools.READ_CONFIG(this);
            // A missing key makes toString throw, and a non-numeric value makes parseInt throw;
            // both end in the catch at the bottom.
            int TS_INACTIVIDAD_ENVIO_MARCA = Integer.parseInt(valores_config.get("TS_INACTIVIDAD_ENVIO_MARCA").toString());
            int TS_CONSULTA_SERVIDOR = Integer.parseInt(valores_config.get("TS_CONSULTA_SERVIDOR").toString());
            String KEY_LUXAND_SDK = valores_config.get("KEY_LUXAND_SDK").toString();

            String DATOS_PANTALLA = "";

            DATOS_PANTALLA += "DATOS CONFIG:\n";
            DATOS_PANTALLA += "-TS_INACTIVIDAD_ENVIO_MARCA: " + TS_INACTIVIDAD_ENVIO_MARCA + " \n";
            DATOS_PANTALLA += "-TS_CONSULTA_SERVIDOR: " + TS_CONSULTA_SERVIDOR + "\n";
            // The token can be null before Firebase has issued one, so null prints as empty;
            // otherwise at most its first 50 characters are shown.
            DATOS_PANTALLA += "-TOKEN PUSH: " + (token == null ? "" : token.substring(0, Math.min(token.length(), 50))) + "\n";
            // Shows only the first and last 10 characters of the key: a 30-character key prints
            // characters 0-9, then "...", then characters 20-29. A key shorter than 10 is printed
            // whole on both sides of the dots.
            DATOS_PANTALLA += "-KEY: " + KEY_LUXAND_SDK.substring(0, Math.min(KEY_LUXAND_SDK.length(), 10)) + "..." + KEY_LUXAND_SDK.substring(KEY_LUXAND_SDK.length() - Math.min(KEY_LUXAND_SDK.length(), 10)) +"\n\n";


            /*****************LEE ARCHIVO LOG*********************/
            DATOS_PANTALLA += "\n\n\nLOG:\n";

            String archivo_log =  tools.readFromFileConfig(Ver_Asignados.this, tools.getStringVar(R.string.ARCHIVO_LOG ,Ver_Asignados.this));
            // Entries are separated by '♦' and added in reverse of their file order, so "a♦b♦c" is
            // shown as c, b, a on separate lines.
            String []parts = archivo_log.split("♦");
            for(int i = parts.length- 1; i >= 0; i--){
                String part = parts[i];
                DATOS_PANTALLA += part + "\n";
            }
            logs.setText(DATOS_PANTALLA);



            /*****************BOTON BORRAR ARCHIVO LOG*********************/
            Button btn_del_log = (Button) findViewById(R.id.btn_del_log);
            btn_del_log.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                // Blanks the log file; the text already on screen is not refreshed.
                tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_LOG ,getApplicationContext()));
                }
            });


           /*****************BOTON PARA RESTABLECER CORRELATIVO DE ESTAMPAS DE EC*********************/
            Button btn_rest_ec = (Button) findViewById(R.id.btn_rest_ec);
            btn_rest_ec.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    // Read before the two files are blanked so that the old correlative value can
                    // still go into the log line below.
                    String CORRELATIVO =  tools.readFromFileConfig(getApplicationContext(),  tools.getStringVar(R.string.ARCHIVO_CORRELATIVO ,getApplicationContext()));

                    tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_CORRELATIVO ,getApplicationContext()));
                    tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_EC ,getApplicationContext()));

                    tools.log_croll(getApplicationContext(), "EX:1684164"+ " (Rest EC)- " + "Dato Archivo CORR: "  + CORRELATIVO);
                }
            });


        } catch(Exception e){
            String MENSAJE =  "EX:2224185515-"+ e.getMessage();
            tools.log_croll(Ver_Asignados.this,  MENSAJE);
        }
    }
}

/*
 * Reads a code with a ZXingScannerView and turns it into a mark. The mark type and, for rounds,
 * the expected employer, round, point and order come from the intent extras in onCreate and are
 * kept in fields for handleResult and onRestart. In handleResult a Base64 "QR_RONDA" payload is
 * checked and appended as a record to the round file. Any other scan is either a 20-character card
 * key posted to a form service or a "QR_CASINO" payload sent by SOAP, each on a worker thread the
 * UI thread joins. Outcomes go into DIO_ERROR, which decides between returning to MainActivity and
 * showing an error dialog.
 */
package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class scan_qr extends Activity implements ZXingScannerView.ResultHandler  {

    private ZXingScannerView mScannerView;
    /**
     * Mark type from the "tipo" extra; "RONDA" selects the round path and camera 0, other values
     * such as "EC" or "RC" select the card/casino path.
     */
    private String tipo_marca_param = "";
    /**
     * Stays 0 unless tipo is "RONDA"; the value -1 makes handleResult accept any point whose name
     * lookup succeeds instead of requiring the expected employer and point.
     */
    private int id_ronda_param = 0;
    private int id_punto_param = 0;
    private int emp_param = 0;
    private int orden = 0;

    @Override
    protected void onCreate(Bundle state){
        try {
            super.onCreate(state);
            setContentView(R.layout.scan_qr);
            tools.hide_loading();
            Bundle extras = getIntent().getExtras();

            // Without extras tipo stays "", so the scanner opens camera 1 and the round fields
            // stay 0.
            if (extras != null) {
                tipo_marca_param = extras.getString("tipo");
                if(tipo_marca_param.equals("RONDA")){
                    // The round extras arrive as strings; a non-numeric one throws, the catch
                    // below swallows it and the scanner view is not built.
                    id_ronda_param = Integer.parseInt(extras.getString("id_ronda"));
                    id_punto_param = Integer.parseInt(extras.getString("id_punto"));
                    emp_param = Integer.parseInt(extras.getString("emp"));
                    orden = Integer.parseInt(extras.getString("orden"));
                }

            }

            mScannerView = new ZXingScannerView(this);
            // Replaces the layout set above with the scanner view as the whole screen content.
            setContentView(mScannerView);
            mScannerView.setResultHandler(this);
            // Camera id 0 is used for rounds and id 1 for every other type; onRestart repeats the
            // same choice.
            if(tipo_marca_param.equals("RONDA")){
                mScannerView.startCamera(0);
            } else {
                mScannerView.startCamera(1);
            }

            // Clears the shared click_qr flag of MainActivity once the scanner is running; onPause
            // clears it as well.
            MainActivity.click_qr = false;
        } catch (Exception ex){
            ex.getMessage();
        }
    }



    /**
     * Rebuilds the scanner view and starts the default camera, without the RONDA/other camera
     * choice used in onCreate and onRestart.
     */
    public void QrScanner(View V) {
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        tools.hide_loading();
        MainActivity.click_qr = false;
    }

    /** Leaving the screen releases the camera; coming back opens the one onCreate chose. */
    @Override
    public void onStop() {
        super.onStop();
        mScannerView.stopCamera();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mScannerView.startCamera(tipo_marca_param.equals("RONDA") ? 0 : 1);
    }

    @Override
    public void handleResult(Result rawResult) {
        // [0]: hubo error, [1]: mensaje de error, [2]: al cancelar el dialogo se sale de la pantalla
        final Object[] DIO_ERROR = new Object[3];
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        /******************************VALIDA SI ES RONDA  ************************************/
        String texto = rawResult.getText();
        String textoFinal;
        if(texto.contains("-")){
            // Every '-' becomes '=' before Base64 decoding, e.g. "xxxx-" becomes "xxxx=".
            // textoFinal, not the raw text, is also what the length check and the card key use
            // later.
            textoFinal = texto.replace("-", "=");
        } else {
            textoFinal = texto;
        }

        String QR = tools.Base64Decode(textoFinal);
        // The payload fields are '&'-separated: parts[0] is the type tag; for rounds parts[1] is
        // the employer and parts[2] the point; for casino codes parts[1] is the employer and
        // parts[3] the registration code.
        String[] parts = QR.split("&");
        boolean isRondas = false;

        if(parts != null && parts.length > 0){
            if(parts[0].equals("QR_RONDA")){
                isRondas = true;
                int emp = Integer.parseInt(parts[1]);
                int pun = Integer.parseInt(parts[2]);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                String fecha = df.format(c.getTime());
                String nombre_punto = "";
                // A round opened with id -1 is validated only by the point's name lookup: an empty
                // name or "S/N" rejects the code, and any other name records the mark.
                if(id_ronda_param == -1) {
                    MainActivity objMain = new MainActivity();
                    nombre_punto = objMain.get_nombre_punto(pun, this);
                    if (nombre_punto.isEmpty() || nombre_punto.equals("S/N")) {
                        DIO_ERROR[0] = true;
                        DIO_ERROR[1] = "Código QR no válido para este CECOS.";
                        DIO_ERROR[2] = true;
                    }else{
                        // One record: "QR;emp;round;point;date;lat;lon;;orden" closed by '&', so
                        // records appended to the file stay separable. The field before orden is
                        // always empty.
                        String PARAMETROS_MARCA = "QR;" + emp + ";" + id_ronda_param + ";" + pun + ";" + fecha + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";;" + orden + "&";
                        tools.AppendToFileConfig(PARAMETROS_MARCA, scan_qr.this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, scan_qr.this));
                        DIO_ERROR[0] = false;
                    }
                }else if (emp_param != emp || id_punto_param != pun){
                    DIO_ERROR[0] = true;
                    DIO_ERROR[1] = "Código QR no válido para esta ronda.";
                    DIO_ERROR[2] = true;
                } else {
                    String PARAMETROS_MARCA = "QR;" + emp + ";" + id_ronda_param + ";" + pun + ";" + fecha + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";;"+ orden +"&";
                    tools.AppendToFileConfig(PARAMETROS_MARCA, scan_qr.this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, scan_qr.this));
                    DIO_ERROR[0] = false;
                }
            }
        }

        /******************************MARCACION CON TARJETA O QR CASINO  ************************************/
        if(!isRondas)   {
            try{
                Map<String, Object> valores_config;
                // Any of the keys read here missing from config makes toString throw, and the
                // catch at the end reports that as an invalid QR.
                valores_config = tools.READ_CONFIG(this);

                Boolean.parseBoolean(valores_config.get("IMPRIME_SG").toString());
                boolean IMPRIME_RC = Boolean.parseBoolean(valores_config.get("IMPRIME_RC").toString());
                Boolean.parseBoolean(valores_config.get("IMPRIME_EG").toString());
                boolean IMPRIME_EC = Boolean.parseBoolean(valores_config.get("IMPRIME_EC").toString());
                valores_config.get("EMP_RSOCIAL").toString();
                boolean NOTIFICA_PUSH = Boolean.parseBoolean(valores_config.get("NOTIFICA_PUSH").toString());
                double latitud = tools.geo_latitud_actual;
                double longitud = tools.geo_longitud_actual;

                final boolean[] OK_IMPRIME = {false};
                // Reset here so that only the branches below, including the worker threads, can
                // set the error.
                DIO_ERROR[0] = false;
                DIO_ERROR[1] = "";
                DIO_ERROR[2] = false;
                // One-element arrays let the anonymous threads write results that this method
                // reads after join.
                final String[] NOMBRE_DE_QUIEN_MARCA = {""};
                final String[] RUT_DE_QUIEN_MARCA = {""};
                // The date and time are taken once here, so push data built later in a thread
                // carries the moment of the scan.
                final Calendar c = Calendar.getInstance();
                final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                final SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss");

                int n = textoFinal.length();

                // Un texto de 20 caracteres es la llave de una tarjeta; cualquier otro se trata como QR de casino
                if (n != 20) {
                    QR = tools.Base64Decode(textoFinal);
                    parts = QR.split("&");
                    final String tipo_qr = parts[0];
                    // A non-card scan that is not "QR_CASINO" is rejected, and so are malformed
                    // payloads, whose failure lands in the outer catch.
                    if (!tipo_qr.equals("QR_CASINO")) {

                        DIO_ERROR[0] = true;
                        DIO_ERROR[1] = "Código QR no válido para tipo de marcación.";
                        DIO_ERROR[2] = true;

                    } else {
                        // Casino codes are accepted only when the mark type is "EC".
                        if (!tipo_marca_param.equals("EC")) {
                            DIO_ERROR[0] = true;
                            DIO_ERROR[1] = "Código QR no se encuentra vigente.";
                            DIO_ERROR[2] = true;
                        } else {
                            final String emp_dispo = parts[1];
                            final String cod_reg_qr = parts[3];
                            // Since tipo is "EC" here, this reduces to !IMPRIME_EC: with printing
                            // off the SOAP call is made, and with printing on the restart dialog
                            // below is shown instead.
                            if ((tipo_marca_param.equals("EC") && !IMPRIME_EC) || (tipo_marca_param.equals("RC") && !IMPRIME_RC)) {

                                Thread t = new Thread() {
                                    public void run() {
                                        // Builds the GUARDA_MARCACION_FACEID_QR request; obj_rut
                                        // is sent as 0, so the person is identified from the other
                                        // fields.
                                        SoapObject request = new SoapObject("http://tempuri.org/", "GUARDA_MARCACION_FACEID_QR");
                                        request.addProperty("obj_cod_cli", tools.GET_CODCLI(getApplicationContext()));
                                        request.addProperty("obj_imei", tools.GET_IMEI(getApplicationContext()));
                                        request.addProperty("obj_tipo_qr", tipo_qr);
                                        request.addProperty("obj_emp_dispo", emp_dispo);
                                        request.addProperty("obj_rut", 0);
                                        request.addProperty("obj_tipo", tipo_marca_param);
                                        request.addProperty("obj_geolat", String.valueOf(latitud));
                                        request.addProperty("obj_geolon", String.valueOf(longitud));
                                        request.addProperty("obj_id_reg_qr", cod_reg_qr);
                                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                        // Marks the envelope for a .NET-style service so ksoap2
                                        // serializes the request in that form.
                                        envelope.dotNet = true;
                                        envelope.setOutputSoapObject(request);
                                        HttpTransportSE transporte = new HttpTransportSE(tools.url_servidor("https://www.marcaciones.example/services/FaceId.asmx"));
                                        try {
                                            transporte.call("http://tempuri.org/GUARDA_MARCACION_FACEID_QR", envelope);
                                            // The reply is read as an array: [0] the success flag,
                                            // [1] the error message, [2] the rut, [3] the name of
                                            // the person who marked.
                                            Object RESPUESTA[] = tools.ReadSoapObject((SoapObject) envelope.getResponse());
                                            boolean RESPUESTA_SP = Boolean.parseBoolean(RESPUESTA[0].toString());
                                            if (RESPUESTA_SP) {
                                                OK_IMPRIME[0] = true;
                                                RUT_DE_QUIEN_MARCA[0] = RESPUESTA[2].toString();
                                                NOMBRE_DE_QUIEN_MARCA[0] = RESPUESTA[3].toString();

                                                //********** ENVIA PUSH **********//
                                                if (NOTIFICA_PUSH) {
                                                    final String TITULO_NOTIFICACION = "Nuevo Ticket Electrónico (Código QR)";
                                                    final String MENSAJE_NOTIFICACION = "FaceID";
                                                    // Nine '%'-joined fields: employer, IMEI, rut, name,
                                                    // mark type, date, "FC", "0" and time.
                                                    final String DATOS_NOTIFICACION = emp_dispo + "%" + tools.GET_IMEI(getApplicationContext()) + "%" + RUT_DE_QUIEN_MARCA[0] + "%" + NOMBRE_DE_QUIEN_MARCA[0] + "%" + tipo_marca_param + "%" + df.format(c.getTime()) + "%" + "FC" + "%" + "0" + "%" + hora.format(c.getTime());
                                                    tools objSonar = new tools();
                                                    objSonar.ENVIA_NOTIFICACION_PUSH(getApplicationContext(), TITULO_NOTIFICACION, MENSAJE_NOTIFICACION, DATOS_NOTIFICACION);
                                                }

                                                //**********REPRODUCE SONIDO  **********//
                                                try {
                                                    // Plays the default notification sound on success; a
                                                    // failure here is only printed and does not turn the
                                                    // mark into an error.
                                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext().getApplicationContext(), notification);
                                                    r.play();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                DIO_ERROR[0] = true;
                                                DIO_ERROR[1] = RESPUESTA[1].toString();
                                                DIO_ERROR[2] = true;
                                            }
                                        } catch (Exception ex) {
                                            String ex_mensaje = ex.getMessage();
                                            DIO_ERROR[0] = true;
                                            DIO_ERROR[1] = "Error en Marcación QR, Cod DM56451684.";
                                            DIO_ERROR[2] = true;
                                            tools.log_croll(getApplicationContext(), "EX-QR:" + "DM56451684" + " - Error: " + ex_mensaje);
                                        }
                                    }
                                };

                                // Starting and then joining makes the UI thread wait for the
                                // reply, so the arrays are complete when checked below.
                                t.start();
                                try {
                                    t.join();
                                } catch (InterruptedException e) {
                                    DIO_ERROR[0] = true;
                                    DIO_ERROR[1] = "Error en Marcación QR, Cod DM56451684.";
                                    DIO_ERROR[2] = true;
                                    tools.log_croll(getApplicationContext(), "EX-QR:" + "DM56451684" + " - Error: " + e.getMessage());
                                }

                            } else {
                                // Non-cancelable dialog whose OK restarts the app from its launch
                                // intent with CLEAR_TOP. The return skips the result handling at
                                // the end, so the camera is not stopped here.
                                builder.setTitle("Asistencia ®");
                                builder.setMessage("No puede realizar marcación, no hay conexión a impresora. Se intentara establecer conexión reiniciando la aplicación, para que vuelva a intentarlo.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        tools.APP_ABIERTA = false;

                                        //**********REINICIA LA APLICACION  **********//
                                        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                });

                                builder.setCancelable(false);
                                builder.show();
                                return;
                            }
                        }
                    }

                } else {

                    // The card key is sent when printing is off for the current type. A type other
                    // than "EC" or "RC", such as "SG", makes the inner test false, so it is always
                    // sent.
                    if (!((tipo_marca_param.equals("EC") && IMPRIME_EC) || (tipo_marca_param.equals("RC") && IMPRIME_RC))) {

                        //**********LLAMA AL SERVICIO DE MARCACION  **********//
                        Thread t = new Thread() {
                            public void run() {
                                // Form body, e.g.
                                // "method=save_qr&obj_cod_cli=..&obj_imei=..&obj_key_tarjeta=..&obj_tipo=EC&obj_geolat=..&obj_geolon=..".
                                // Only the card key is URL-encoded.
                                String WSDL_METODO = "method=save_qr";
                                String PARAMETROS_ENTRADA_WSDL = WSDL_METODO + "&" + "obj_cod_cli=" + tools.GET_CODCLI(scan_qr.this.getApplicationContext());
                                PARAMETROS_ENTRADA_WSDL += "&" + "obj_imei=" + tools.GET_IMEI(scan_qr.this.getApplicationContext());
                                PARAMETROS_ENTRADA_WSDL += "&" + "obj_key_tarjeta=" + Uri.encode(textoFinal);
                                PARAMETROS_ENTRADA_WSDL += "&" + "obj_tipo=" + tipo_marca_param;
                                PARAMETROS_ENTRADA_WSDL += "&" + "obj_geolat=" + String.valueOf(latitud);
                                PARAMETROS_ENTRADA_WSDL += "&" + "obj_geolon=" + String.valueOf(longitud);

                                URL url;
                                String RESPUESTA_WEBSERVICE = "";
                                url = null;
                                try {
                                    url = new URL(tools.url_servidor("https://www.marcaciones.example/ServiceUrlFaceId.aspx"));
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    URLConnection conn = url.openConnection();
                                    // Enabling output makes the connection send the body written
                                    // below as a POST.
                                    conn.setDoOutput(true);
                                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                    wr.write(PARAMETROS_ENTRADA_WSDL);
                                    wr.flush();

                                    // Get the server response
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    StringBuilder sb = new StringBuilder();
                                    String line = null;

                                    // Read Server Response
                                    while ((line = reader.readLine()) != null) {
                                        // Append server response in string
                                        sb.append(line);
                                    }

                                    // Append Server Response To Content String
                                    RESPUESTA_WEBSERVICE = sb.toString();
                                    wr.close();
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                                try {
                                    // The reply is '¶'-separated: [0] the success flag ("true" in
                                    // any case), [1] the error message, [2] the rut, [3] the name,
                                    // [4] the employer used in the push data.
                                    String[] partes_respuesta = RESPUESTA_WEBSERVICE.split("¶");
                                    boolean RESPUESTA_SP = Boolean.parseBoolean(partes_respuesta[0].toString());
                                    if (RESPUESTA_SP) {
                                        OK_IMPRIME[0] = true;
                                        RUT_DE_QUIEN_MARCA[0] = partes_respuesta[2].toString();
                                        NOMBRE_DE_QUIEN_MARCA[0] = partes_respuesta[3].toString();
                                        String EMP_DISPO = partes_respuesta[4].toString();
                                        //********** ENVIA PUSH **********//
                                        if (NOTIFICA_PUSH) {
                                            final String TITULO_NOTIFICACION = "Nuevo Ticket Electrónico (Tarjeta QR)";
                                            final String MENSAJE_NOTIFICACION = "FaceID";
                                            final String DATOS_NOTIFICACION = EMP_DISPO + "%" + tools.GET_IMEI(getApplicationContext()) + "%" + RUT_DE_QUIEN_MARCA[0] + "%" + NOMBRE_DE_QUIEN_MARCA[0] + "%" + tipo_marca_param + "%" + df.format(c.getTime()) + "%" + "FC" + "%" + "0" + "%" + hora.format(c.getTime());
                                            tools objSonar = new tools();
                                            objSonar.ENVIA_NOTIFICACION_PUSH(getApplicationContext(), TITULO_NOTIFICACION, MENSAJE_NOTIFICACION, DATOS_NOTIFICACION);
                                        }

                                        //**********REPRODUCE SONIDO  **********//
                                        try {
                                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext().getApplicationContext(), notification);
                                            r.play();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        DIO_ERROR[0] = true;
                                        DIO_ERROR[1] = partes_respuesta[1].toString();
                                        DIO_ERROR[2] = true;
                                    }
                                } catch (Exception ex) {
                                    String ex_mensaje = ex.getMessage();
                                    DIO_ERROR[0] = true;
                                    DIO_ERROR[1] = "Error en Marcación QR, Cod DM000864545.";
                                    DIO_ERROR[2] = true;
                                    tools.log_croll(getApplicationContext(), "EX-QR:" + "DM000864545" + " - Error: " + ex_mensaje);
                                }

                            }
                        };

                        // As in the casino path, the UI thread blocks until the request finishes.
                        t.start();
                        try {
                            t.join();
                        } catch (InterruptedException e) {
                            DIO_ERROR[0] = true;
                            DIO_ERROR[1] = "Error en Marcación QR, Cod DM0005748184.";
                            DIO_ERROR[2] = true;
                            tools.log_croll(getApplicationContext(), "EX-QR:" + "DM0005748184" + " - Error: " + e.getMessage());
                        }

                    } else {
                        // Same restart dialog as in the casino path; it is reached when printing
                        // is on for "EC" or "RC".
                        builder.setTitle("Asistencia ®");
                        builder.setMessage("No puede realizar marcación, no hay conexión a impresora. Se intentara establecer conexión reiniciando la aplicación, para que vuelva a intentarlo.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tools.APP_ABIERTA = false;

                                //**********REINICIA LA APLICACION  **********//
                                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });

                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                }
            }catch (Exception ex){
                // Catches failures on the card/casino path outside the threads, such as missing
                // config keys or a malformed casino payload.
                String MENSAJE =  ex.getMessage();
                DIO_ERROR[0] = true;
                DIO_ERROR[1] = "Código QR no válido.";
                DIO_ERROR[2] = true;
                tools.log_croll(getApplicationContext(),  "EX-QR:S456GDSD45" + " - Error: " + MENSAJE);
            }
        }

        // On success the camera is stopped and MainActivity is started with the mark type. Rounds
        // also get "llave_ronda" as employer, '¶', round, e.g. employer 5 and round 12 give
        // "5¶12".
        if(!Boolean.parseBoolean(DIO_ERROR[0].toString())){
            mScannerView.stopCamera();
            Intent intento1 = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("tipo", tipo_marca_param);
            if(tipo_marca_param.equals("RONDA")){
                bundle.putString("llave_ronda", emp_param + "¶" + id_ronda_param);
            }
            intento1.putExtras(bundle);
            startActivity(intento1);
        }else{
            builder.setTitle("Error");
            builder.setMessage(DIO_ERROR[1].toString());
            // Every error branch above sets this flag. The dialog has no buttons, so closing it is
            // a cancel, which sends rounds back to MainActivity with their key and finishes the
            // screen for other types.
            if(Boolean.parseBoolean(DIO_ERROR[2].toString())){
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(tipo_marca_param.equals("RONDA")){
                            mScannerView.stopCamera();
                            Intent intento1 = new Intent(scan_qr.this, MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("tipo", tipo_marca_param);
                            bundle.putString("llave_ronda", emp_param + "¶" + id_ronda_param);
                            intento1.putExtras(bundle);
                            startActivity(intento1);
                        } else{
                            scan_qr.this.finish();
                        }
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
}

package com.evdetor.controlrollapp;
import android.app.Activity;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity {

    static Timer TimerSincroniza = new Timer();
    static String ini = "", fin = "";
    static int count_ws = 0;
    static boolean sincronizando = false;

    private static boolean esNombreArchivo(String nombre) {
        return nombre != null && !nombre.isEmpty()
                && nombre.indexOf('/') < 0 && nombre.indexOf('\\') < 0 && nombre.indexOf('\0') < 0
                && new File(nombre).getName().equals(nombre);
    }

    private boolean isLocationEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = tools.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps_enabled){
                return gps_enabled;
            }
            network_enabled = tools.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(network_enabled){
                return network_enabled;
            }
        } catch(Exception ex) {}
        return false;
    }

    public void SINCRONIZAR_RESTO(final String hora_inicio, final String token_sincro){
        try {
            boolean tieneinte = new tools().tieneInternet(getApplicationContext(),MainActivity.this);
            if(tieneinte){
                boolean termino = SINCRONIZAR_WS("SINCRONIZAR_VERSION", 0, "", null,hora_inicio,token_sincro);
                if(termino){
                    sincronizando = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView slide_sicronizar = (TextView) MainActivity.this.findViewById(R.id.txt_sicronizando);
                            if (slide_sicronizar != null) {
                                Calendar cal = Calendar.getInstance();
                                String fehcasync = "";
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                fehcasync = dateFormat.format(cal.getTime());
                                slide_sicronizar.setText("Sincronizado " + fehcasync );
                                slide_sicronizar.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                }else{
                    // keep requesting until the service reports the end of the sync
                    SINCRONIZAR_RESTO(hora_inicio,token_sincro);
                }
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView slide_sicronizar = (TextView) MainActivity.this.findViewById(R.id.txt_sicronizando);
                        if (slide_sicronizar != null) {
                            Calendar cal = Calendar.getInstance();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            slide_sicronizar.setText("Dispositivo no pudo sincronizarse a ExampleSync" );
                            slide_sicronizar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (InterruptedException        e) {
            e.printStackTrace();
        }
    }

    public void SINCRONIZAR_WS_STOP() throws InterruptedException {
        Thread t1=new Thread(){
            public void run(){
                SoapObject request_toWS = null;
                final String SOAP_ACTION = "http://tempuri.org/SINCRONIZAR_STOP_V2_1";
                String METHOD_NAME = "SINCRONIZAR_STOP_V2_1";
                request_toWS = new SoapObject("http://tempuri.org/",METHOD_NAME);
                request_toWS.addProperty("obj_IMEI",tools.GET_IMEI(getApplicationContext()));
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request_toWS);
                HttpTransportSE httpTransport = new HttpTransportSE("http://www.service.example/services/FaceId.asmx");

                try {
                    httpTransport.call(SOAP_ACTION, envelope);
                    SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();
                    if (resultsRequestSOAP != null) {
                        tools.ReadSoapObject(resultsRequestSOAP);
                    }

                } catch (Exception e) {
                    String err = "EX:484489489-";
                    String error = e.getMessage();
                    String extra = e.getStackTrace().toString();
                    tools.log_croll(getApplicationContext(),err + error + ", Trace: " + extra);
                }
            }
        };
        t1.start();
        t1.join();
    }





    public boolean SINCRONIZAR_WS(final String flag_noti, final int rut, final String key_sinc, final Object[] dat_en_dispo,final String fecha_ini_sinc,final String token_sincro) throws InterruptedException {
        final boolean[] termino = {false};

        Thread t1=new Thread("ws_"+(count_ws)){
            public void run(){
                count_ws++;
                int totalRegistros = 0;
                int count_de = 0;

                String strLen_dispo = "";
                String strLen_real = "";
                if(dat_en_dispo != null){
                    for(Object dis : dat_en_dispo){
                        if(dis == null || dis.toString().isEmpty()){
                            continue;
                        }
                        strLen_real += ((strLen_real.isEmpty())?"":"\u00b6")+dis;
                    }
                }
                strLen_dispo = strLen_real;

                String data = "";
                String inicio_sincro;
                try {
                    inicio_sincro = URLEncoder.encode(fecha_ini_sinc, "UTF-8");
                } catch (UnsupportedEncodingException     e) {
                    e.printStackTrace();
                    inicio_sincro="";
                }
                data += "method=sincroniza_ws";
                data += "&obj_COD_CLI=" + tools.GET_CODCLI(getApplicationContext());
                data += "&obj_IMEI=" + tools.GET_IMEI(getApplicationContext());
                data += "&obj_FLAG_NOTI=" + flag_noti;
                data += "&obj_RUT=" + rut;
                data += "&obj_KEY_SINC=" + key_sinc;
                data += "&len_dispo=" + strLen_dispo;

                data += "&obj_fecha_inicio_sinc=" + inicio_sincro;

                URL url = null;
                try {
                    url = new URL("https://www.service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                URLConnection conn = null;
                OutputStreamWriter wr;
                BufferedReader rd;
                StringBuilder sb;
                String line = null;
                String retorno = "";


                try {
                    conn = url.openConnection();
                    conn.setDoOutput(true);
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    sb = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    retorno = sb.toString();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }



                try {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    ini = dateFormat.format(cal.getTime());
                    String[] dat_separa_total = null;
                    if(!retorno.isEmpty()){
                        dat_separa_total = retorno.split("\u00a7");
                    }
                    if(dat_separa_total != null){
                        int count_total = 0;
                        for(String dat_separa : dat_separa_total){
                            if(dat_separa == null){
                                continue;
                            }
                            String[] dat_ = dat_separa.split("\u00b6");
                            boolean ok = Boolean.parseBoolean(dat_[0].toString());
                            if(ok){
                                if(dat_.length == 6){
                                    tools.log_croll(getApplicationContext(),"EX:Largo6-ITEM:" + dat_separa);
                                }
                                String LETRA = dat_[1];
                                String RUT = dat_[2];
                                String NOMBRE = dat_[3];
                                String IMAGEN = dat_[4];
                                String OBJCOD = dat_[5];
                                String ADICIONAL;
                                try{
                                    ADICIONAL = dat_[6];
                                }catch (Exception ex2){
                                    ADICIONAL = "";
                                }
                                try{
                                    count_de = Integer.parseInt(dat_[7].toString());
                                } catch (Exception ex2){
                                    count_de = 0;
                                }
                                try{
                                    count_total = Integer.parseInt(dat_[8].toString());
                                } catch (Exception ex2){
                                    count_total = 0;
                                }
                                RUT.equals(11540261);
                                // "NT" means no image was sent: the stored value for this RUT is used instead
                                Object PMU_NOMBRE = IMAGEN;
                                if(IMAGEN.equals("NT")){
                                    Object[] item = new tools().get_empleado_archivo_rut(getApplicationContext(),RUT.toString());
                                    try{
                                        PMU_NOMBRE = item[3];
                                    }catch (Exception ex2){
                                        PMU_NOMBRE = IMAGEN;
                                    }
                                }
                                StringBuilder str = new StringBuilder();str.append(LETRA+"&"+RUT +"&"+NOMBRE+"&"+PMU_NOMBRE+"&"+OBJCOD+"\u00b6");
                                if(!str.toString().isEmpty() && esNombreArchivo(RUT)){
                                    tools.writeToFileConfig(str.toString(), getApplicationContext(), RUT + ".croll");
                                }

                                tools.add_colaborador_archivo_principal(getApplicationContext(), false, RUT.toString(), "letra", OBJCOD.toString(), LETRA.toString(), ADICIONAL.toString());

                            }else{
                                String OPCION = dat_[1].toString();
                                if(OPCION.equals("NONE")){

                                }else if(OPCION.equals("DEL")){
                                    String RUT_ELI = dat_[2].toString();
                                    if(RUT_ELI.isEmpty()){

                                    }else{
                                        if(esNombreArchivo(RUT_ELI)){
                                            File obj = new File(RUT_ELI + ".croll");
                                            obj.delete();
                                        }
                                        tools.add_colaborador_archivo_principal(getApplicationContext(),true, RUT_ELI.toString(), "", "", "", "");
                                    }

                                }else if(OPCION.equals("ERROR")){
                                    String RUT_ELI = dat_[2].toString();

                                }else if(OPCION.equals("FIN")) {
                                    termino[0] = true;
                                }
                            }
                            totalRegistros = count_total;
                            if(flag_noti.equals("SINCRONIZAR_RUT")){
                                termino[0] = true;
                            }
                        }


                    }

                    // si el token actual es diferente al que trajo, se detiene la sincro
                    if(!tools.get_token_sincro(getApplicationContext()).equals(token_sincro) && flag_noti.equals("SINCRONIZAR_VERSION")){
                        termino[0] = true;
                    } else if(totalRegistros > 0){
                        final int finalCount_total = totalRegistros;
                        final int finalCount_de = count_de;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                if (slide_sicronizar != null) {
                                    int count_dis = finalCount_total - finalCount_de;
                                    if(count_dis > finalCount_total){
                                        count_dis = finalCount_total;
                                    }
                                    slide_sicronizar.setText("Obteniendo " + (count_dis) + "/"+finalCount_total);
                                    slide_sicronizar.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }

                }catch (     Exception   e) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    fin = dateFormat.format(cal.getTime());

                    String err = "EX:21818248-";
                    String error = e.getMessage();
                    String extra = e.getStackTrace().toString();
                    tools.log_croll(getApplicationContext(),err + error + ", Trace: " + extra);
                    termino[0] = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                            if (slide_sicronizar != null) {
                                slide_sicronizar.setText("Error de Sincronización (Cod. 00044)");
                                slide_sicronizar.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        };
        t1.start();
        t1.join();
        return termino[0];
    }

    public void SINCRONIZAR_VERSION(){
        boolean tieneinte = new tools().tieneInternet(getApplicationContext(),MainActivity.this);
        if(tieneinte) {
            tools.set_token_sincro(getApplicationContext());
            final String token_sincro = tools.get_token_sincro(getApplicationContext());
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            final String inicio_sincro = dateFormat.format(cal.getTime());

            if (TimerSincroniza != null) {
                TimerSincroniza.cancel();
                TimerSincroniza.purge();
                TimerSincroniza = null;
            }
            sincronizando = true;

            try {
                tools tools1 = new tools();
                Object[] len_dispo_enviar = tools1.get_empleados_archivo(getApplicationContext());
                boolean termino = false;


                if (len_dispo_enviar != null) {
                    int Largo_total = 0;
                    Object[] EnviarMX;
                    EnviarMX = new Object[tools.largo_array_sincroniza];
                    int count_editar_arreglo = 0;
                    int total = len_dispo_enviar.length;
                    // the local records are sent in blocks of tools.largo_array_sincroniza
                    for (Object dr : len_dispo_enviar) {
                        int RUT = 0;
                        String OBJCOD = "";
                        String LETRA = "";
                        String NOMBRE = "";
                        Object[] reg = (Object[]) dr;
                        if(count_editar_arreglo == 0){
                            EnviarMX = new Object[tools.largo_array_sincroniza];
                        }
                        try {
                            RUT = Integer.parseInt(reg[0].toString());
                        } catch (Exception ex) {
                            RUT = 0;
                        }
                        OBJCOD = "-";
                        if (RUT == 0) {
                            continue;
                        }
                        if (reg.length > 4) {
                            OBJCOD = reg[4].toString();
                        }
                        LETRA = reg[2].toString();
                        NOMBRE = reg[3].toString();
                        EnviarMX[count_editar_arreglo] = RUT + "|" + reg[3].toString() + "|" + OBJCOD + "|" + LETRA;

                        if (count_editar_arreglo == tools.largo_array_sincroniza - 1) {
                            Largo_total += tools.largo_array_sincroniza;
                            if (Largo_total > total) {
                                Largo_total = total;
                            }
                            final int finalCont_veri = Largo_total;
                            final int finalCont_tot = total;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                    if (slide_sicronizar != null) {
                                        slide_sicronizar.setText("Verificando " + (finalCont_veri) + "/" + finalCont_tot);
                                        slide_sicronizar.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            termino = SINCRONIZAR_WS("SINCRONIZAR_VERSION", 0, "", EnviarMX, inicio_sincro,token_sincro);
                            if(termino){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                        if (slide_sicronizar != null) {
                                            slide_sicronizar.setText("Sinc. Detenida...");
                                            slide_sicronizar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                break;
                            }
                            count_editar_arreglo = 0;
                        } else {
                            count_editar_arreglo++;
                        }
                    }
                    if(termino){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                if (slide_sicronizar != null) {
                                    slide_sicronizar.setText("Sinc. Detenida...");
                                    slide_sicronizar.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }else{
                        if (count_editar_arreglo != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                    if (slide_sicronizar != null) {
                                        slide_sicronizar.setText("Verificando " + (total) + "/" + total);
                                        slide_sicronizar.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            termino = SINCRONIZAR_WS("SINCRONIZAR_VERSION", 0, "", EnviarMX, inicio_sincro,token_sincro);
                            if(termino){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                        if (slide_sicronizar != null) {
                                            slide_sicronizar.setText("Sinc. Detenida...");
                                            slide_sicronizar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        Calendar cal2 = Calendar.getInstance();
                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
                        ini = dateFormat2.format(cal2.getTime());
                        SINCRONIZAR_RESTO(inicio_sincro,token_sincro);
                    }
                }else{
                    SINCRONIZAR_RESTO(inicio_sincro,token_sincro);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                    if (slide_sicronizar != null) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        slide_sicronizar.setText("Dispositivo no pudo sincronizarse a ExampleSync" );
                        slide_sicronizar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }



}

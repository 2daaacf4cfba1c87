package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity {
    private int id_cont_img = 0;
    private String tag_for_img_capture = "";

    //Carga los puntos de una ronda
    //Si parametros_guardar_ronda viene vacío se inicia una nueva ronda en proceso
    public void load_puntos_ronda(int  id_empresa,int id_ronda,String parametros_guardar_ronda)
    {
        final int emp_in=id_empresa;
        final int id_ronda_in=id_ronda;
        hideKeyboard(this);

        // An empty argument starts a new round: the in-process record is rewritten with only its
        // header, id_empresa¶id_ronda¶hora¶, and the image file is emptied. Any other value, such
        // as the "emp¶ronda" passed after an omission, keeps both files and only rebuilds the
        // screen from them.
        if(parametros_guardar_ronda.isEmpty()) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String hora_actual = df.format(c.getTime());
            tools.writeToFileConfig( id_empresa + "" + "¶" + id_ronda + "¶" + hora_actual + "¶", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
            tools.writeToFileConfig( "", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        }
        String rondas_en_proceso = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        String[] rrondas = new String[0];
        String[] puntos_qr = new String[0];
        // If the file is empty, puntos_qr stays a zero-length array, and every point is shown as
        // PDTE.
        if(!rondas_en_proceso.isEmpty()) {
            rrondas = rondas_en_proceso.split("¶"); // ¶ id_empresa=0,id_ronda=1,hora=2,puntos=3
            // Each point entry ends with "&". Field 7 is always left empty by the writer, so that
            // orden stays at index 8, where the matching loop below reads it.
            if(rrondas.length>3)puntos_qr = rrondas[3].split("&"); // estado (QR, OM)=0;id_empresa=1;id_ronda=2;id_punto=3;fecha=4;latitud=5;longitud=6;orden=8
        }
        LinearLayout layaout_menu_contol_rondas = (LinearLayout) findViewById(R.id.cont_menu_ronda);
        layaout_menu_contol_rondas.setVisibility(View.GONE);
        LinearLayout layaout_ronda = (LinearLayout) findViewById(R.id.cont_ronda);
        layaout_ronda.setVisibility(View.VISIBLE);
        final LinearLayout linearlayaout_puntos = (LinearLayout) findViewById(R.id.cont_puntos);
        Button btn_fin_ronda = (Button) findViewById(R.id.btn_fin_ronda);
        // Returning false leaves the event unconsumed, so the click listener below still fires
        // after the background change.
        btn_fin_ronda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View Button, MotionEvent theMotion) {
                switch(theMotion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        Button.setBackgroundResource(R.drawable.btn_marca_click);//boton presionado en el estado
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Button.setBackgroundResource(R.drawable.btn_marca);  // boton en su estado normal
                        break;
                } // fin del switch
                return false;
            } // fin del metodo onTouch
        } // fin de la clase onTouchListener
        ); // fin de la llamada setOnTouchListener
btn_fin_ronda.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        Object datos_users[] = tools.get_datos_usu_login_ronda(MainActivity.this);
        //registrar fin de ronda en el archivo de la ronda en proceso
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hora_actual = df.format(c.getTime());
        String obs_ronda = ((EditText) findViewById(R.id.i_obs_ronda)).getText().toString();
        // The closing fields are appended after the points chunk: an empty field, end time,
        // observation, user, another empty field, then the start date.
        tools.AppendToFileConfig("" +"¶" + hora_actual+"¶"+ obs_ronda +"¶"+ datos_users[1].toString()+"¶¶" +tools.fecha_y_hora_ronda_a_iniciar , getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));

        final String rta_info_ronda_en_proceso = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
        String rta_info_ronda_en_proceso_img = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,getApplicationContext()));
        if(!rta_info_ronda_en_proceso.isEmpty()){
            //Valida puntos pendientes y omitidos
            for(int x=0;x<linearlayaout_puntos.getChildCount();x++) {
                // Children alternate between a point row, tagged with its Integer index, and an
                // image row, tagged "lcont_img". Only point rows are checked.
                final LinearLayout view_linea = (LinearLayout) linearlayaout_puntos.getChildAt(x);
                if(view_linea!=null) {
                    final Object tag = view_linea.getTag();
                    if (!tag.toString().equals("lcont_img")) {
                        // The status TextView id is the row index plus 2000, matching the setId
                        // made when the rows are built.
                        int id_img_estado_punto = Integer.parseInt(tag.toString()) + 2000;
                        TextView img_estado_punto = (TextView) findViewById(id_img_estado_punto);
                        final String estado_punto = img_estado_punto.getTag().toString();
                        // Any pending point blocks the finish. Omitted points are accepted only if
                        // an observation was written.
                        if (estado_punto.equals("PDTE")) {
                            tools.showAlertInThread("Error", "No puede finalizar la ronda, hay puntos pendientes.", MainActivity.this);
                            return;
                        } else if (estado_punto.equals("OM") && obs_ronda.isEmpty()) {
                            tools.showAlertInThread("Error", "Debe indicar un comentario ya que omitió puntos.", MainActivity.this);
                            return;
                        }
                    }
                }
            }
            //Pregunta si tiene internet
            if(new tools().tieneInternet(getApplicationContext(),MainActivity.this)){
                if (envia_ronda_online(rta_info_ronda_en_proceso, rta_info_ronda_en_proceso_img)) {
                    tools.showAlert("EvdeTor", "Estimado(a) " + datos_users[2] + ". La ronda se ha enviado correctamente.", MainActivity.this);
                }
            }else{
                //Se guarda la ronda que se hizo pero no pudo ser enviada
                tools.AppendToFileConfig("" +rta_info_ronda_en_proceso+"[" +rta_info_ronda_en_proceso_img+ "§", getApplicationContext(),  tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS,getApplicationContext()));
                tools.showAlert("EvdeTor", "Estimado(a) " + datos_users[2]+ ". Ups! Ahora no tienes internet, la ronda se guardó y se enviará cuando realices una nueva.", MainActivity.this);
            }
            // This runs after either branch, so once the checks pass, both in-process files are
            // emptied.
            tools.writeToFileConfig( "", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
            tools.writeToFileConfig( "", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,getApplicationContext()));
            CerrarSesionLoginRonda();
            LoadControlDeRonda("");
        }
    }
}); // fin de la llamada setOnClickListener
        Button btn_cancelar_ronda = (Button) findViewById(R.id.btn_cancelar_ronda);
        btn_cancelar_ronda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View Button, MotionEvent theMotion) {
                switch (theMotion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        Button.setBackgroundResource(R.drawable.btn_marca_click);//boton presionado en el estado
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Button.setBackgroundResource(R.drawable.btn_marca);  // boton en su estado normal
                        break;
                } // fin del switch
                return false;
            } // fin del metodo onTouch
        } // fin de la clase onTouchListener
        ); // fin de la llamada setOnTouchListener
btn_cancelar_ronda.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        // Only the round record is cleared here. The image file is emptied when the next round
        // starts with empty parameters.
        tools.writeToFileConfig( "", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
        LoadControlDeRonda("");
    }
}); // fin de la llamada setOnClickListener
        LinearLayout.LayoutParams lparams_txt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f);
        LinearLayout.LayoutParams lparams_punto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,.5f);
        LinearLayout.LayoutParams lparams_btn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f);

        // Clearing first means a reload, such as the one after an omission, does not duplicate
        // rows.
        linearlayaout_puntos.removeAllViews();
        // Rounds are separated by "§" and fields by "¶". Index 1 is the company, 2 is the round,
        // and 19 is the list of points.
        String[] cadena_rondas = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS,this)).split("§"); // ronda=> id_empresa=1,id_ronda=2,puntos=19
        for (final String ronda_ : cadena_rondas) {
            final String[] info_ronda = ronda_.split("¶");
            final int id_emp = Integer.parseInt(info_ronda[1]);
            final int id_ronda_leida = Integer.parseInt(info_ronda[2]);
            if(id_emp==emp_in && id_ronda_leida==id_ronda_in) {
                // Points are separated by "&". Each holds id;nombre;orden.
                final String[] info_puntos = info_ronda[19].split("&"); // id_punto=>0,nombre=>1,orden=>2
                int num_punto = 0;
                boolean primer_pendiente=false;
                for (final String punto_ : info_puntos) {
                    final int id_punto = Integer.parseInt(punto_.split(";")[0]);
                    final String str_punto = punto_.split(";")[1];
                    final int oby = Integer.parseInt(punto_.split(";")[2]);
                    // This key, emp¶ronda¶punto¶orden, identifies the point in the image file. The
                    // first four "¶" fields of each image entry are compared against it.
                    final String str_id_punto = id_empresa + "¶" + id_ronda + "¶" + id_punto + "¶" + oby;
                    String valida = "";
                    boolean punto_completado = false;
                    if (puntos_qr!=null) {
                        for (final String punto_qr_ : puntos_qr) {
                            if (!punto_qr_.isEmpty()) {
                                final String[] puntos_leidos = punto_qr_.split(";");
                                final int qr_id_punto = Integer.parseInt(puntos_leidos[3]);
                                final int oby2 = Integer.parseInt(puntos_leidos[8]);
                                // A match needs both id and orden, so the same point id can appear
                                // several times in a round. If several entries match, the last one
                                // sets the state.
                                if (id_punto == qr_id_punto && oby == oby2) {
                                    valida = puntos_leidos[0];
                                    punto_completado = true;
                                }
                            }
                        }
                    }
                    // View ids are derived from the row index: mark button = n, omit = n+1000,
                    // status = n+2000, photo = n+3000, image row = n+5000. These stay distinct
                    // only while there are fewer than 1000 points.
                    int contador_id_punto=num_punto;
                    // Los puntos ya marcados se deshabilitan; sólo el primer pendiente queda habilitado
                    boolean deshabilita_los_demas;
                    // Completed points are disabled. Only the first pending point stays enabled,
                    // and later ones are disabled. Example: OK, PDTE, PDTE gives disabled,
                    // enabled, disabled.
                    if (punto_completado) {
                        deshabilita_los_demas = true;
                    } else {
                        deshabilita_los_demas = primer_pendiente;
                        primer_pendiente = true;
                    }
                    LinearLayout linearLayoutPunto = new LinearLayout(this);
                    linearLayoutPunto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayoutPunto.setOrientation(LinearLayout.HORIZONTAL);
                    // This Integer tag is parsed back with toString when the round is finished.
                    linearLayoutPunto.setTag(num_punto);

                    TextView txt_punto = new TextView(this);
                    txt_punto.setLayoutParams(lparams_txt);
                    String punto_valida = "PDTE";
                    // Any completed state other than "QR" is shown as "OM".
                    if (punto_completado==true) {
                        if (valida.equals("QR"))
                            punto_valida = "OK";
                        else {
                            punto_valida = "OM";
                        }
                    }
                    txt_punto.setText(punto_valida);
                    // The finish check reads this tag, not the displayed text.
                    txt_punto.setTag(punto_valida);
                    txt_punto.setTextSize(20);
                    txt_punto.setId(contador_id_punto + 2000);
                    // The two gravity bits do not overlap, so the sum equals their bitwise OR.
                    txt_punto.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);

                    if (punto_valida.equals("OK"))
                        txt_punto.setTextColor(Color.GREEN);
                    else if (punto_valida.equals("OM")) {
                        txt_punto.setTextColor(Color.RED);
                    }
                    linearLayoutPunto.addView(txt_punto);
                    Button btn_punto_control = new Button(this);
                    btn_punto_control.setLayoutParams(lparams_punto);
                    btn_punto_control.setBackgroundResource(R.drawable.btn_marca);
                    btn_punto_control.setText(str_punto);
                    btn_punto_control.setTag(str_id_punto);
                    btn_punto_control.setId(contador_id_punto);
                    if(deshabilita_los_demas)
                        btn_punto_control.setEnabled(false);
                    else {
                        btn_punto_control.setBackgroundResource(R.drawable.btn_marca_verde);
                    }
                    btn_punto_control.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id_punto_control = v.getId();
                            open_qr_ronda(id_ronda_in,id_punto,emp_in,oby);
                        }
                    });
                    linearLayoutPunto.addView(btn_punto_control);

                    ImageButton imgBtn = new ImageButton(this);
                    imgBtn.setLayoutParams(lparams_btn);
                    imgBtn.setImageResource(R.drawable.baseline_add_a_photo_black_24);
                    imgBtn.setTag(str_id_punto);
                    imgBtn.setId(contador_id_punto + 3000);
                    imgBtn.setPadding(0, 0, 0, 0);
                    imgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id_img_punto = v.getId() - 3000;
                            // The target point is stored in fields before the camera is launched,
                            // so the picture result can be tied to this point.
                            id_cont_img = id_img_punto;
                            tag_for_img_capture = v.getTag().toString();
                            sendTakePictureIntent();
                        }
                    });
                    linearLayoutPunto.addView(imgBtn);

                    Button btn_omitir_punto = new Button(this);
                    btn_omitir_punto.setLayoutParams(lparams_btn);
                    btn_omitir_punto.setText("X");
                    btn_omitir_punto.setTextSize(20);
                    btn_omitir_punto.setTag(str_id_punto);
                    btn_omitir_punto.setBackgroundResource(R.drawable.btn_marca);
                    btn_omitir_punto.setId(contador_id_punto + 1000);
                    if(deshabilita_los_demas)
                        btn_omitir_punto.setEnabled(false);
                    btn_omitir_punto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog;
                            alertDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("EvdeTor ®")
                                    .setMessage("¿Confirma omitir este punto de la ronda?")
                                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Calendar c = Calendar.getInstance();
                                            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                            String hora_actual = df.format(c.getTime());
                                            // The omission entry keeps the same field layout as
                                            // scanned entries, with an empty field 7 and orden at
                                            // index 8, plus the trailing "&".
                                            tools.AppendToFileConfig("OM;" + id_emp + ";" + id_ronda_in + ";" + id_punto + ";" + hora_actual + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";" + ";" + oby + "&", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, getApplicationContext()));

                                            // A non-empty third argument keeps the header, and the
                                            // entry just appended is read back, so the point shows
                                            // as OM.
                                            load_puntos_ronda(emp_in, id_ronda_in, emp_in + "¶" + id_ronda_in);
                                        }
                                    })
                                    .setNegativeButton("NO", null)
                                    .show();
                        }
                    });
                    linearLayoutPunto.addView(btn_omitir_punto);
                    linearlayaout_puntos.addView(linearLayoutPunto);

                    LinearLayout linearLayout_img = new LinearLayout(this);
                    //Llenar imagenes
                    int id_img_punto_layout = contador_id_punto + 5000;
                    linearLayout_img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout_img.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout_img.setId(id_img_punto_layout);
                    linearLayout_img.setVisibility(View.GONE);
                    linearLayout_img.setTag("lcont_img");
                    String info_img = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
                    if(!info_img.isEmpty()){
                        String[] info_img_punto = info_img.split("&");
                        for (final String ii_punto : info_img_punto) {
                            if (!ii_punto.isEmpty()) {
                                // Image entries are emp¶ronda¶punto¶orden¶base64. A point may
                                // collect several images.
                                String id_punto_eval = ii_punto.split("¶")[0] + "¶" + ii_punto.split("¶")[1] + "¶" + ii_punto.split("¶")[2] + "¶" + ii_punto.split("¶")[3];
                                if(str_id_punto.equals(id_punto_eval)) {
                                    byte[] bytes = tools.convertStringBase64ToByteArray(ii_punto.split("¶")[4]);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    ImageView imgTest = new ImageView(this);
                                    // These sizes are raw pixels, not dp.
                                    imgTest.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                                    imgTest.setImageBitmap(bitmap);
                                    linearLayout_img.addView(imgTest);
                                    // The image row stays hidden unless at least one image matched
                                    // this point.
                                    linearLayout_img.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    linearlayaout_puntos.addView(linearLayout_img);

                    // The observation field is enabled only when the last point of the round is
                    // completed.
                    if (punto_completado && num_punto + 1 == info_puntos.length) {
                        EditText obs_ronda = (EditText) findViewById(R.id.i_obs_ronda);
                        obs_ronda.setEnabled(true);
                    }
                    num_punto++;
                }
                // Only the first round matching the company and round id is shown.
                break;
            }

        }
        hideKeyboard(this);
    }

}

package com.evdetor.controlrollapp;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.ParseException;
import java.util.List;

public class MainActivity extends Activity {
    static Button btn_prox_ronda = null;
    static Button btn_ronda_no_prog = null;
    /**
     * Shared across screens: slot 0 holds the task record used for the perimeter check, and slot 2
     * holds the question data being edited.
     */
    static Object[] actividad_en_curso = new Object[8];
    static String llave_csp = "";

    //         CONTROL DE RONDA
    public void view_preguntas(int emp, int id_act, int id_tarea) {
        tools.cual_viendo = "CS_P";
        // Key built from emp, activity and task, for example 3-12-7.
        llave_csp = emp + "-" + id_act + "-" + id_tarea;

        String s_dat_actividad = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS, this));
        s_dat_actividad = actividad_en_curso[2] != null ? actividad_en_curso[2].toString() : s_dat_actividad;
        // Question data is read from the questions file, but a non-null actividad_en_curso[2]
        // takes precedence, so edits made earlier in the activity are kept. Records are separated
        // by char 8595, and fields within a record by char 182.
        String[] s_puntos = s_dat_actividad.split("" + (char) 8595);

        ((LinearLayout) findViewById(R.id.view_tareas)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.view_preguntas)).setVisibility(View.VISIBLE);
        LinearLayout cont_preguntas = ((LinearLayout) findViewById(R.id.cont_preguntas));
        cont_preguntas.removeAllViews();

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.8);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams_btn = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.1);
        LinearLayout.LayoutParams layoutParams_txt = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.1);

        String s_com = "";
        for (String p : s_puntos) {
            if (!p.isEmpty()) {
                String[] o = p.split("" + (char) 182);
                // Field layout: 0 emp, 1 activity, 2 task, 3 question id, 4 question text, 5
                // checked flag, 6 latitude, 7 longitude, 8 comment. For example, fields 3, 12, 7,
                // 41, text, true, lat, lng, ok describe question 41 of task 7, checked. A
                // non-numeric id throws NumberFormatException here.
                int emp_act_p = Integer.parseInt(o[0]); //0
                int id_act_p = Integer.parseInt(o[1]); //1
                int id_tarea_p = Integer.parseInt(o[2]); //2
                int id_pregunta = Integer.parseInt(o[3]); //3

                String pregunta = o[4]; //4
                boolean state = false;

            // parseBoolean gives false for anything but "true" (any case). The catch covers
            // records with fewer than six fields.
            try {
                state = Boolean.parseBoolean(o[5]); //5
            } catch (Exception error) {

            }

                // Only records of the requested task get a row. Other tasks of the same activity
                // are still carried into s_com below.
                if (emp_act_p == emp && id_act_p == id_act && id_tarea_p == id_tarea) {
                    // The generated ids tie the widgets together: the comment icon's tag holds the
                    // id of its hidden comment row, and the EditText's tag holds its checkbox id.
                    final int id_cont_pregunta = View.generateViewId();
                    final int idch = View.generateViewId();
                    // The ternary mixes String and char, so the separator ends up as a boxed
                    // Character. The concatenation still yields the separator character.
                    s_com += (s_com.isEmpty() ? "" : (char) 8595) + p;

                    LinearLayout cont_p = new LinearLayout(this);
                    cont_p.setLayoutParams(layoutParams);
                    cont_p.setOrientation(LinearLayout.HORIZONTAL);

                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setLayoutParams(layoutParams1);
                    checkBox.setText(pregunta);
                    checkBox.setChecked(state);
                    checkBox.setId(idch);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A toggle is stored only inside the activity's perimeter. Outside it,
                            // an alert is shown and the stored record keeps its old state, even
                            // though the checkbox itself stays toggled.
                            if (en_perimetro_actividad_en_proceso(tools.geo_latitud_actual, tools.geo_longitud_actual)) {
                                String s_sal = "";
                                String s_dat_actividad = actividad_en_curso[2].toString();
                                String[] s_puntos = s_dat_actividad.split("" + (char) 8595);
                                for (String p : s_puntos) {
                                    int emp_act_p = Integer.parseInt(p.split("" + (char) 182)[0]);
                                    int id_act_p = Integer.parseInt(p.split("" + (char) 182)[1]);
                                    int id_tarea_p = Integer.parseInt(p.split("" + (char) 182)[2]);
                                    int id_pregunta_r = Integer.parseInt(p.split("" + (char) 182)[3]);

                                    // The whole question list is rebuilt and the matching record
                                    // is rewritten with the new checked flag and the current GPS
                                    // position. All other records are copied unchanged.
                                    if (emp_act_p == emp && id_act_p == id_act && id_tarea_p == id_tarea && id_pregunta_r == id_pregunta) {
                                        String comentario = "";
                                        try {
                                            // A record may have no comment field yet; in that case
                                            // it is written back with an empty comment.
                                            comentario = p.split("" + (char) 182)[8].toString();
                                        } catch (Exception error) {
                                        }
                                        s_sal += (s_sal.isEmpty() ? "" : "" + (char) 8595) +
                                                emp_act_p + "" + (char) 182 +
                                                id_act_p + "" + (char) 182 +
                                                id_tarea_p + "" + (char) 182 +
                                                id_pregunta_r + "" + (char) 182 +
                                                p.split("" + (char) 182)[4] + "" + (char) 182 +
                                                isChecked + "" + (char) 182 +
                                                tools.geo_latitud_actual + "" + (char) 182 +
                                                tools.geo_longitud_actual + "" + (char) 182 + comentario;
                                    } else {
                                        s_sal += (s_sal.isEmpty() ? "" : (char) 8595) + p;
                                    }
                                }
                                actividad_en_curso[2] = s_sal;
                            } else {
                                tools.showAlert("", "Ha salido del perímetro autorizado, favor vuelva a la instalación para continuar y finalizar su actividad.", tools.contexto_app);
                            }
                        }
                    });
                    cont_p.addView(checkBox);

                    ImageView img = new ImageView(this);
                    img.setLayoutParams(layoutParams_btn);
                    img.setImageDrawable(getDrawable(R.drawable.baseline_comment_black_48));
                    img.setTag(id_cont_pregunta);
                    img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The tag holds the id of the comment row built below, so this finds
                            // the row this icon belongs to and toggles its visibility.
                            int id_cont_pregunta = Integer.parseInt(v.getTag().toString());
                            LinearLayout ll = (LinearLayout) findViewById(id_cont_pregunta);
                            if (ll.getVisibility() == View.GONE) {
                                ll.setVisibility(View.VISIBLE);
                            } else {
                                ll.setVisibility(View.GONE);
                            }
                        }
                    });
                    cont_p.addView(img);

                    img = new ImageView(this);
                    img.setLayoutParams(layoutParams_btn);
                    img.setImageDrawable(getDrawable(R.drawable.baseline_attach_file_black_48));
                    cont_p.addView(img);

                    cont_preguntas.addView(cont_p);

                    LinearLayout ll = new LinearLayout(this);
                    ll.setLayoutParams(layoutParams);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setVisibility(View.GONE);
                    ll.setId(id_cont_pregunta);

                    EditText editText = new EditText(this);
                    editText.setLayoutParams(layoutParams_txt);
                    editText.setTag(idch);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String com = s.toString();
                            if (en_perimetro_actividad_en_proceso(tools.geo_latitud_actual, tools.geo_longitud_actual)) {
                                String s_sal = "";
                                String s_dat_actividad = actividad_en_curso[2].toString();
                                String[] s_puntos = s_dat_actividad.split("" + (char) 8595);
                                for (String p : s_puntos) {
                                    int emp_act_p = Integer.parseInt(p.split("" + (char) 182)[0]);
                                    int id_act_p = Integer.parseInt(p.split("" + (char) 182)[1]);
                                    int id_tarea_p = Integer.parseInt(p.split("" + (char) 182)[2]);
                                    int id_pregunta_r = Integer.parseInt(p.split("" + (char) 182)[3]);

                                    if (emp_act_p == emp && id_act_p == id_act && id_tarea_p == id_tarea && id_pregunta_r == id_pregunta) {
                                        boolean state = false;
                                        try {
                                            // A missing flag field is stored as false.
                                            state = Boolean.parseBoolean(p.split("" + (char) 182)[5]);
                                        } catch (Exception error) {
                                        }
                                        s_sal += (s_sal.isEmpty() ? "" : "" + (char) 8595) +
                                                emp_act_p + "" + (char) 182 +
                                                id_act_p + "" + (char) 182 +
                                                id_tarea_p + "" + (char) 182 +
                                                id_pregunta_r + "" + (char) 182 +
                                                p.split("" + (char) 182)[4] + "" + (char) 182 +
                                                state + "" + (char) 182 +
                                                tools.geo_latitud_actual + "" + (char) 182 +
                                                tools.geo_longitud_actual + "" + (char) 182 + com;
                                    } else {
                                        s_sal += (s_sal.isEmpty() ? "" : (char) 8595) + p;
                                    }
                                }
                                actividad_en_curso[2] = s_sal;
                            }else {
                                tools.showAlert("", "Ha salido del perímetro autorizado, favor vuelva a la instalación para continuar y finalizar su actividad.", tools.contexto_app);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    ll.addView(editText);
                    cont_preguntas.addView(ll);
                } else {
                    if (emp_act_p == emp && id_act_p == id_act) {
                        s_com += (s_com.isEmpty() ? "" : (char) 8595) + p;
                    }
                }
            }
        }
        // Replaces the in-memory question data with only the records of this emp and id_act.
        // Records of other activities are dropped, and empty records are skipped.
        actividad_en_curso[2] = s_com;
    }

    /**
     * Returns false when no activity is in progress, so both listeners above then show the
     * out-of-perimeter alert.
     */
    public static boolean en_perimetro_actividad_en_proceso(double geo_latitud_actual, double geo_longitud_actual) {
        if (actividad_en_curso[0] != null) {
            String tarea = actividad_en_curso[0].toString();
            // Task record fields: 0 emp, 1 installation, 3 round, 4 control point id, 5 name, 6
            // and 7 coordinates, 8 and 9 sector, 10 comment, 11 action type, 12 radius.
            int emp = Integer.parseInt(tarea.split("" + (char) 182)[0]);
            int id_ins = Integer.parseInt(tarea.split("" + (char) 182)[1]);
            String id_ronda = tarea.split("" + (char) 182)[3];
            String id_puntocontrol = tarea.split("" + (char) 182)[4];
            String puntocontrol = tarea.split("" + (char) 182)[5];
            // Coordinates may use a decimal comma; it is turned into a point before parsing.
            double lat = Double.parseDouble(tarea.split("" + (char) 182)[6].replace(",", "."));
            double lng = Double.parseDouble(tarea.split("" + (char) 182)[7].replace(",", "."));
            String sector_id = tarea.split("" + (char) 182)[8];
            String sector_nombre = tarea.split("" + (char) 182)[9];
            String comentario= tarea.split("" + (char) 182)[10];
            String tipoaccion = tarea.split("" + (char) 182)[11];
            int radio = Integer.parseInt(tarea.split("" + (char) 182)[12]);

            double dist = tools.DistanciaEntreDosPuntos(lat, lng, geo_latitud_actual, geo_longitud_actual);
            // The boundary counts as inside. The radius must be in the same unit that
            // DistanciaEntreDosPuntos returns.
            return dist <= radio;
        }
        return false;
    }

    /**
     * An empty punto_sel shows the round menu. Otherwise punto_sel is a record whose field 0 is
     * emp and field 1 is the round id, where -1 marks an unscheduled round.
     */
    public void LoadControlDeRonda(String punto_sel) {
        try {
            setContentView(R.layout.control_de_ronda);
            tools.hide_loading();
            tools.cual_viendo = "CR";

            if (punto_sel.isEmpty()) {
                int cont = 0;
                ((LinearLayout) findViewById(R.id.cont_menu_ronda)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.cont_ronda)).setVisibility(View.GONE);

                try {
                    if (new tools().tieneInternet(this, this)) {
                        // Syncing is skipped when no round is set to start (-1) or when there is
                        // no internet connection.
                        if (tools.id_ronda_a_iniciar != -1) {
                            sincroniza_rondas();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //RECUPERA SESION DE RONDA
                String emp_sel = "";
                String sesion_ronda = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, this));
                if (!sesion_ronda.isEmpty()) {
                    // Session record: field 0 "SI" locks the installation spinner, fields 2 and 3
                    // form the label, and field 4 is emp.
                    emp_sel = sesion_ronda.split("" + (char) 182)[4];
                    if ("SI".equals(sesion_ronda.split("" + (char) 182)[0])) {
                        Spinner s_find_ins_ronda = findViewById(R.id.s_find_ins_ronda);
                        s_find_ins_ronda.setEnabled(false);
                    }
                    try {
                        change_cc_sel(sesion_ronda, sesion_ronda.split("" + (char) 182)[2] + " " + sesion_ronda.split("" + (char) 182)[3], emp_sel);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                set_totales();

                //FILTRO DE CENTRO DE COSTOS
                Spinner spinnerCeCos = (Spinner) findViewById(R.id.s_find_ins_ronda);

                List<Object[]> lins = get_ins_ronda();
                cont = 0;
                // Items are filled in the same order as lins, so the spinner position also indexes
                // lins in the listener.
                String[] items = new String[lins.size()];
                for (Object[] cc : lins) {
                    items[cont] = cc[1].toString(); //NOMBRE DEL SPINNER
                    cont++;
                }
                ArrayAdapter<String> adapterCeCos =
                        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                spinnerCeCos.setAdapter(adapterCeCos);
                spinnerCeCos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        String ins_sel = (String) parent.getItemAtPosition(pos);
                        Object[] cc = lins.get(pos);
                        String emp = cc[0].toString();
                        String cecos = cc[2].toString();

                        // The points for the selected cost center are requested before the
                        // selection is applied.
                        try {
                            try {
                                new tools().GET_PUNTOS_CECOS(MainActivity.this, emp, cecos);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            change_cc_sel(emp, ins_sel, cecos);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

                //BOTON RONDA PROG
                btn_prox_ronda = (Button) findViewById(R.id.btn_prox_ronda);
                btn_prox_ronda.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                            v.setBackgroundResource(R.drawable.btn_marca_click);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.btn_marca_verde);
                        }
                        // Returning false lets the click listener still run after the pressed and
                        // released backgrounds are set.
                        return false;
                    }
                });

                btn_prox_ronda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = null;
                        tag = v.getTag();
                        // The tag is a char 182 separated round record: field 0 emp, field 1 round
                        // id, field 4 date. With no tag or an empty tag, the click does nothing.
                        if (tag != null) {
                            if (!tag.toString().isEmpty()) {
                                String emp_ronda = tag.toString().split("" + (char) 182)[0];
                                int id_ronda = Integer.parseInt(tag.toString().split("" + (char) 182)[1]);
                                String fecha_ronda = tag.toString().split("" + (char) 182)[4];
                                LoadLoginRonda(emp_ronda, id_ronda, fecha_ronda);
                            }
                        }
                    }
                });

                //BOTON RONDA NO PROG
                btn_ronda_no_prog = (Button) findViewById(R.id.btn_ronda_no_prog);
                btn_ronda_no_prog.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                            v.setBackgroundResource(R.drawable.btn_marca_click);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.btn_marca_verde);
                        }
                        return false;
                    }
                });
                // The anonymous listener needs an effectively final copy of emp_sel.
                String finalEmp_sel = emp_sel;
                btn_ronda_no_prog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // -1 and an empty date open the login for an unscheduled round.
                        LoadLoginRonda(finalEmp_sel, -1, "");
                    }
                });
            } else {
                int emp = Integer.parseInt(punto_sel.split("" + (char) 182)[0]);
                int id_ronda = Integer.parseInt(punto_sel.split("" + (char) 182)[1]);

                // -1 selects the unscheduled round flow.
                if (id_ronda == -1) {
                    load_puntos_ronda_no_progamada(punto_sel.split("" + (char) 182)[0], punto_sel);
                }
                else {
                    load_puntos_ronda(emp, id_ronda, punto_sel);
                }
                hideKeyboard(this);
            }
            hideKeyboard(this);

            //CONTADORES RONDAS
            load_contadores();
        }catch (Exception error){
            // Any failure while building the screen is only logged, so the screen may be left
            // partly set up.
            tools.log_croll(this,"LoadControlDeRonda: " + error.getMessage());
        }
    }

    public void load_contadores(){
        String total = "";
        String realizadas = "";
        String omitidas = "";
        String pendientes = "";
        // The fifth counter is optional; older files without it show 0.
        String no_prog = "0";

        String s_ronda_contadores = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, this));
        if (!s_ronda_contadores.isEmpty()) {
            total = (s_ronda_contadores.split("" + (char) 182)[0]);
            realizadas = (s_ronda_contadores.split("" + (char) 182)[1]);
            omitidas = (s_ronda_contadores.split("" + (char) 182)[2]);
            pendientes = (s_ronda_contadores.split("" + (char) 182)[3]);
            try {
                no_prog = (s_ronda_contadores.split("" + (char) 182)[4]);
            }catch (Exception error){
                no_prog = "0";
            }
        }else{
            // A missing counters file shows every counter as 0.
            total = "0";
            realizadas = "0";
            omitidas = "0";
            pendientes = "0";
            no_prog = "0";
        }
        TextView lbl_pendientes = ((TextView) findViewById(R.id.lbl_total_rondas));
        // Each label is null-checked because the current layout may not contain it.
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + total); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_realizada));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + realizadas); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_omitidas));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + omitidas); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_pendientes));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + pendientes); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_no_prog));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + no_prog); }
    }
}

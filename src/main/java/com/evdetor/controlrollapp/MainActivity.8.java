package com.evdetor.controlrollapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity for the unscheduled round screen: it lists the marked points, takes one photo per
 * point, and ends, sends or cancels the round.
 */
public class MainActivity extends Activity {

    
    /**
     * Index n of the point whose photo button was tapped, taken as button id minus 3000.
     * onActivityResult uses it to find that point's image row at n + 5000.
     */
    private int id_cont_img = 0;
    /**
     * Key of the point being photographed, stored in front of the image text when the camera
     * returns.
     */
    private String tag_for_img_capture = "";


    public void load_puntos_ronda_no_progamada(final String emp_sel, String cc_sel){
        get_puntos_cc_sel(this);

        hideKeyboard(this);
        if(cc_sel.isEmpty()) {
            Calendar c = Calendar.getInstance();
            // Starts a new round record of the form emp¶-1¶start time¶. The trailing ¶ leaves
            // field 3 free for the "&"-separated marked points. The image file is emptied so that
            // photos from an earlier round do not reappear.
            tools.writeToFileConfig(emp_sel+"¶"+"-1"+"¶"+new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(c.getTime())+"¶", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
            tools.writeToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        }

        String ronda_en_progreso = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        String []puntos_marcados = null;
        if(!ronda_en_progreso.isEmpty()){
            String []datos_ronda_progreso = ronda_en_progreso.split("¶");
            // Field 3 exists only once at least one point has been marked. Each point is
            // ";"-separated, with the point id at index 3 and the code at index 4.
            if(datos_ronda_progreso.length>3){
                puntos_marcados = datos_ronda_progreso[3].split("&");
            }
        }

        LinearLayout cont_menu_ronda = (LinearLayout) findViewById(R.id.cont_menu_ronda);
        cont_menu_ronda.setVisibility(View.GONE);
        LinearLayout cont_ronda = (LinearLayout) findViewById(R.id.cont_ronda);
        cont_ronda.setVisibility(View.VISIBLE);
        LinearLayout cont_puntos = (LinearLayout) findViewById(R.id.cont_puntos);
        Button btn_fin_ronda = (Button) findViewById(R.id.btn_fin_ronda);
        btn_fin_ronda.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // Returns false so that the click listener still receives the tap. This handler
                // only swaps the pressed background.
                if(event.getAction() == MotionEvent.ACTION_DOWN|| event.getAction() == MotionEvent.ACTION_MOVE){
                    v.setBackgroundResource(R.drawable.btn_marca_click);
                }

                if(event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL){
                    v.setBackgroundResource(R.drawable.btn_marca);
                }

                return false;
            }
        });
        btn_fin_ronda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object[] datos_usu = tools.get_datos_usu_login_ronda(MainActivity.this);

                String cc = tools.readFromFileConfig(MainActivity.this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, MainActivity.this));
                // A value containing ¶ holds the cc in its second field. Otherwise the whole text
                // is used as the cc.
                if(cc.contains("¶")){
                    String []cc_data = cc.split("¶");
                    cc = cc_data[1];
                }

                Calendar c = Calendar.getInstance();
                // Adds end time, observation, user field 1, cc and the start time from tools to
                // the record, in that order, after the marked points.
                tools.AppendToFileConfig("¶"+new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(c.getTime())+"¶"+((EditText)findViewById(R.id.i_obs_ronda)).getText().toString()+"¶"+datos_usu[1].toString()+"¶"+cc+"¶"+tools.fecha_y_hora_ronda_a_iniciar, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));

                String ronda_en_progreso = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
                String ronda_en_progreso_img = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,getApplicationContext()));
                // An empty record means no round is in progress, so nothing is sent, saved or
                // cleared.
                if(!ronda_en_progreso.isEmpty()){
                    tools tools = new tools();
                    if(tools.tieneInternet(getApplicationContext(), MainActivity.this)){
                        if(envia_ronda_online(ronda_en_progreso, ronda_en_progreso_img)){
                            tools.showAlert("EvdeTor", "Estimado(a) "+datos_usu[2]+". La ronda se ha enviado correctamente.", MainActivity.this);
                        }
                    } else {
                        // Offline rounds are queued as round text, then "[", then image text, then
                        // "§". "§" ends each queued entry.
                        tools.AppendToFileConfig(ronda_en_progreso + "[" + ronda_en_progreso_img + "§", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, getApplicationContext()));
                        tools.showAlert("EvdeTor", "Estimado(a) "+datos_usu[2]+". Ups! Ahora no tienes internet, la ronda se guardó y se enviará cuando realices una nueva.", MainActivity.this);
                    }

                    // Runs after both the online and the offline branch, so the in-progress round
                    // and its photos are always reset before returning to the round menu.
                    tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, getApplicationContext()));
                    tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, getApplicationContext()));

                    CerrarSesionLoginRonda();
                    LoadControlDeRonda("");
                }
            }
        });
        Button btn_cancelar_ronda = (Button) findViewById(R.id.btn_cancelar_ronda);
        btn_cancelar_ronda.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN|| event.getAction() == MotionEvent.ACTION_MOVE){
                    v.setBackgroundResource(R.drawable.btn_marca_click);
                }

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    v.setBackgroundResource(R.drawable.btn_marca);
                }

                return false;
            }
        });
        btn_cancelar_ronda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the round record is cleared here. Leftover image entries are emptied when
                // the next new round starts.
                tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, getApplicationContext()));
                LoadControlDeRonda("");
            }
        });

        LinearLayout.LayoutParams params03 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams params04 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        LinearLayout.LayoutParams params05 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        cont_puntos.removeAllViews();


        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams filaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(filaParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        Button boton_qr_ronda = new Button(this);
        boton_qr_ronda.setLayoutParams(params04);
        boton_qr_ronda.setBackgroundResource(R.drawable.btn_marca);
        boton_qr_ronda.setText("Marcar Punto");
        boton_qr_ronda.setBackgroundResource(R.drawable.btn_marca_verde);
        boton_qr_ronda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                v.getId();
                // -1 marks the round as unscheduled, and 0 means no point to link and no oby.
                open_qr_ronda(-1,0, Integer.parseInt(emp_sel), 0);
            }
        });
        layout.addView(boton_qr_ronda);

        cont_puntos.addView(layout);

        // Rows are numbered from 1. Point n gets ids 2000+n (name), 20000+n (code), 3000+n (photo
        // button) and 5000+n (image row). For example, the third point uses 3003 and 5003. These
        // ranges stay distinct only while n is below 1000.
        int count_pos_items = 1;
        if(puntos_marcados!=null){

            for (String punto_marcado : puntos_marcados) {
                LinearLayout ll_punto = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                ll_punto.setLayoutParams(params);
                ll_punto.setOrientation(LinearLayout.HORIZONTAL);

                int id_punto = Integer.parseInt(punto_marcado.split(";")[3]);
                String nombre_punto = get_nombre_punto(id_punto, this);
                String cod_punto = punto_marcado.split(";")[4];

                LinearLayout ll_nombre_cod = new LinearLayout(this);
                ll_nombre_cod.setLayoutParams(params04);
                ll_nombre_cod.setOrientation(LinearLayout.VERTICAL);

                TextView punto = new TextView(this);
                punto.setLayoutParams(params03);
                punto.setText(nombre_punto);
                punto.setTextSize(20);
                punto.setId(2000+count_pos_items);
                punto.setGravity(Gravity.CENTER);
                ll_nombre_cod.addView(punto);

                TextView punto_cod = new TextView(this);
                punto_cod.setLayoutParams(params03);
                punto_cod.setText(cod_punto);
                punto_cod.setTextSize(20);
                punto_cod.setId(20000+count_pos_items);
                punto_cod.setGravity(Gravity.CENTER);
                ll_nombre_cod.addView(punto_cod);

                ll_punto.addView(ll_nombre_cod);

                // Key made of emp¶-1¶point id¶row number. It must match the first four ¶ fields of
                // an image entry for that entry's preview to show on this row.
                String datos_id_ic_img = emp_sel+"¶"+"-1"+"¶"+id_punto+"¶"+count_pos_items;

                ImageButton btn_img = new ImageButton(this);
                btn_img.setLayoutParams(params05);
                btn_img.setImageResource(R.drawable.baseline_add_a_photo_black_24);
                btn_img.setTag(datos_id_ic_img);
                btn_img.setId(3000+count_pos_items);
                btn_img.setPadding(0,0,0,0);
                btn_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id_cont_img = v.getId()-3000;
                        tag_for_img_capture = v.getTag().toString();
                        sendTakePictureIntent();
                    }
                });
                ll_punto.addView(btn_img);

                cont_puntos.addView(ll_punto);

                LinearLayout l_cont_img = new LinearLayout(this);
                LinearLayout.LayoutParams params_l_cont_img = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                l_cont_img.setLayoutParams(params_l_cont_img);
                l_cont_img.setOrientation(LinearLayout.HORIZONTAL);
                l_cont_img.setId(5000+count_pos_items);
                l_cont_img.setVisibility(View.GONE);
                l_cont_img.setTag("lcont_img");

                //get_data_img
                String ronda_en_progreso_img = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
                if(!ronda_en_progreso_img.isEmpty()) {
                    String[] ronda_img = ronda_en_progreso_img.split("&");
                    for (String i_ronda_img : ronda_img) {
                        if (!i_ronda_img.isEmpty()) {

                            // Image entries are key¶imagetext, and entries are separated by "&".
                            // The entry's first four fields are rebuilt here and compared with the
                            // row key.
                            if (datos_id_ic_img.equals(i_ronda_img.split("¶")[0] + "¶" + i_ronda_img.split("¶")[1] + "¶" + i_ronda_img.split("¶")[2] + "¶" + i_ronda_img.split("¶")[3])) {

                                byte[] dataImg =  tools.convertStringBase64ToByteArray(i_ronda_img.split("¶")[4]);
                                Bitmap preview_bitmap = BitmapFactory.decodeByteArray(dataImg, 0, dataImg.length);
                                ImageView imageView = new ImageView(this);
                                // Layout sizes here are raw pixels, not dp.
                                imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                                imageView.setImageBitmap(preview_bitmap);

                                l_cont_img.addView(imageView);
                                l_cont_img.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                cont_puntos.addView(l_cont_img);

                count_pos_items++;
            }
        }

        EditText i_obs_ronda = (EditText) findViewById(R.id.i_obs_ronda);
        i_obs_ronda.setEnabled(true);

        hideKeyboard(this);
    }

    /**
     * Point rows hold the id at index 4 and the name at index 5. Returns "S/N" when no row
     * matches.
     */
    public String get_nombre_punto(int id_punto, Context ctx){
        List<Object[]> puntos_cc_sel = get_puntos_cc_sel(ctx);

        for (Object[] itm_punto : puntos_cc_sel) {
            if (id_punto == Integer.parseInt(itm_punto[4].toString())) {
                return itm_punto[5].toString();
            }
        }
        return "S/N";
    }

    private Uri photoURI;
    private void sendTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        if(takePictureIntent.resolveActivity(getPackageManager())!= null){
            // Request code 1 is the only code that onActivityResult handles.
            startActivityForResult(takePictureIntent, 1);
            File photoFile;
            try{
                photoFile = getPictureFile();
                if(photoFile == null){
                    return;
                }
            }catch(IOException ex){
                Toast.makeText(MainActivity.this, "Photo file can't be created, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws.
            photoURI = FileProvider.getUriForFile(MainActivity.this, "com.zoftino.android.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, 1);
        }
    }
    private String pictureFilePath;
    /**
     * Also records the path in pictureFilePath, which onActivityResult reads back.
     */
    private File getPictureFile() throws IOException{
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String pictureFile = "ZOFTINO_" + timestamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds characters to the prefix so names stay unique. The directory is the
        // app's own external pictures folder.
        File image = File.createTempFile(pictureFile, ".jpg", storageDir);
        pictureFilePath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // A cancelled capture is ignored. In that case no image row is shown and nothing is
        // stored.
        if(requestCode == 1 && resultCode == RESULT_OK){
            File imgFile = new  File(pictureFilePath);
            if(imgFile.exists()){
                // Returns at most 100x100 pixels, or null if loading fails.
                Bitmap foto = getBitmap(imgFile.getAbsolutePath());

                LinearLayout l_cont_img_item = (LinearLayout) findViewById(id_cont_img+5000);
                l_cont_img_item.setVisibility(View.VISIBLE);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                imageView.setImageBitmap(foto);
                l_cont_img_item.addView(imageView);

                String ronda_en_progreso_img = "";
                if(foto!=null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    foto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tools tools = new tools();
                    ronda_en_progreso_img = tools.convertByteArrayToString(byte_arr);
                }

                // The temporary photo is removed once its small copy is held in memory.
                imgFile.delete();

                // If decoding failed, an entry with an empty image part is still written for this
                // key.
                tools.AppendToFileConfig(tag_for_img_capture+"¶"+ronda_en_progreso_img+"&", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
            }
        }
    }

    @SuppressLint("NewApi")
    private Bitmap getBitmap(String path) {

        Log.e("inside of","getBitmap = " + path);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            Matrix matrix = new Matrix();
            // A missing tag gives -1. That value, and any flipped orientation, is treated as no
            // rotation.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            int rotation;
            switch(orientation){
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
            matrix.postRotate(rotation);

            Bitmap myBitmap = null;
            try{
                int scaleAncho = 100;
                int scaleAlto = 100;
                myBitmap = loadBitmap(path, rotation, scaleAncho, scaleAlto);
            }catch (OutOfMemoryError ex) {
            }
            System.gc();
            return myBitmap;
        } catch (Exception e) {
            tools.log_croll(this, "getBitmap: "+e.getMessage());
            return null;
        }
    }

    /**
     * Decodes a file so that it fits inside canvasWidth x canvasHeight, rotated by orientation
     * degrees. Any exception yields null or the last bitmap built.
     */
    public static Bitmap loadBitmap(String path, int orientation, int canvasWidth, int canvasHeight) {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // First pass reads only the dimensions, without allocating pixels.
            BitmapFactory.decodeFile(path, options);

            int w = 0;
            int  h = 0;
            // For quarter turns, width and height swap so that the fit is measured on the upright
            // image.
            if(orientation == 90 || orientation == 270) {
                w = options.outHeight;
                h = options.outWidth;
            } else {
                w = options.outWidth;
                h = options.outHeight;
            }

            if(w > canvasWidth || h > canvasHeight){
                final float widthRatio = (float)w / (float)canvasWidth;
                final float heightRatio = (float)h / (float)canvasHeight;
                final float maxRatio = Math.max(widthRatio, heightRatio);

                options.inJustDecodeBounds = false;
                // The ratio is truncated, and the decoder uses a power of two no larger than it.
                // For example, 4000x3000 at 100x100 gives a ratio of 40, the decoder uses 32, and
                // the result is 125x93. A ratio below 2 decodes at full size.
                options.inSampleSize = (int)maxRatio;
                bitmap = BitmapFactory.decodeFile(path, options);
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }


            if(orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            w = bitmap.getWidth();
            h = bitmap.getHeight();

            // Also enlarges images smaller than the canvas, keeping aspect ratio. Continuing the
            // example, 125x93 divided by 1.25 gives 100x74; a 50x40 image becomes 100x80.
            if( w != canvasWidth || h != canvasHeight ){
                final float widthRatio = (float) w / (float) canvasWidth;
                final float heightRatio = (float) h / (float) canvasHeight;
                final float maxRatio = Math.max(widthRatio, heightRatio);

                bitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)w / maxRatio), (int)((float)h / maxRatio), true);
            }
        }catch (Exception ex) {
        }
        return bitmap;
    }


    /**
     * Returns 0 for normal, flipped, missing or unreadable orientation.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * The loading dialog is shown on the caller's thread before the scanner activity is started
     * from a new thread. All values are passed as strings.
     */
    public void open_qr_ronda(final int id_ronda, final int id_punto_vincular, final int emp_sel, final int oby_sel){
        tools.show_loading(new ContextThemeWrapper(this, R.style.myDialog), "Cargando", "Iniciando Scaner QR...");
        new Thread(new Runnable(){
            public void run() {

                Intent intent = new Intent(MainActivity.this, scan_qr.class);
                Bundle b = new Bundle();
                b.putString("tipo", "RONDA");
                b.putString("id_ronda", String.valueOf(id_ronda));
                b.putString("id_punto", String.valueOf(id_punto_vincular));
                b.putString("emp", String.valueOf(emp_sel));
                b.putString("oby", String.valueOf(oby_sel));
                intent.putExtras(b);
                startActivity(intent);
            }
        }).start();
    }

}

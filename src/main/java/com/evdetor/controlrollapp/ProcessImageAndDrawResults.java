/*
 * Turns camera frames into attendance marks or logins through face recognition, drawing a square
 * and a label for each tracked face. Once MainActivity.iniciar_reconocimiento is nonzero, every
 * onDraw loads the selected employee's tracker memory if MainActivity asks for it, converts the
 * YUV frame to RGB, and feeds it to the FSDK tracker. It then maps each face's eye positions to a
 * canvas rectangle and looks up the enrolled name. When that name's stored PIN equals the typed
 * PIN, SaveMarcacion or SaveLogin runs, driven by static flags in MainActivity and tools that
 * these methods also reset.
 */
package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;

import com.luxand.FSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// ProcessImageAndDrawResults is a view that:
// 1) processes frames from camera;
// 2) draw results supplied by FS SDK.
// It also contains the tracker's parameters

class ProcessImageAndDrawResults extends View
{
	/**
	 * Text sizes are multiplied by MainActivity.sDensity so labels keep their physical size. Both
	 * frame buffers start null, so mYUVData, mRGBData, mImageWidth and mImageHeight must be set
	 * before recognition is switched on; otherwise the conversion in onDraw throws and the
	 * exception is only logged.
	 */
	public ProcessImageAndDrawResults(Context context, String config) {
		super(context);
		mContext = context;

		mPaintGreen = new Paint();
		mPaintGreen.setStyle(Paint.Style.FILL);
		mPaintGreen.setColor(Color.GREEN);
		mPaintGreen.setTextSize(18 * MainActivity.sDensity);
		mPaintGreen.setTextAlign(Paint.Align.CENTER);

		mPaintBlue = new Paint();
		mPaintBlue.setStyle(Paint.Style.FILL);
		mPaintBlue.setColor(Color.GREEN);
		mPaintBlue.setTextSize(18 * MainActivity.sDensity);
		mPaintBlue.setTextAlign(Paint.Align.CENTER);

		mPaintBlueTransparent = new Paint();
		mPaintBlueTransparent.setStyle(Paint.Style.STROKE);
		mPaintBlueTransparent.setStrokeWidth(4);
		mPaintBlueTransparent.setColor(Color.GREEN);
		mPaintBlueTransparent.setTextSize(25);

		mYUVData = null;
		mRGBData = null;

		first_frame_saved = false;
	}

	/**
	 * Tracker handle passed to every FSDK call here; onDraw clears it, reloads its memory, or
	 * creates it again.
	 */
	public FSDK.HTracker mTracker;
	public int index_rutes=0;
	LocationManager locationManager2;

	int mImageWidth, mImageHeight;
	/**
	 * Caps how many faces one frame can report; it sizes the ID array handed to FeedFrame and both
	 * shared arrays below.
	 */
	final int MAX_FACES=5;
	/**
	 * Both arrays are rebuilt on every frame while faceLock is held; slots past the reported face
	 * count stay zero rectangles.
	 */
	final FaceRectangle mFacePositions[] = new FaceRectangle[MAX_FACES];
	final long mIDs[] = new long[MAX_FACES];
	final Lock faceLock = new ReentrantLock();
	int count_caras=0;
	int rut_actual_leyendo=0;
	FSDK.FSDK_FaceTemplate tem1 = new FSDK.FSDK_FaceTemplate();
	FSDK.FSDK_FaceTemplate tem2 = new FSDK.FSDK_FaceTemplate();
	long mTouchedID;
	int mTouchedIndex = -1;
	int mStopping = 0;
	int mStopped = 0;
	/**
	 * When true, each frame is turned 90 degrees before tracking, so the frame height becomes the
	 * width used for scaling.
	 */
	boolean rotated = false;
	/**
	 * Builds a square face box from the first two feature points (the eyes), in image pixels, and
	 * returns 0, or -4 when an argument is null. Example: eyes at (100,100) and (140,100) give
	 * centre (120,100) and distance 40, hence a box from (62,60) to (177,175).
	 */
	int GetFaceFrame(FSDK.FSDK_Features Features, FaceRectangle fr)
	{
		// -4: invalid argument
		if (Features == null || fr == null) return -4;
		float x1, x2, y1, y2;
		x1 = Features.features[0].x;
		y1 = Features.features[0].y;
		x2 = Features.features[1].x;
		y2 = Features.features[1].y;


		float xc = (x1 + x2) / 2;
		float yc = (y1 + y2) / 2;
		// Eye distance, truncated to whole pixels, which sets the box size.
		int w2 = (int)( Math.pow((x2- x1)*(x2- x1) + (y2- y1)*(y2- y1), 0.5));

		double K1 = 0.9;
		fr.x1 = (int)(xc - w2*1.6*K1);
		fr.y1 = (int)(yc - w2*1.1*K1);
		fr.x2 = (int)(xc + w2*1.6*K1);
		fr.y2 = (int)(yc + w2*2.1*K1);

		// Makes the box square by trimming the longer side, which keeps the top-left corner fixed.
		if(fr.x2-fr.x1 > fr.y2-fr.y1)
			fr.x2 = fr.x1 + fr.y2-fr.y1;
		else
			fr.y2 = fr.y1 + fr.x2-fr.x1;


		return 0;
	}
	Context mContext;

	Paint mPaintGreen, mPaintBlue, mPaintBlueTransparent;

	/**
	 * Camera frame in YUV420SP layout, width*height luma bytes then half as many chroma bytes;
	 * mRGBData must hold width*height*3 bytes.
	 */
	byte[] mYUVData;
	byte[] mRGBData;
	boolean first_frame_saved;

	@Override
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	protected void onDraw(Canvas canvas) {


		try {
			// While recognition is off, the view draws only its default content.
			if (MainActivity.iniciar_reconocimiento == 0) {
				super.onDraw(canvas);
				return;
			}

			int canvasWidth = canvas.getWidth();

			// Tracker memory is loaded only on request, once a four-character PIN has been typed
			// and it selected an employee.
			if(MainActivity.iniciar_reconocimiento==1 && MainActivity.load_tracker_del_pin && MainActivity.PASS_INPUT_FILTRO.length()==4 && !MainActivity.rut_filtrado_segun_pin_FaceID.isEmpty()) {
				// The request flag is cleared first, so each request triggers one load attempt
				// even if the steps below fail.
				MainActivity.load_tracker_del_pin=false;
				count_caras=0;

				tools t_ev = new tools();
				Object[] emp_actual = t_ev.get_empleado_archivo_rut(mContext, MainActivity.rut_filtrado_segun_pin_FaceID);

				// Index 3 of the employee record holds the tracker memory as a Base64 string; if
				// it is empty, the tracker is left as it is.
				String imagen_tem = emp_actual[3].toString();

				if (!imagen_tem.isEmpty()) {
					int error_tracker = FSDK.ClearTracker(mTracker);

					if (error_tracker == -2) {
						// library not activated: activate it with the configured key
						Map<?, ?> config = tools.READ_CONFIG(mContext);
						String Kkey_ = config.get("KEY_LUXAND_SDK").toString();
						if (!Kkey_.isEmpty()) {
							int error_kkey = FSDK.ActivateLibrary(Kkey_);
							if(error_kkey == -2){
								// refresh the configuration and retry with the new key
								String PARAM_SERIAL = tools.GET_CODCLI(mContext);
								(new tools()).GET_CONFIG(PARAM_SERIAL, mContext);
								String kKEY = tools.READ_CONFIG(mContext).get("KEY_LUXAND_SDK").toString();
								error_tracker = FSDK.ActivateLibrary(kKEY);
							}
							FSDK.Initialize();
						}
					} else if (error_tracker == -4) {
						// tracker handle not valid: create it again
						FSDK.CreateTracker(mTracker);
						error_tracker = FSDK.ClearTracker(mTracker);
					}

					// Loading goes ahead only when error_tracker is 0: after a -2 that value can
					// come only from the retried activation, and after a -4 from the second
					// ClearTracker.
					if (error_tracker == 0) {
						if (!imagen_tem.isEmpty() && !imagen_tem.equals(" ")) {
							byte[] tem_cargar = tools.convertStringBase64ToByteArray(imagen_tem);
							int error_tracker1 = FSDK.LoadTrackerMemoryFromBuffer(mTracker, tem_cargar);

							// If the memory cannot be loaded, a new empty tracker is created so
							// tracking can go on; only a failed creation is logged.
							if (error_tracker1 != 0) {
								error_tracker1 = FSDK.CreateTracker(mTracker);
								if (error_tracker1 != 0) {
									tools.log_croll(mContext, "EX:00082018 Error N° " + error_tracker1+" al cargar Template. RUT: " + MainActivity.rut_filtrado_segun_pin_FaceID);
								}
							}
						}
						// Applies the parameter string again after every load attempt, since the
						// tracker may have just been recreated.
						resetTrackerParameters();
					}
				}
			}

			// Fills mRGBData in place from mYUVData; see decodeYUV420SP.
			ProcessImageAndDrawResults.decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight);

			FSDK.HImage Image = new FSDK.HImage(); // FaceSDK image handle

			FSDK.FSDK_IMAGEMODE IM = new FSDK.FSDK_IMAGEMODE();
			IM.mode = FSDK.FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;
			// The row stride is width*3 because 24-bit colour is 3 bytes per pixel.
			FSDK.LoadImageFromBuffer(Image, mRGBData, mImageWidth, mImageHeight, mImageWidth * 3, IM);
			FSDK.MirrorImage(Image, false);

			FSDK.HImage tmp = new FSDK.HImage();
			FSDK.CreateEmptyImage(tmp);
			int width = mImageWidth;
			// The rotated copy swaps dimensions, so width takes the frame height to keep the
			// canvas scale correct.
			if (rotated) {
				width = mImageHeight;
				FSDK.RotateImage90(Image, -1, tmp);
			} else {
				FSDK.CopyImage(Image, tmp);
			}
			// The source handle is freed once copied; tmp is freed after FeedFrame, so every frame
			// frees both images.
			FSDK.FreeImage(Image);

			File dir = tools.getStorageDir(mContext, tools.getStringVar(R.string.DIR_IMG_MARCACIONES, mContext));

			File filePath = new File(dir.getAbsolutePath()+"/img_scan.jpg");
			// This file is read back as the mark's photo when a PIN matches, then deleted.
			FSDK.SaveImageToFile(tmp, filePath.getAbsolutePath());

			long IDs[] = new long[MAX_FACES];
			long face_count[] = new long[1];
			// FeedFrame fills face_count[0] and the first face_count[0] entries of IDs.
			FSDK.FeedFrame(mTracker, 0, tmp, face_count, IDs);

			FSDK.FreeImage(tmp);
			// faceLock is held while the shared position and ID arrays are rewritten.
			faceLock.lock();
			for (int i = 0; i < MAX_FACES; ++i) {
				mFacePositions[i] = new FaceRectangle();
				mFacePositions[i].x1 = 0;
				mFacePositions[i].y1 = 0;
				mFacePositions[i].x2 = 0;
				mFacePositions[i].y2 = 0;
				mIDs[i] = IDs[i];
			}

			// Maps image pixels to canvas pixels. Example: a 720-pixel canvas and a 480-pixel
			// image give a scale of 1.5.
			float scale = 1.0f * (canvasWidth) / width;

			// Each face's eye positions are turned into an image-space box and then scaled to the
			// canvas.
			for (int i = 0; i < (int) face_count[0]; ++i) {
				FSDK.FSDK_Features Eyes = new FSDK.FSDK_Features();
				FSDK.GetTrackerEyes(mTracker, 0, mIDs[i], Eyes);

				GetFaceFrame(Eyes, mFacePositions[i]);
				mFacePositions[i].x1 = (int) (mFacePositions[i].x1 * scale);
				mFacePositions[i].y1 = (int) (mFacePositions[i].y1 * scale);
				mFacePositions[i].x2 = (int) (mFacePositions[i].x2 * scale);
				mFacePositions[i].y2 = (int) (mFacePositions[i].y2 * scale);
			}
			faceLock.unlock();
			// Vertical offset of the label below the box, 22 density-independent pixels.
			int delt = (int) (22 * MainActivity.sDensity);

			for (int i = 0; i < face_count[0]; ++i) {
				canvas.drawRect(mFacePositions[i].x1, mFacePositions[i].y1, mFacePositions[i].x2, mFacePositions[i].y2, mPaintBlueTransparent);
				// An ID of -1 gets no name lookup and is labelled as having no match.
				if (IDs[i] != -1) {
					String[] names = new String[10];
					// The first enrolled name of the tracked ID is used as the employee's rut for
					// the record lookup.
					FSDK.GetAllNames(mTracker, IDs[i], names, 1024);

					if ((names[0] != null) && (names[0].length() > 0)) {

						tools ev = new tools();

						Object[] emp_actual = ev.get_empleado_archivo_rut(mContext, names[0].toString());

						// Employee record indexes used here: 0 code, 2 name, 4 PIN.
						String pin = emp_actual[4].toString();
						String codigo_emp = emp_actual[0].toString();
						String nom_creado = emp_actual[2].toString();

						// A face counts as recognised only if its enrolled employee's PIN equals
						// the PIN typed on screen.
						if(pin.equals(MainActivity.PASS_INPUT_FILTRO)) {
							canvas.drawText(names[0], (mFacePositions[i].x1 + mFacePositions[i].x2) / 2, mFacePositions[i].y2 + delt, mPaintBlue);

							mStopping = 1;
							mStopped = 1;
							// Recognition is switched off before saving, so later onDraw calls
							// return early and the mark is recorded once.
							MainActivity.iniciar_reconocimiento = 0;

							// With no code in the employee record, the code and name come from the
							// first entry of the filtered employee list whose index 1 equals the
							// rut.
							if (codigo_emp.isEmpty()) {
								// take code and name from the employees loaded for the current filter
								for (Object o : MainActivity.dat_empleados_segun_letra_o_pin) {
									Object[] oEmp = (Object[]) o;
									if (oEmp[1].toString().equals(names[0].toString())) {
										codigo_emp = oEmp[0].toString();
										nom_creado = oEmp[2].toString();
										break;
									}
								}
							}

							tools t_img = new tools();
							// The saved frame is decoded at reduced size (100 by 100 requested)
							// and stored as a JPEG at quality 50, converted to a string; if
							// decoding fails, the photo is empty.
							Bitmap mBitmap = t_img.decodeSampledBitmapFromResource(filePath.getAbsolutePath(), 100, 100);
							String foto;
							if (mBitmap != null) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
								byte[] byteArray = stream.toByteArray();
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								tools t_conv = new tools();
								foto = t_conv.convertByteArrayToString(byteArray);
							} else {
								foto = "";
							}
							filePath.delete();

							// LOGIN and LOGIN_RONDA go to SaveLogin; every other mark type is
							// saved as an attendance mark with the current coordinates.
							if (!tools.TipoMarcacionHace.equals("LOGIN") && !tools.TipoMarcacionHace.equals("LOGIN_RONDA")) {
								SaveMarcacion(names[0], tools.TipoMarcacionHace, Double.toString(tools.geo_longitud_actual), Double.toString(tools.geo_latitud_actual), foto, nom_creado, codigo_emp);
								rut_actual_leyendo = 0;
								tools.muestra_marca = true;
							} else {
								SaveLogin(names[0]);
								rut_actual_leyendo = 0;
							}
							// Returning skips the remaining faces and super.onDraw for this frame.
							return;
						}
						// The PIN did not match, so the face falls through to the "no match" label
						// below.
						MainActivity.label_filtro.setText("PIN ingresado no coincide");
						MainActivity.label_filtro.setTextColor(Color.RED);
					}
				}

				// Drawn under every face that did not end in a saved mark, including faces whose
				// PIN did not match.
				canvas.drawText("Sin coincidencias...", (mFacePositions[i].x1+mFacePositions[i].x2)/2, mFacePositions[i].y2 + delt,mPaintGreen);
			}

			super.onDraw(canvas);
		}catch(Exception e){
			String mensaje = e.getMessage();
			tools.log_croll(mContext, "EX:44585485488" + mensaje);
		}
	}

	/**
	 * Converts a YUV420SP frame to packed 8-bit RGB with integer arithmetic in which results are
	 * scaled by 1024 and shifted back by 10.
	 */
	public static void decodeYUV420SP(byte[] rgb, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		for ( int j = 0, yp = 0; j < height; j++ ) {
			// Each chroma row serves two luma rows, so its offset advances once for every two
			// values of j.
			int uvp = frameSize + ( j >> 1 ) * width, u = 0, v = 0;
			for ( int i = 0; i < width; i++, yp++ ) {
				// Luma below the offset of 16 is clamped to zero, so the darkest input never goes
				// negative.
				int y = ( 0xff & yuv420sp[yp] ) - 16;
				if ( y < 0 ) y = 0;
				// One V/U pair, V first, is read for each two horizontal pixels and reused for the
				// odd pixel.
				if ( ( i & 1 ) == 0 ) {
					v = ( 0xff & yuv420sp[uvp++] ) - 128;
					u = ( 0xff & yuv420sp[uvp++] ) - 128;
				}

				int y1192 = 1192 * y;
				int r = ( y1192 + 1634 * v );
				int g = ( y1192 - 833 * v - 400 * u );
				int b = ( y1192 + 2066 * u );

				// Clamping to 262143, which is 2^18-1, keeps each channel within 0..255 after the
				// shift. Example: luma byte 235 with neutral chroma gives 219*1192=261048, and
				// 261048>>10=254.
				if ( r < 0 ) r = 0; else if ( r > 262143 ) r = 262143;
				if ( g < 0 ) g = 0; else if ( g > 262143 ) g = 262143;
				if ( b < 0 ) b = 0; else if ( b > 262143 ) b = 262143;

				rgb[yp * 3] = (byte) ( ( r >> 10 ) & 0xff );
				rgb[yp * 3 + 1] = (byte) ( ( g >> 10 ) & 0xff );
				rgb[yp * 3 + 2] = (byte) ( ( b >> 10 ) & 0xff );
			}
		}
	}


/**
 * Checks whether the mark may be saved, then appends it to the marks file, optionally sends
 * everything to the server, gives sound and screen feedback, and broadcasts OPEN_MARCA whatever
 * the result.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public void SaveMarcacion(String rut_leido,String TIPO_MARCA,String longitud_,String latitud_,String foto,String nombre_creado,String codemp) throws InterruptedException {

		Map<?, ?> config = tools.READ_CONFIG(mContext);
		String tipo_marcacion = config.get("TIPO_MARCACION").toString();
		boolean marca_online = Boolean.parseBoolean(config.get("MARCA_ONLINE").toString());
		boolean valida_marca_online = Boolean.parseBoolean(config.get("VALIDA_MARCA_ONLINE").toString());
		boolean puede_marcar = true;
		// The local once-a-day check for EC applies only without online validation; when the check
		// fails, the dialog is shown and the refusal branch below also runs with an empty message.
		if (TIPO_MARCA.equals("EC")) {
			if (!valida_marca_online) {
				if (!(new tools()).PUEDE_MARCAR_EC(mContext, rut_leido)) {
					MainActivity.iniciar_reconocimiento = 0;
					MainActivity.load_tracker_del_pin = false;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					// set title
					alertDialogBuilder.setTitle("EvdeTor ®");
					// set dialog message
					alertDialogBuilder
							.setMessage("Ya realizó marcación de entrada colación hoy.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent("unique_name");
									intent.putExtra("keycroll", "OPEN_MARCA");
									mContext.sendBroadcast(intent);
								}
							});
					alertDialogBuilder
							.setCancelable(false);

					// show it
					alertDialogBuilder.show();
					puede_marcar = false;
				}
			}
		}

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

			String FECHA = sdf.format(cal.getTime());
			String MENSAJE_VALIDACION = "";
			// With online validation on, the server's answer alone decides: index 0 tells whether
			// the mark is allowed and index 1 holds the reason for a refusal.
			if (valida_marca_online) {
				Object[] valida_marca = null;
				tools.show_loading(mContext, "", "Estamos validando su marcación favor espere...");
				tools vanilla = new tools();
				valida_marca = vanilla.verifica_marca_online(mContext, codemp, rut_leido, TIPO_MARCA, FECHA, latitud_.replace(".",","), longitud_.replace(".",","));
				tools.hide_loading();
				if (Boolean.parseBoolean(valida_marca[0].toString())) {
					MENSAJE_VALIDACION = "";
					puede_marcar = true;
				} else {
					MENSAJE_VALIDACION = valida_marca[1].toString();
					puede_marcar = false;
				}
			}
			if (puede_marcar) {
				// One record: fields separated by ¶ and ended by §, with coordinates written with
				// a decimal comma. Example: latitude "-33.45" is stored as "-33,45".
				String listaMarcacion_actual = rut_leido+"¶"+TIPO_MARCA+"¶"+ FECHA +"¶"+ latitud_.replace(".", ",") +"¶"+ longitud_.replace(".", ",")+"¶"+foto+"¶"+codemp+"§";

				tools.AppendToFileConfig(listaMarcacion_actual,mContext,tools.getStringVar(R.string.ARCHIVO_MARCACIONES,mContext));

				if (tipo_marcacion.equals("FACEID")) {
					MainActivity.label_filtro.setText("Marcación ingresada");
					MainActivity.label_filtro.setTextColor(Color.GREEN);
				}

				tools.SET_ULTIMA_ACTIVIDAD(mContext,false);

				// The record is appended before the send, so a failed send leaves it in the local
				// file and only the dialog is shown.
				if (marca_online) {
					tools ev = new tools();
					boolean result_marca = ev.enviaTodoAlServidor(mContext);
					if (!result_marca) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
						// set title
						alertDialogBuilder.setTitle("EvdeTor ®");
						// set dialog message
						alertDialogBuilder
								.setMessage("No se ha podido ingresar marcación en línea, envío se hará en próxima actualización.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent("unique_name");
										intent.putExtra("keycroll", "OPEN_MARCA");
										mContext.sendBroadcast(intent);
									}
								});
						alertDialogBuilder
								.setCancelable(false);

						// show it
						alertDialogBuilder.show();
					}
				}

				// Failures to play the notification sound are logged and do not stop the mark
				// being confirmed.
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(mContext, notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
					tools.log_croll(mContext, "EX:00047474747 ERROR: " + e.getMessage());
				}

				// Clears both recognition flags so the camera view stops matching until a new
				// request arrives.
				MainActivity.iniciar_reconocimiento = 0;
				MainActivity.load_tracker_del_pin = false;
				new tools().SET_TIMERS(mContext, true);
				// Keeps the last accepted mark as rut and name joined by "&".
				tools.MARCACION_OK = rut_leido + "&" + nombre_creado;
				tools.showAlertMarcaOKAutoClose("Sr(a) " + nombre_creado.toUpperCase(), "¡MARCACIÓN VÁLIDA!", (Activity) mContext);
				Intent A = new Intent("unique_name");
				A.putExtra("keycroll", "OPEN_MARCA");
				mContext.sendBroadcast(A);
			} else {
				// When the server refuses the mark over GPS tolerance, a new location fix is
				// requested for the next try.
				if (MENSAJE_VALIDACION.contains("fuera de tolerancia por GPS")) {
					tools ev = new tools();
					ev.GetGeolocalizacion((Activity) mContext);
				}
				tools.showAlertMarcaNOOKAutoClose("Sr(a) " + nombre_creado.toUpperCase(), MENSAJE_VALIDACION, (Activity) mContext);
				Intent A = new Intent("unique_name");
				A.putExtra("keycroll", "OPEN_MARCA");
				mContext.sendBroadcast(A);
			}
}

    /**
     * For LOGIN, signs the user in through the web service and switches to the start screen. For
     * LOGIN_RONDA, asks the web service whether the employee may start the round in
     * tools.emp_ronda_a_iniciar, and on success switches to round control. Any other mark type
     * does nothing.
     */
    public void SaveLogin(String rut) throws InterruptedException {
        if (tools.TipoMarcacionHace.equals("LOGIN")) {
			tools e = new tools();
			e.LOGIN_USU_WS(mContext, rut);
            tools.muestra_marca = false;
            tools.muestra_inicio = true;
            MainActivity.iniciar_reconocimiento = 0;
			MainActivity.load_tracker_del_pin=false;
            e.SET_TIMERS(mContext, true);
            Intent intent = new Intent("unique_name");
            intent.putExtra("keycroll", "OPEN_INICIO");
            mContext.sendBroadcast(intent);
        } else if(tools.TipoMarcacionHace.equals("LOGIN_RONDA")) {
            tools e = new tools();
			boolean puede_marcar=false;

			puede_marcar = e.LOGIN_COL_WS(mContext, rut, tools.emp_ronda_a_iniciar);

			// Both outcomes broadcast OPEN_INICIO, but only success clears the recognition flags
			// and sets the round-control state.
			if (puede_marcar) {
				tools.login_ronda_ok = true;
				tools.muestra_marca = false;
				tools.muestra_inicio = false;
				tools.muestra_control_de_ronda = true;
				tools.cual_viendo="CR";
				MainActivity.iniciar_reconocimiento = 0;
				MainActivity.load_tracker_del_pin=false;
				e.SET_TIMERS(mContext, true);
				Intent intent = new Intent("unique_name");
				intent.putExtra("keycroll", "OPEN_INICIO");
				mContext.sendBroadcast(intent);
			} else {
				tools.showAlertMarcaNOOKAutoClose("", "Usted no tiene acceso para iniciar ronda.", (Activity) mContext);
				Intent intent = new Intent("unique_name");
				intent.putExtra("keycroll", "OPEN_INICIO");
				mContext.sendBroadcast(intent);
			}
        }
    }
	/**
	 * Applies the tracker parameter string from the app resources; a nonzero result code is only
	 * logged, and the tracker keeps running.
	 */
	public void resetTrackerParameters()
	{
		int res[] = new int[1];
		String s = MainActivity.recursos.getString(R.string.luxand_TrackerMultipleParameters);
		FSDK.SetTrackerMultipleParameters(mTracker,
				s, res);
		if (res[0] != 0) {
			tools.log_croll(mContext, "Error al resetear parametros FACEID. (Cod. 4448185181)");
		}
	}
/**
 * Touches are never consumed, so this view does not react to taps.
 */
@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
};

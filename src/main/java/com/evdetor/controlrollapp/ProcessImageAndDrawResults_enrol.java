/*
 * Overlays camera frames with face tracking by Luxand FaceSDK and lets the user enrol a tapped
 * face under a RUN. onDraw decodes each pending YUV frame into RGB with decodeYUV420SP and feeds
 * it to the tracker. It then builds square face frames with GetFaceFrame and draws them, each with
 * its stored name or a prompt. onTouchEvent hit-tests the frames that onDraw stored under faceLock
 * and asks for the RUN in a dialog, which checks it against the collaborators file and names the
 * tracker ID. On success it saves tracker memory, a snapshot and enrolment records, then opens
 * MainActivity; mTouchedIndex pauses tracking while a dialog is open and mStopping ends it once
 * enrolment proceeds.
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.luxand.FSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * View drawn over the camera preview; mTracker, mImageWidth, mImageHeight, mRGBData and mYUVData
 * must be set from outside before onDraw has anything to process.
 */
class ProcessImageAndDrawResults_enrol extends View // the class is derived from View
{
    // Fields for Luxand FaceSDK
    public FSDK.HTracker mTracker;
    /**
     * Caps the faces handled per frame; it sizes the ID buffer passed to FeedFrame and both shared
     * arrays below, so changing it changes all of them together.
     */
    final int MAX_FACES = 5;
    /**
     * Face frames in screen pixels, rebuilt on every processed frame, with slots past the current
     * face count left zero-sized; onDraw writes them and onTouchEvent copies them, both while
     * holding faceLock.
     */
    final FaceRectangle [] mFacePositions = new FaceRectangle[MAX_FACES];
    /**
     * Tracker IDs matching mFacePositions slot by slot, copied from the FeedFrame result.
     */
    final long [] mIDs = new long[MAX_FACES];
    /**
     * Size of the raw camera frame in pixels, before any rotation; used both to decode mYUVData
     * and to wrap mRGBData as an image.
     */
    int mImageWidth, mImageHeight;
    /**
     * Guards mFacePositions and mIDs so the touch handler reads a complete set of frames and IDs.
     */
    final Lock faceLock = new ReentrantLock();

    File file_img_enrol = null;

    /**
     * onDraw skips tracking and drawing while this is not -1, so the tapped face stays where it
     * was during editing.
     */
    int mTouchedIndex; // touched rectangle index (>=0 after a face is touched, -1 if no face is being edited)
    /**
     * Tracker ID of the tapped face, captured when the dialog opens and used by the Ok handler to
     * lock, name and possibly purge that ID.
     */
    long mTouchedID;

    /**
     * The Ok handler sets this to 1 after naming; from then on onDraw only sets mStopped and
     * processes no frames.
     */
    int mStopping; // 1 - signal drawing to stop, 0 - keep working
    int mStopped; // 0 - drawing is running, 1 - drawing has stopped

    /**
     * When true, frames are rotated before tracking, so onDraw computes the screen scale from
     * mImageHeight instead of mImageWidth.
     */
    boolean rotated=false; // true - the camera image is rotated by 90 degrees before tracking
    
    // Fields for drawing tools
    Context mContext;
    Paint mPaintGreen, mPaintBlue, mPaintBlueTransparent;

    /**
     * Latest raw camera frame; onDraw does nothing until it is non-null.
     */
    byte[] mYUVData;
    /**
     * RGB buffer of three bytes per pixel, written by decodeYUV420SP and reused by the Ok handler
     * for the snapshot; it must hold at least mImageWidth * mImageHeight * 3 bytes once mYUVData
     * is set.
     */
    byte[] mRGBData;
    
    boolean first_frame_saved;

    // Constructor
    public ProcessImageAndDrawResults_enrol(Context context)
    {
        super(context);
        mContext = context;

        // Create paint to draw the result
        mPaintGreen = new Paint();
        mPaintGreen.setStyle(Paint.Style.FILL);
        mPaintGreen.setColor(Color.GREEN);
        // Text sizes are multiplied by MainActivity.sDensity so labels keep the same physical size
        // across screens.
        mPaintGreen.setTextSize(18 * MainActivity.sDensity);
        mPaintGreen.setTextAlign(Paint.Align.CENTER);

        mPaintBlue = new Paint();
        mPaintBlue.setStyle(Paint.Style.FILL);
        mPaintBlue.setColor(Color.GREEN);
        mPaintBlue.setTextSize(18 * MainActivity.sDensity);
        mPaintBlue.setTextAlign(Paint.Align.CENTER);

        // This stroke-only paint draws the face frames as outlines rather than filled boxes.
        mPaintBlueTransparent = new Paint();
        mPaintBlueTransparent.setStyle(Paint.Style.STROKE);
        mPaintBlueTransparent.setStrokeWidth(4);
        mPaintBlueTransparent.setColor(Color.GREEN);
        mPaintBlueTransparent.setTextSize(25);
        // No face is being edited at start, so the first frames are tracked and drawn.
        mTouchedIndex = -1;

        mYUVData = null;
        mRGBData = null;
        
        first_frame_saved=false;

    } // end_constructor()


    // GetFaceFrame
    // Transforms the face into a rectangle
    int GetFaceFrame(FSDK.FSDK_Features Features, FaceRectangle fr)
    {
        // Returns -4 when either argument is null, leaving fr untouched; otherwise fills fr and
        // returns FSDKE_OK.
        if (null == Features || null == fr)
            return -4; // invalid argument

        // get eye centers
        float xc = (Features.features[0].x + Features.features[1].x)/2;
        float yc = (Features.features[0].y + Features.features[1].y)/2;

        // get rectangle size
        float v1x = Features.features[0].x - Features.features[1].x;
        float v1y = Features.features[0].y - Features.features[1].y;
        // v1 is the distance between the first two feature points, truncated to whole pixels; the
        // frame is built around their midpoint (xc, yc).
        double v1 = (int) Math.pow(v1x*v1x + v1y*v1y, 0.5);

        // Each side extends 1.44 * v1 from the midpoint horizontally; the top sits 0.99 * v1 above
        // and the bottom 1.89 * v1 below. For points (100,100) and (150,100): midpoint (125,100),
        // v1 = 50, giving x1 = 53, x2 = 197, y1 = 50, y2 = 194.
        fr.x1 = (int)(xc - v1*1.6*0.9);
        fr.y1 = (int)(yc - v1*1.1*0.9);
        fr.x2 = (int)(xc + v1*1.6*0.9);
        fr.y2 = (int)(yc + v1*2.1*0.9);

        // Both spans come to 2.88 * v1 before truncation, so this trims the longer side to match
        // the shorter one and makes the frame exactly square, e.g. 144 by 144 in the example
        // above.
        if (fr.x2-fr.x1 > fr.y2-fr.y1)
            fr.x2 = fr.x1 + (fr.y2-fr.y1);
        else
            fr.y2 = fr.y1 + (fr.x2-fr.x1);
        return FSDK.FSDKE_OK;
    } // int GetFaceFrame(FSDK_Features Features, FaceRectangle fr)

    @Override
    protected void onDraw(Canvas canvas)
    {
        try {
            // Once the Ok handler has set mStopping, frames are no longer decoded or tracked;
            // mStopped reports that this point was reached.
            if (mStopping == 1) {
                mStopped = 1; // signal that drawing has stopped
                super.onDraw(canvas);
                return;
            }

            if (mYUVData == null) {
                // Do nothing - we need to get data from the camera first
            } else {
                // While a dialog is open, tracking pauses so the rectangle and ID the user tapped
                // stay unchanged, and this view draws no frames meanwhile.
                if (mTouchedIndex != -1) {
                    // Do nothing - the user is editing a name now
                } else {

                    // set up text alignment parameters
                    int OffsetY;

                        // The name will be drawn below the face frame
                        OffsetY = (int) (22 * MainActivity.sDensity);
                    // Face frames are scaled to the canvas width only.
                    int screen_width = canvas.getWidth(); // in pixels

                    // convert mYUVData to RGB
                    decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight);

                    // Wraps the decoded RGB bytes as a 24-bit image with a row stride of three
                    // bytes per pixel, then mirrors it left to right.
                    FSDK.HImage Image = new FSDK.HImage();
                    FSDK.FSDK_IMAGEMODE mode = new FSDK.FSDK_IMAGEMODE();
                    mode.mode = FSDK.FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;
                    FSDK.LoadImageFromBuffer(Image, mRGBData, mImageWidth, mImageHeight, mImageWidth * 3, mode);
                    FSDK.MirrorImage(Image, false); // false = no vertical flip

                    FSDK.HImage RotatedMirroredImage = new FSDK.HImage();
                    FSDK.CreateEmptyImage(RotatedMirroredImage);
                    // w is the width of the image the tracker sees; a 90-degree rotation swaps the
                    // sides, so it becomes mImageHeight.
                    int w = mImageWidth;
                    if (rotated) {
                        w = mImageHeight;
                        FSDK.RotateImage90(Image, -1, RotatedMirroredImage);
                    } else {
                        FSDK.CopyImage(Image, RotatedMirroredImage);
                    }
                    // The source image is freed once copied or rotated, and the tracked copy right
                    // after FeedFrame, so no image handle outlives the frame.
                    FSDK.FreeImage(Image);

                    // Track Faces
                    long[] IDs = new long[MAX_FACES];
                    long[] face_count = new long[1];
                    // Frames go to tracker camera 0; face_count[0] receives the number of faces
                    // found and IDs their tracker IDs in order.
                    FSDK.FeedFrame(mTracker, 0, RotatedMirroredImage, face_count, IDs);
                    FSDK.FreeImage(RotatedMirroredImage);

                    // thread safe access to mFacePositions[i]

                    faceLock.lock();
                    // Every slot is reset before filling, so frames of faces that left the view
                    // disappear from both drawing and hit-testing.
                    for (int i = 0; i < MAX_FACES; ++i) {
                        mFacePositions[i] = new FaceRectangle();
                        mFacePositions[i].x1 = mFacePositions[i].y1 = mFacePositions[i].x2 = mFacePositions[i].y2 = 0;
                        mIDs[i] = IDs[i];
                    }
                    // One factor serves both axes, keeping frames square on screen; e.g. a
                    // 480-pixel-wide tracked image on a 1080-pixel canvas gives 2.25.
                    float scaleX = screen_width * 1.0f / w;

                    for (int i = 0; i < face_count[0]; ++i) {
                        FSDK.FSDK_Features Eyes = new FSDK.FSDK_Features();
                        // The eye points of each tracked ID give the frame through GetFaceFrame,
                        // in tracked-image pixels until the scaling below.
                        FSDK.GetTrackerEyes(mTracker, 0, mIDs[i], Eyes);

                        GetFaceFrame(Eyes, mFacePositions[i]);

                        mFacePositions[i].x1 *= scaleX;
                        mFacePositions[i].y1 *= scaleX;
                        mFacePositions[i].x2 *= scaleX;
                        mFacePositions[i].y2 *= scaleX;

                    } // computing expected mFacePositions
                    faceLock.unlock();

                    // Drawing
                    boolean hasName;

                    // Each frame is outlined, then labelled OffsetY below its bottom edge with the
                    // tracker's stored name, or with the RUN prompt when the ID has none.
                    for (int i = 0; i < face_count[0]; ++i) {

                        canvas.drawRect(mFacePositions[i].x1, mFacePositions[i].y1, mFacePositions[i].x2, mFacePositions[i].y2, mPaintBlueTransparent);

                        hasName = false;
                        if (IDs[i] != -1) {
                            // Check if it has a name (it should, but still)
                            String[] names = new String[1];
                            // Reads the names attached to the ID into names[0], with 1024 as the
                            // length limit.
                            FSDK.GetAllNames(mTracker, IDs[i], names, 1024);
                            if (names[0] != null) {
                                if (names[0].length() > 0) {
                                    canvas.drawText(names[0], (mFacePositions[i].x1 + mFacePositions[i].x2) / 2, mFacePositions[i].y2 + OffsetY, mPaintBlue);
                                    hasName = true; // has a name
                                }
                            }
                        }
                        if (!hasName) {
                            canvas.drawText("Ingrese su RUN", (mFacePositions[i].x1 + mFacePositions[i].x2) / 2, mFacePositions[i].y2 + OffsetY, mPaintGreen);
                        }
                    } // for(int i...)

                } // if( mTouchedIndex==-1 )
            }
            // Reached only while not stopping; the stopping branch above calls it itself before
            // returning.
            super.onDraw(canvas);

        }catch (Exception ex){
            // Any failure in decoding, tracking or drawing is logged and that frame is dropped
            // without rethrowing.
            tools.log_croll(getContext(), "EX:99995614741, Enrolamiento Error: " + ex.getMessage());
        }

    } // onDraw()

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only a finger press starts a selection; other actions fall through to the final return,
        // so this view still consumes the whole gesture.
        if( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            try {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int index = -1;

                // thread safe copy of mFacePositions[i] and mIDs[i]

                faceLock.lock();
                // Local copies shadow the fields, so the hit-test below runs on a snapshot and the
                // lock is held only while copying.
                FaceRectangle[] mFacePositions = new FaceRectangle[MAX_FACES];
                long[] mIDs = new long[MAX_FACES];
                for (int i = 0; i < MAX_FACES; ++i) {
                    mFacePositions[i] = new FaceRectangle();
                    mFacePositions[i].x1 = this.mFacePositions[i].x1;
                    mFacePositions[i].y1 = this.mFacePositions[i].y1;
                    mFacePositions[i].x2 = this.mFacePositions[i].x2;
                    mFacePositions[i].y2 = this.mFacePositions[i].y2;
                    mIDs[i] = this.mIDs[i];
                }
                faceLock.unlock();

                for (int i = 0; i < MAX_FACES; ++i) {
                    if (mFacePositions[i] != null) {
                        // A touch counts if it lies inside a frame or up to 30 pixels below it,
                        // where the name label is drawn; the lowest matching slot wins.
                        if (mFacePositions[i].x1 <= x && x <= mFacePositions[i].x2 && mFacePositions[i].y1 <= y && y <= mFacePositions[i].y2 + 30) {
                            index = i;
                            break;
                        }
                    }
                }

                // Without a hit, the touch changes nothing.
                if (index != -1) {
                    // Has found a touched face rectangle

                    mTouchedID = mIDs[index];
                    // Setting the index pauses tracking in onDraw until the dialog clears it.
                    mTouchedIndex = index;

                    // Create an alert dialog box
                    final EditText input = new EditText(mContext);
                    // Phone-style keypad, with a 15-character limit for the RUN.
                    input.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    int maxLength = 15; // The maximum length for editing

                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    // The dialog cannot be dismissed by tapping outside it, so it ends only
                    // through its Ok or Cancelar buttons.
                    new AlertDialog.Builder(mContext)
                            .setMessage("Ingrese su RUN (Sin guión y con dígito verificador. Si es K reemplazar por 0) \nEj: 1.234.567-K > 12345670")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // OK, set name for the touched face - mTouchedID
                                    String name = input.getText().toString();
                                    // An empty entry shows an error and clears mTouchedIndex, so
                                    // tracking resumes and the user can tap again.
                                    if (name.isEmpty()) {
                                        new AlertDialog.Builder(getContext())
                                                .setTitle("Marcaje ®")
                                                .setMessage("RUN no válido")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        mTouchedIndex = -1;
                                                    }
                                                })
                                                .setCancelable(false).show();
                                    } else {

                                        try {
                                            // The check digit is dropped: the text before the
                                            // first dash is kept, or the last character is cut
                                            // when there is no dash; e.g. "12345670" becomes
                                            // "1234567" and "1.234.567-K" becomes "1.234.567". An
                                            // input starting with a dash leaves an empty name;
                                            // dashes only are refused.
                                            if (name.contains("-")) {
                                                name = name.split("-")[0];
                                            } else {
                                                name = name.substring(0, name.length() - 1);
                                            }
                                        } catch (Exception ex) {
                                            // If trimming fails, the same error is shown, the edit
                                            // state is cleared and the handler returns.
                                            new AlertDialog.Builder(getContext())
                                                    .setTitle("Marcaje ®")
                                                    .setMessage("RUN no válido")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            mTouchedIndex = -1;
                                                        }
                                                    })
                                                    .setCancelable(false).show();
                                            return;
                                        }

                                        // The marking mode from the app configuration decides
                                        // which .croll file layout is updated further down.
                                        String TIPO_MARCACION = tools.READ_CONFIG(getContext()).get("TIPO_MARCACION").toString();

                                        boolean colaborador_asignado = false;
                                        String run_Asignado = "";
                                        String empresa = "";
                                        String centro_trabajo = "";

                                        try {
                                            // The collaborators file holds records split by '¶'
                                            // with '&'-separated fields; field 0 is matched
                                            // against the trimmed RUN, and fields 1 to 3 give
                                            // run_Asignado, empresa and centro_trabajo. The first
                                            // match wins.
                                            String archivo_colaboradores_nombre = tools.getStringVar(R.string.ARCHIVO_COLABORADORES, getContext());
                                            String colaboradores = tools.readFromFileConfig(getContext(), archivo_colaboradores_nombre);

                                            if (!colaboradores.isEmpty()) {
                                                String[] collection = colaboradores.split("¶");
                                                for (String line : collection) {
                                                    if (line.split("&")[0].equals(name)) {
                                                        colaborador_asignado = true;
                                                        run_Asignado = line.split("&")[1];
                                                        empresa = line.split("&")[2];
                                                        centro_trabajo = line.split("&")[3];
                                                        break;
                                                    }
                                                }
                                            }

                                        } catch (Exception ex) {
                                            // A read or parse failure is logged, and processing
                                            // continues with whatever was found before it.
                                            tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
                                        }

                                        // A RUN missing from the file ends enrolment: after the
                                        // message, the hosting Activity is closed.
                                        if (colaborador_asignado == false) {

                                            new AlertDialog.Builder(getContext())
                                                    .setTitle("Marcaje ®")
                                                    .setMessage("Colaborador no asignado al dispositivo.")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            ((Activity) getContext()).finish();
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();

                                        } else {

                                            // Timestamps for the enrolment record
                                            Calendar actual = Calendar.getInstance();
                                            // timestamp goes into the enrolment record, while
                                            // timestamp2 is passed to
                                            // add_colaborador_archivo_principal unless it is
                                            // cleared below.
                                            final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                            final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMddHHmm:ss");
                                            String timestamp = formatter.format(actual.getTime());
                                            String timestamp2 = formatter2.format(actual.getTime());

                                            // The ID is locked while its name is set; an empty
                                            // name, possible when the entry began with a dash,
                                            // makes the tracker forget the ID instead.
                                            FSDK.LockID(mTracker, mTouchedID);
                                            FSDK.SetName(mTracker, mTouchedID, name); // associate the name with mTouchedID
                                            if (name.length() <= 0) // name was clear
                                                FSDK.PurgeID(mTracker, mTouchedID); // purge forgets this ID.
                                            FSDK.UnlockID(mTracker, mTouchedID);
                                            // Clears the edit state and sets both stop flags, so
                                            // onDraw decodes and tracks no further frames after
                                            // this point.
                                            mTouchedIndex = -1;
                                            mStopped = 1;
                                            mStopping = 1;

                                            long[] mTrackerBufferSize = new long[1];

                                            // Tracker memory is serialized into a buffer of
                                            // exactly the reported size, then kept as Base64 text
                                            // for the .croll and enrolment records.
                                            FSDK.GetTrackerMemoryBufferSize(mTracker, mTrackerBufferSize);

                                            final byte[] mTrackerBufferByte = new byte[(int) mTrackerBufferSize[0]];
                                            FSDK.SaveTrackerMemoryToBuffer(mTracker, mTrackerBufferByte);

                                            String mTrackerBufferBase64 = Base64.encodeToString(mTrackerBufferByte, Base64.DEFAULT);

                                            // Rebuilds the last decoded frame the same way onDraw
                                            // does, mirrored and rotated as it was tracked, to
                                            // save it as a snapshot.
                                            FSDK.HImage Image = new FSDK.HImage();
                                            FSDK.FSDK_IMAGEMODE mode = new FSDK.FSDK_IMAGEMODE();
                                            mode.mode = FSDK.FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;
                                            FSDK.LoadImageFromBuffer(Image, mRGBData, mImageWidth, mImageHeight, mImageWidth * 3, mode);
                                            FSDK.MirrorImage(Image, false); // false = no vertical flip

                                            FSDK.HImage RotatedMirroredImage = new FSDK.HImage();
                                            FSDK.CreateEmptyImage(RotatedMirroredImage);
                                            if (rotated) {
                                                FSDK.RotateImage90(Image, -1, RotatedMirroredImage);
                                            } else {
                                                FSDK.CopyImage(Image, RotatedMirroredImage);
                                            }
                                            FSDK.FreeImage(Image);

                                            // save the processed image
                                            File ROOT_DIR = tools.getStorageDir(getContext(), tools.getStringVar(R.string.DIR_IMG_MARCACIONES, getContext()));
                                            // The snapshot file has a fixed name, so each
                                            // enrolment overwrites the previous one.
                                            File File_img = new File(ROOT_DIR.getAbsolutePath() + "/img_enrol.jpg");
                                            FSDK.SaveImageToFile(RotatedMirroredImage, File_img.getAbsolutePath());
                                            FSDK.FreeImage(RotatedMirroredImage);

                                            int reqWidth = 100;
                                            int reqHeight = 100;

                                            // The saved JPEG is reloaded downsampled toward 100 by
                                            // 100 pixels, recompressed at quality 100 and turned
                                            // into text; if decoding yields null, the image field
                                            // stays empty.
                                            Bitmap ResrcBitmap = new tools().decodeSampledBitmapFromResource(File_img.getAbsolutePath(), reqWidth, reqHeight);
                                            String encodedImageTemp = "";

                                            if (ResrcBitmap != null) {
                                                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                                                ResrcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bas);
                                                byte[] byteArray = bas.toByteArray();

                                                try {
                                                    bas.close();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                                encodedImageTemp = new tools().convertByteArrayToString(byteArray);
                                            }

                                            // previous tracker buffer of this collaborator
                                            String mTrackerBufferBase64_temp = "";

                                            // In FACENAME mode, the file named after the assigned
                                            // RUN holds many five-field records; the record whose
                                            // field 1 equals the name gets the new buffer, and its
                                            // old buffer is kept as the previous one. Every record
                                            // is written back with a '¶' terminator.
                                            if (TIPO_MARCACION.equals("FACENAME")) {
                                                StringBuilder contenido_nuevo = new StringBuilder();

                                                try{
                                                    String[] collection = tools.readFromFileConfig(getContext(), run_Asignado + ".croll").split("¶");

                                                    for (String line : collection) {

                                                        String id_co_temp = line.split("&")[0];
                                                        String rut_ = line.split("&")[1];
                                                        String rut_empresa_ = line.split("&")[2];
                                                        String buffer_ = line.split("&")[3];
                                                        String zonas_ = line.split("&")[4];

                                                        if (rut_.equals(name)) {
                                                            mTrackerBufferBase64_temp = buffer_;
                                                            buffer_ = mTrackerBufferBase64;
                                                        }

                                                        contenido_nuevo.append(id_co_temp+"&"+rut_+"&"+rut_empresa_+"&"+buffer_+"&"+zonas_+"¶");
                                                    }

                                                    tools.writeToFileConfig(contenido_nuevo.toString(), getContext(), run_Asignado + ".croll");
                                                }catch (Exception ex){
                                                    tools.log_croll(getContext(), "EX:3334450981, Enrolamiento Error: " + ex.getMessage());
                                                }

                                                // This mode skips add_colaborador_archivo_principal
                                                // below, so timestamp2 is not needed.
                                                timestamp2 = "";
                                            } else {
                                                // Other modes keep a single five-field record in a
                                                // file named after the RUN; its field 3 is swapped
                                                // for the new buffer, and the old value is kept as
                                                // the previous one.
                                                try {
                                                    String[] fila_colaborador = tools.readFromFileConfig(getContext(), name+".croll").split("&");
                                                    String rut_empresa_ = fila_colaborador[0];
                                                    String rut_cw_ = fila_colaborador[1];
                                                    String lista_zonas_temp = fila_colaborador[2];
                                                    mTrackerBufferBase64_temp = fila_colaborador[3];
                                                    String ultimo_campo = fila_colaborador[4];

                                                    try {
                                                        tools.writeToFileConfig(rut_empresa_+"&"+rut_cw_+"&"+lista_zonas_temp+"&"+mTrackerBufferBase64+"&"+ultimo_campo, getContext(), name+".croll");
                                                    } catch (Exception ex) {
                                                        tools.log_croll(getContext(), "EX:3334450981, Enrolamiento Error: " + ex.getMessage());
                                                    }
                                                } catch (Exception ex) {
                                                    // the stored row could not be read
                                                    mTrackerBufferBase64_temp = "";
                                                    // Without a readable record, there is no previous
                                                    // buffer and no timestamp2 to pass on.
                                                    timestamp2 = "";
                                                    tools.log_croll(getContext(), "EX:3334450981, Enrolamiento Error: " + ex.getMessage());
                                                }
                                            }


                                            // The SDK is finalized after its last use in this
                                            // handler; no FSDK call follows.
                                            FSDK.Finalize();

                                            // The enrolment record has six '&' fields: RUN,
                                            // timestamp, new tracker buffer, centro_trabajo,
                                            // snapshot text and the previous buffer, which is
                                            // empty when none was found.
                                            String string_get_list = name + "&" +
                                                    timestamp + "&" +
                                                            mTrackerBufferBase64 + "&" +
                                                            centro_trabajo + "&" +
                                                            encodedImageTemp + "&" + mTrackerBufferBase64_temp;


                                            String archivo_enrolados_nombre = tools.getStringVar(R.string.ARCHIVO_ENROLADOS, getContext());
                                            // The record is appended with a '¶' terminator,
                                            // matching the separator used when these files are
                                            // split.
                                            tools.AppendToFileConfig(string_get_list + "¶", getContext(), archivo_enrolados_nombre);
                                            tools.SET_ULTIMA_ACTIVIDAD(getContext(), false);

                                            if (!TIPO_MARCACION.equals("FACENAME")) {
                                                try {
                                                    // Outside FACENAME, the collaborator is also added
                                                    // to the main file with timestamp2, which is empty
                                                    // when the .croll record could not be read.
                                                    tools.add_colaborador_archivo_principal(getContext(), false, name, run_Asignado, empresa, centro_trabajo, timestamp2);
                                                }catch (Exception ex){
                                                    tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
                                                }
                                            }

                                            // Enrolment ends by opening MainActivity.
                                            Intent intent = new Intent(getContext(), MainActivity.class);
                                            getContext().startActivity(intent);
                                        }

                                    } // else

                                } // onClick(...
                            }) // .setPositiveButton( new OnClickListener()
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                // Cancelar only clears the edit state, so tracking resumes and the
                                // tracker is left unchanged.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mTouchedIndex = -1;
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return true;
                } // if( index != -1 )
            } catch (Exception ex){
                // Errors while hit-testing or building the dialog are logged, and the touch is
                // otherwise ignored.
                tools.log_croll(getContext(), "EX:333182100, Enrolamiento Error: " + ex.getMessage());
            }
        }
        // The event is reported as handled in every case, including when no frame was hit or an
        // error was logged.
        return true;
    } // onTouchEvent



    /**
     * Converts a YUV 4:2:0 frame into packed RGB, three bytes per pixel in R, G, B order; the
     * input is a full-size luma plane followed by interleaved V,U pairs. Each pair is shared by
     * two neighbouring pixels in a row and by two rows, and rgba must hold width * height * 3
     * bytes.
     */
    static public void decodeYUV420SP(byte[] rgba, byte[] yuv420sp, int width, int height) {

        final int frameSize = width * height;
        int r, g, b, y1192, y, i, uvp, u, v;

        for (int j = 0, yp = 0; j < height; j++) {
            // Rows 2k and 2k+1 both start at the same chroma row, frameSize + k * width; e.g. for
            // width 4 and height 2, both rows read chroma from byte 8.
            uvp = frameSize + (j >> 1) * width;
            u = v = 0;
            for (i = 0; i < width; i++, yp++) {
                // Luma below 16 is clamped to 0 before scaling.
                y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0)
                    y = 0;
                // A new V,U pair is read on even columns and reused on the following odd column.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // Fixed-point arithmetic keeps each channel in an 18-bit range, clamped to
                // 0..262143 before the shift. For luma byte 235 with both chroma bytes 128: y =
                // 219, u = v = 0, r = g = b = 261048, and 261048 >> 10 gives 254.
                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                if (r < 0)
                    r = 0;
                else if (r > 262143)
                    r = 262143;
                if (g < 0)
                    g = 0;
                else if (g > 262143)
                    g = 262143;
                if (b < 0)
                    b = 0;
                else if (b > 262143)
                    b = 262143;

                // keep the top 8 bits of each 18-bit channel, 3 bytes per pixel
                rgba[yp*3] = (byte) ((r >> 10) & 0xff);
                rgba[yp*3+1] = (byte) ((g >> 10) & 0xff);
                rgba[yp*3+2] = (byte) ((b >> 10) & 0xff);


            }
        }
    } // decodeYUV420SP
}

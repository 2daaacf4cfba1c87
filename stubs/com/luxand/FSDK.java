// Stand-in for the Luxand FaceSDK Java binding (com.luxand.FSDK): a plain face engine that lets the
// app run; not the real library. ActivateLibrary (the licence check) accepts no key. While the private
// flag activada is false (no code sets it; tests of what lies behind the licence set it by reflection)
// every call but ActivateLibrary, Initialize and Finalize answers FSDKE_NOT_ACTIVATED and does nothing.
// Behind it: images are held in memory, a tracker keeps id -> name pairs, FeedFrame
// reports one face on any non-blank frame (none on a frame whose pixels are all alike), the eyes lie
// at fixed fractions of the frame, and tracker memory is saved and loaded as bytes.
package com.luxand;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class FSDK {

    public static final int FSDKE_OK = 0;
    public static final int FSDKE_NOT_ACTIVATED = -2;
    private static final int FSDKE_INVALID_ARGUMENT = -4;
    private static final int FSDKE_IO_ERROR = -5;

    /** First line of a saved tracker memory; each further line is "id=name" (UTF-8). */
    private static final String CABECERA_MEMORIA = "FSDK-TRACKER-MEMORY";

    /** Whether the library is activated: false, as no key is accepted. */
    private static boolean activada;

    public static class HImage {
        private boolean valida;
        private int ancho, alto;
        private byte[] rgb; // 3 bytes per pixel, rows packed
    }

    public static class HTracker {
        private boolean creado;
        private final TreeMap<Long, String> nombres = new TreeMap<Long, String>();
        private long siguienteId = 1;
        private long caraActual = -1; // id of the face in view, -1 when none
        private int anchoFrame, altoFrame;
    }

    public static class FSDK_IMAGEMODE {
        public static final int FSDK_IMAGE_COLOR_24BIT = 1;
        public int mode;
    }

    public static class TPoint {
        public int x, y;
    }

    public static class FSDK_Features {
        public TPoint[] features = new TPoint[2];
    }

    public static class FSDK_FaceTemplate {
    }

    // ---------------- library ----------------

    /** The licence check: no key is accepted. */
    public static int ActivateLibrary(String licenseKey) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int Initialize() {
        return FSDKE_OK;
    }

    public static int Finalize() {
        return FSDKE_OK;
    }

    // ---------------- images ----------------

    public static int CreateEmptyImage(HImage image) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (image == null) return FSDKE_INVALID_ARGUMENT;
        ponerImagen(image, 0, 0, new byte[0]);
        return FSDKE_OK;
    }

    public static int FreeImage(HImage image) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (image == null) return FSDKE_INVALID_ARGUMENT;
        image.valida = false;
        image.rgb = null;
        return FSDKE_OK;
    }

    public static int LoadImageFromBuffer(HImage image, byte[] buffer, int width, int height, int scanLine, FSDK_IMAGEMODE imageMode) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (image == null || buffer == null || imageMode == null || imageMode.mode != FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT
                || width <= 0 || height <= 0 || scanLine < width * 3 || buffer.length < scanLine * (height - 1) + width * 3) {
            return FSDKE_INVALID_ARGUMENT;
        }
        byte[] rgb = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            System.arraycopy(buffer, y * scanLine, rgb, y * width * 3, width * 3);
        }
        ponerImagen(image, width, height, rgb);
        return FSDKE_OK;
    }

    public static int CopyImage(HImage sourceImage, HImage destImage) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (sourceImage == null || !sourceImage.valida || destImage == null) return FSDKE_INVALID_ARGUMENT;
        ponerImagen(destImage, sourceImage.ancho, sourceImage.alto, sourceImage.rgb.clone());
        return FSDKE_OK;
    }

    /** Mirrors left-right, or top-bottom when useVerticalMirroringInsteadOfHorizontal is true. */
    public static int MirrorImage(HImage image, boolean useVerticalMirroringInsteadOfHorizontal) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (image == null || !image.valida) return FSDKE_INVALID_ARGUMENT;
        int w = image.ancho, h = image.alto;
        byte[] salida = new byte[image.rgb.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int xs = useVerticalMirroringInsteadOfHorizontal ? x : w - 1 - x;
                int ys = useVerticalMirroringInsteadOfHorizontal ? h - 1 - y : y;
                System.arraycopy(image.rgb, (ys * w + xs) * 3, salida, (y * w + x) * 3, 3);
            }
        }
        image.rgb = salida;
        return FSDKE_OK;
    }

    /** Turns the image by multiplier * 90 degrees (1 clockwise, -1 counter-clockwise) into destImage. */
    public static int RotateImage90(HImage sourceImage, int multiplier, HImage destImage) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (sourceImage == null || !sourceImage.valida || destImage == null) return FSDKE_INVALID_ARGUMENT;
        int vueltas = ((multiplier % 4) + 4) % 4;
        int w = sourceImage.ancho, h = sourceImage.alto;
        byte[] rgb = sourceImage.rgb.clone();
        for (int v = 0; v < vueltas; v++) {
            // one turn clockwise: the new image is h wide and w high
            byte[] girada = new byte[rgb.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    System.arraycopy(rgb, (y * w + x) * 3, girada, (x * h + (h - 1 - y)) * 3, 3);
                }
            }
            rgb = girada;
            int t = w; w = h; h = t;
        }
        ponerImagen(destImage, w, h, rgb);
        return FSDKE_OK;
    }

    /** Writes the image as PNG when the name ends in .png, else as JPEG. */
    public static int SaveImageToFile(HImage image, String fileName) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (image == null || !image.valida || image.ancho == 0 || image.alto == 0 || fileName == null) return FSDKE_INVALID_ARGUMENT;
        int[] colores = new int[image.ancho * image.alto];
        for (int i = 0; i < colores.length; i++) {
            colores[i] = 0xff000000 | ((image.rgb[i * 3] & 0xff) << 16) | ((image.rgb[i * 3 + 1] & 0xff) << 8) | (image.rgb[i * 3 + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(colores, image.ancho, image.alto, Bitmap.Config.ARGB_8888);
        Bitmap.CompressFormat formato = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream salida = new FileOutputStream(fileName)) {
            return bitmap.compress(formato, 90, salida) ? FSDKE_OK : FSDKE_IO_ERROR;
        } catch (IOException e) {
            return FSDKE_IO_ERROR;
        } finally {
            bitmap.recycle();
        }
    }

    private static void ponerImagen(HImage image, int ancho, int alto, byte[] rgb) {
        image.valida = true;
        image.ancho = ancho;
        image.alto = alto;
        image.rgb = rgb;
    }

    // ---------------- tracker ----------------

    public static int CreateTracker(HTracker tracker) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null) return FSDKE_INVALID_ARGUMENT;
        vaciar(tracker);
        tracker.creado = true;
        return FSDKE_OK;
    }

    public static int ClearTracker(HTracker tracker) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado) return FSDKE_INVALID_ARGUMENT;
        vaciar(tracker);
        return FSDKE_OK;
    }

    /** Accepts any parameter string; errorPosition[0] is set to 0. */
    public static int SetTrackerMultipleParameters(HTracker tracker, String parameters, int[] errorPosition) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (errorPosition != null && errorPosition.length > 0) errorPosition[0] = 0;
        if (tracker == null || !tracker.creado) return FSDKE_INVALID_ARGUMENT;
        return FSDKE_OK;
    }

    /**
     * A frame whose pixels are not all alike holds one face: the face already in view keeps its
     * id; a face coming into view is the tracker's first named id, or else a new id.
     */
    public static int FeedFrame(HTracker tracker, long cameraIdx, HImage image, long[] faceCount, long[] IDs) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado || image == null || !image.valida || faceCount == null || faceCount.length == 0 || IDs == null) {
            return FSDKE_INVALID_ARGUMENT;
        }
        tracker.anchoFrame = image.ancho;
        tracker.altoFrame = image.alto;
        if (enBlanco(image)) {
            tracker.caraActual = -1;
            faceCount[0] = 0;
            return FSDKE_OK;
        }
        if (tracker.caraActual == -1) {
            tracker.caraActual = tracker.nombres.isEmpty() ? tracker.siguienteId++ : tracker.nombres.firstKey();
        }
        faceCount[0] = 1;
        if (IDs.length > 0) IDs[0] = tracker.caraActual;
        return FSDKE_OK;
    }

    /** The eyes of any face: (0.4, 0.45) and (0.6, 0.45) of the last frame's width and height. */
    public static int GetTrackerEyes(HTracker tracker, long cameraIdx, long ID, FSDK_Features facialFeatures) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado || facialFeatures == null || facialFeatures.features == null || facialFeatures.features.length < 2) {
            return FSDKE_INVALID_ARGUMENT;
        }
        facialFeatures.features[0] = punto(tracker.anchoFrame * 0.4, tracker.altoFrame * 0.45);
        facialFeatures.features[1] = punto(tracker.anchoFrame * 0.6, tracker.altoFrame * 0.45);
        return FSDKE_OK;
    }

    /** names[0] receives the id's name, "" when it has none. */
    public static int GetAllNames(HTracker tracker, long ID, String[] names, long maxSizeInBytes) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado || names == null || names.length == 0) return FSDKE_INVALID_ARGUMENT;
        String nombre = tracker.nombres.get(ID);
        names[0] = nombre == null ? "" : nombre;
        return FSDKE_OK;
    }

    public static int LockID(HTracker tracker, long ID) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        return (tracker == null || !tracker.creado) ? FSDKE_INVALID_ARGUMENT : FSDKE_OK;
    }

    public static int UnlockID(HTracker tracker, long ID) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        return (tracker == null || !tracker.creado) ? FSDKE_INVALID_ARGUMENT : FSDKE_OK;
    }

    /** An empty name removes the id's name. */
    public static int SetName(HTracker tracker, long ID, String name) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado || name == null) return FSDKE_INVALID_ARGUMENT;
        if (name.isEmpty()) {
            tracker.nombres.remove(ID);
        } else {
            tracker.nombres.put(ID, name);
        }
        return FSDKE_OK;
    }

    /** Forgets the id; a face still in view gets an id again on the next frame. */
    public static int PurgeID(HTracker tracker, long ID) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado) return FSDKE_INVALID_ARGUMENT;
        tracker.nombres.remove(ID);
        if (tracker.caraActual == ID) tracker.caraActual = -1;
        return FSDKE_OK;
    }

    // ---------------- tracker memory ----------------

    public static int GetTrackerMemoryBufferSize(HTracker tracker, long[] bufSize) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado || bufSize == null || bufSize.length == 0) return FSDKE_INVALID_ARGUMENT;
        bufSize[0] = memoria(tracker).length;
        return FSDKE_OK;
    }

    public static int SaveTrackerMemoryToBuffer(HTracker tracker, byte[] buffer) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || !tracker.creado || buffer == null) return FSDKE_INVALID_ARGUMENT;
        byte[] memoria = memoria(tracker);
        if (buffer.length < memoria.length) return FSDKE_INVALID_ARGUMENT;
        System.arraycopy(memoria, 0, buffer, 0, memoria.length);
        return FSDKE_OK;
    }

    /** The tracker takes the saved id -> name pairs; a buffer that holds no saved memory is refused. */
    public static int LoadTrackerMemoryFromBuffer(HTracker tracker, byte[] buffer) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || buffer == null) return FSDKE_INVALID_ARGUMENT;
        String[] lineas = new String(buffer, StandardCharsets.UTF_8).split("\n");
        if (!lineas[0].equals(CABECERA_MEMORIA)) return FSDKE_INVALID_ARGUMENT;
        TreeMap<Long, String> nombres = new TreeMap<Long, String>();
        for (int i = 1; i < lineas.length; i++) {
            if (lineas[i].isEmpty()) continue;
            int igual = lineas[i].indexOf('=');
            if (igual <= 0) return FSDKE_INVALID_ARGUMENT;
            try {
                nombres.put(Long.parseLong(lineas[i].substring(0, igual)), lineas[i].substring(igual + 1));
            } catch (NumberFormatException e) {
                return FSDKE_INVALID_ARGUMENT;
            }
        }
        vaciar(tracker);
        tracker.creado = true;
        tracker.nombres.putAll(nombres);
        tracker.siguienteId = nombres.isEmpty() ? 1 : nombres.lastKey() + 1;
        return FSDKE_OK;
    }

    public static int LoadTrackerMemoryFromFile(HTracker tracker, String fileName) {
        if (!activada) return FSDKE_NOT_ACTIVATED;
        if (tracker == null || fileName == null) return FSDKE_INVALID_ARGUMENT;
        byte[] contenido;
        try {
            contenido = Files.readAllBytes(new File(fileName).toPath());
        } catch (IOException e) {
            return FSDKE_IO_ERROR;
        }
        return LoadTrackerMemoryFromBuffer(tracker, contenido);
    }

    private static byte[] memoria(HTracker tracker) {
        StringBuilder texto = new StringBuilder(CABECERA_MEMORIA).append('\n');
        for (Map.Entry<Long, String> par : tracker.nombres.entrySet()) {
            texto.append(par.getKey()).append('=').append(par.getValue()).append('\n');
        }
        return texto.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void vaciar(HTracker tracker) {
        tracker.nombres.clear();
        tracker.siguienteId = 1;
        tracker.caraActual = -1;
    }

    private static boolean enBlanco(HImage image) {
        byte[] rgb = image.rgb;
        for (int i = 3; i < rgb.length; i++) {
            if (rgb[i] != rgb[i % 3]) return false;
        }
        return true;
    }

    private static TPoint punto(double x, double y) {
        TPoint p = new TPoint();
        p.x = (int) x;
        p.y = (int) y;
        return p;
    }
}

// Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI, because tess-two's Java
// classes need its Android native libraries. It hands the work to the system libtesseract through
// Tess4J's JNA binding (Debian: tesseract-ocr and its language packages).
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pixa;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class TessBaseAPI {
    private final ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();
    private boolean ready;

    /**
     * datapath is the folder that holds "tessdata"; language names a traineddata file in it.
     */
    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory()) {
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        }
        for (String lang : language.split("\\+")) {
            if (!new File(tessdata, lang + ".traineddata").exists()) {
                throw new IllegalArgumentException("Data file not found at " + tessdata + "/" + lang + ".traineddata");
            }
        }
        ready = TessAPI1.TessBaseAPIInit3(handle, tessdata.getPath() + File.separator, language) == 0;
        return ready;
    }

    public void clear() {
        TessAPI1.TessBaseAPIClear(handle);
    }

    public void setImage(Bitmap bmp) {
        if (!ready) {
            throw new IllegalStateException("init was not called or failed");
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer rgb = ByteBuffer.allocateDirect(w * h * 3);
        for (int p : pixels) {
            rgb.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        }
        rgb.flip();
        TessAPI1.TessBaseAPISetImage(handle, rgb, w, h, 3, w * 3);
    }

    public String getUTF8Text() {
        Pointer text = TessAPI1.TessBaseAPIGetUTF8Text(handle);
        if (text == null) {
            return null;
        }
        String s = text.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(text);
        return s.trim();
    }

    public Pixa getRegions() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
    }

    public Pixa getTextlines() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
    }

    public Pixa getStrips() {
        // Gives text-line boxes; tess-two's getStrips returns the engine's strips, which differ.
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
    }

    public Pixa getWords() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_WORD);
    }

    public Pixa getConnectedComponents() {
        // Gives per-symbol boxes, where tess-two returns the connected components of the image.
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
    }

    /** Boxes of the last recognition at one page level, in reading order. */
    private Pixa boxes(int level) {
        Pixa pixa = new Pixa();
        ITessAPI.TessResultIterator ri = TessAPI1.TessBaseAPIGetIterator(handle);
        // Without a prior getUTF8Text there is no result iterator and the Pixa is empty, where
        // tess-two's box methods run layout analysis themselves.
        if (ri == null) {
            return pixa;
        }
        ITessAPI.TessPageIterator it = TessAPI1.TessResultIteratorGetPageIterator(ri);
        TessAPI1.TessPageIteratorBegin(it);
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        do {
            if (TessAPI1.TessPageIteratorBoundingBox(it, level, l, t, r, b) == ITessAPI.TRUE) {
                pixa.add(new Rect(l.get(0), t.get(0), r.get(0), b.get(0)));
            }
        } while (TessAPI1.TessPageIteratorNext(it, level) == ITessAPI.TRUE);
        TessAPI1.TessResultIteratorDelete(ri);
        return pixa;
    }
}

// Stand-in for tess-two's com.googlecode.leptonica.android.Pixa, because tess-two's Java classes
// need its Android native libraries: here a Pixa is only the list of boxes the engine found.
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Pixa {
    private final List<Rect> boxes = new ArrayList<>();

    public void add(Rect box) {
        boxes.add(box);
    }

    public int size() {
        return boxes.size();
    }

    public Rect getBoxRect(int index) {
        return new Rect(boxes.get(index));
    }
}

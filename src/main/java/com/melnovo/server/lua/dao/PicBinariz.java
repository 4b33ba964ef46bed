/*
 * Holds a binarised region cropped to its matches.
 */
package com.melnovo.server.lua.dao;

/**
 * A binarised region (1 = pixel of a key colour) cropped to its matches, with the match count and
 * the crop offset mL/mT.
 */
public class PicBinariz {
    private int[][] source;
    private int count;
    /**
     * Both offsets read 0 until they are set.
     */
    private int mL;
    private int mT;

    public PicBinariz(int[][] source, int count) {
        this.source = source;
        this.count = count;
    }

    public int[][] getSource() {
        return source;
    }

    public int getCount() {
        return count;
    }

    public int getmL() {
        return mL;
    }

    public void setmL(int mL) {
        this.mL = mL;
    }

    public int getmT() {
        return mT;
    }

    public void setmT(int mT) {
        this.mT = mT;
    }
}

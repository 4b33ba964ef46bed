/*
 * Parses one glyph line into its text, pixel count, width and encoded rows. From these it derives
 * a colour-to-tolerance map and a 0/1 pixel matrix whose height is the number of rows.
 */
package com.melnovo.server.lua.dao;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import app.support.RadixConverter;

/**
 * One glyph of a font file, a line "text|colorSpec|count|width|rows" as /api/font writes it:
 * colorSpec is "#RRGGBB-pct[,...]", rows are base-78 numbers of the binary rows joined by '&'.
 */
public class Fontx {
    private String text;
    private String colorSpec;
    private int count;
    private int width;
    private String[] rows;

    public Fontx(String line) {
        // A line with fewer than five '|' parts throws ArrayIndexOutOfBoundsException, and a count
        // or width that is not a number throws NumberFormatException.
        String[] parts = line.trim().split("\\|");
        text = parts[0];
        colorSpec = parts[1];
        count = Integer.parseInt(parts[2]);
        width = Integer.parseInt(parts[3]);
        rows = parts[4].split("&");
    }

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return rows.length;
    }

    /**
     * Key colour to tolerance, read like FontOcr.recognizeColorPattern reads its colour spec.
     */
    public Map<Integer, Integer> getColorMap() {
        Map<Integer, Integer> map = new HashMap<>();
        for (String tc : colorSpec.split(",")) {
            String[] c = tc.split("-");
            // The tolerance comes from the percentage: "#FF0000-90" gives (100 - 90) * 0.01 * 255
            // = 25.5, truncated to 25, and 100 gives 0; a repeated colour keeps its last
            // tolerance.
            map.put(Color.parseColor(c[0]), (int) ((100 - Integer.parseInt(c[1])) * 0.01 * 255));
        }
        return map;
    }

    public int[][] toMatrix() {
        // The binary text loses leading zeros, so it is right-aligned in the row: with width 5,
        // "101" becomes 0,0,1,0,1, and text longer than width drops its leftmost bits.
        int[][] matrix = new int[rows.length][width];
        for (int i = 0; i < rows.length; i++) {
            String bits = RadixConverter.convertBase(rows[i], RadixConverter.getMaxRadix(), 2);
            int pad = width - bits.length();
            for (int j = 0; j < bits.length(); j++) {
                if (pad + j >= 0) {
                    matrix[i][pad + j] = bits.charAt(j) - '0';
                }
            }
        }
        return matrix;
    }
}

/*
 * Runs the colour and capture Lua functions against a PNG shown as the screen through the
 * projection shadows of the base class. Each run shows the image, hands over capture consent,
 * hosts the app and runs the script, returning its log lines.
 */
package com.melnovo.server.lua.fun.pic;

import static com.melnovo.aplug.AppTestSupport.host;
import static com.melnovo.aplug.AppTestSupport.runScript;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.melnovo.server.screencapture.ScreenStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PicScriptTest extends ScreenStandIn {
    /**
     * The script logs one space-separated line: hex and red value at (15, 10), compareColor at
     * similarity 90 and 95 and between two colours, the first red point by default and at 100, the
     * green match count and first point, then two lookups expected to give nil.
     */
    private static final String COLOURS = "local function pt(p) return p and (p.x .. ',' .. p.y) or 'nil' end\n"
            + "local c = getColor(15, 10)\n"
            + "local g = findColors({0, 0, 60, 40, '#00C800'})\n"
            + "F:log(table.concat({c.hex, c.r, tostring(compareColor(15, 10, '#F01010', 90)),"
            + " tostring(compareColor(15, 10, '#F01010', 95)), tostring(compareColor('#F01010', '#FF0000', 90)),"
            + " pt(findColor({0, 0, 60, 40, '#FF0000'})), pt(findColor({0, 0, 60, 40, '#FF0000', 100})),"
            + " g and #g or 0, g and pt(g[1]) or 'nil', pt(findColor({100, 100, 200, 200, '#FF0000'})),"
            + " tostring(getColor(70, 10))}, ' '))\n";

    private String run(String screen, String lua) throws Exception {
        show(screen);
        grant();
        host();
        // The trailing newline lets a contains check match the whole last line.
        return String.join("\n", runScript(lua, 60000)) + "\n";
    }

    @Test
    public void scriptReadsAndFindsColoursOfTwoScreens() throws Exception {
        // On screen1 the pixel is pure red, #F01010 matches at 90 but not at 95, and 100 green
        // points start at 30,20.
        assertTrue(run("screen1.png", COLOURS).contains("#ff0000 255 true false true 10,5 10,5 100 30,20 nil nil\n"));
        assertTrue(run("screen2.png", COLOURS).contains("#000000 0 false false true 40,25 nil 6 5,30 nil nil\n"));
    }

    @Test
    public void scriptCapturesScreenAndRegionToFilesAndGallery() throws Exception {
        File dir = Files.createTempDirectory("cap").toFile();
        String log = run("screen1.png", "F:log(tostring(capture('" + dir + "/all.png')) .. tostring(capture('" + dir
                + "/part.jpg', 10, 5, 30, 15, 90)) .. tostring(capture('" + dir + "/off.png', 100, 100, 120, 120))) capture2Gallery()\n");
        assertTrue(log, log.contains("truetruefalse\n"));
        Bitmap all = decode(new File(dir, "all.png"));
        assertTrue(all.sameAs(show("screen1.png")));
        Bitmap part = decode(new File(dir, "part.jpg"));
        // The region arguments are corners, so x from 10 to 30 gives width 20.
        assertEquals(20, part.getWidth());
        // JPEG is lossy, so colours are checked by threshold: a high red channel at (5, 5) and all
        // channels high at (15, 5).
        assertTrue(Integer.toHexString(part.getPixel(5, 5)), (part.getPixel(5, 5) & 0xFFFFFF) > 0xF00000 && (part.getPixel(15, 5) & 0xFFFFFF) > 0xF0F0F0);
        // A region off the screen makes capture return false and writes no file.
        assertFalse(new File(dir, "off.png").exists());
        ContentValues gallery = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", gallery.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }
}

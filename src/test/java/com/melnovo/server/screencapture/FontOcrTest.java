/*
 * Builds two glyph definitions through the app's local /api/font endpoint from a glyph image, then
 * checks that FontOcr reads them off a shown screen image and returns them as JSON.
 */
package com.melnovo.server.screencapture;

import static org.junit.Assert.*;

import com.melnovo.aplug.AppTestSupport;
import com.melnovo.server.ScriptFiles;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FontOcrTest extends ScreenStandIn {
    private static String font(String value) throws Exception {
        // The port is read from the aplug.port system property.
        URL url = new URL("http://127.0.0.1:" + System.getProperty("aplug.port") + "/api/font?value="
                + URLEncoder.encode(value, "UTF-8"));
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void glyphsTakenByApiFontReadTheScreen() throws Exception {
        ScriptFiles.scriptsDir.mkdirs();
        // The endpoint takes its source image from the scripts folder under the name font.
        Files.copy(new File("src/test/resources/capture/glyphs.png").toPath(), new File(ScriptFiles.scriptsDir, "font").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String one = font("1|0,0,14,20|#3366FF-90");
        // Only the first 18 characters are fixed; the rest of the definition is not compared.
        assertEquals("1|#3366FF-90|40|6|", one.substring(0, 18));
        String two = font("2|14,0,28,20|#3366FF-90");
        File fonts = File.createTempFile("font", ".txt");
        Files.write(fonts.toPath(), (one + "\n" + two + "\n").getBytes(StandardCharsets.UTF_8));
        show("screen3.png");
        AppTestSupport.enableAccessibility();
        grant();
        // fonts lists matches in found order while text joins them by x: 4 gives 2, 20 gives 1, 46
        // gives 2, hence 212.
        assertEquals("{\"fonts\":[{\"x\":20,\"y\":8,\"width\":6,\"height\":14,\"sim\":1.0,\"text\":\"1\"},"
                + "{\"x\":4,\"y\":8,\"width\":10,\"height\":14,\"sim\":1.0,\"text\":\"2\"},"
                + "{\"x\":46,\"y\":8,\"width\":10,\"height\":14,\"sim\":1.0,\"text\":\"2\"}],\"text\":\"212\"}",
                FontOcr.recognizeText(fonts, 0, 0, 60, 30, 90));
        assertEquals("{\"fonts\":[],\"text\":\"\"}", FontOcr.recognizeText(fonts, 30, 0, 14, 30, 90));
    }
}

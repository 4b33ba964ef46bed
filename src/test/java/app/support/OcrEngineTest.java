package app.support;

import static org.junit.Assert.*;

import com.melnovo.aplug.AppTestSupport;
import com.melnovo.server.lua.dao.OcrDao;
import com.melnovo.server.screencapture.ScreenCapture2;
import com.melnovo.server.screencapture.ScreenStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OcrEngineTest extends ScreenStandIn {
    @Test
    public void readsTheTextOfAScreenRegionWithEngData() throws Exception {
        show("text.png");
        AppTestSupport.enableAccessibility();
        grant();
        OcrEngine.tessDataDir.mkdirs();
        File eng = new File(OcrEngine.tessDataDir, "eng.traineddata");
        eng.delete();
        Files.createSymbolicLink(eng.toPath(), new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath());
        OcrDao dao = OcrEngine.getInstance().recognizeWithLanguage(ScreenCapture2.captureRegion(0, 0, 200, 50, 100), false);
        assertEquals("OPEN 42", dao.getText());
        assertEquals(6, dao.getWords().size());
        assertEquals("4", dao.getWords().get(4).getText());
        assertTrue(dao.getWords().get(0).getRect().left < dao.getWords().get(4).getRect().left);
        assertNull(OcrEngine.getInstance().recognizeWithLanguage(ScreenCapture2.captureRegion(150, 0, 200, 50, 100), false).getText());
    }
}

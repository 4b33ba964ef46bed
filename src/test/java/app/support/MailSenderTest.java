package app.support;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melnovo.aplug.AppTestBase;
import com.melnovo.server.lua.FreeSpace;
import com.melnovo.server.lua.LogManager;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// GreenMail's SSL server needs the JDK's TLS provider, not Conscrypt.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailSenderTest extends AppTestBase {
    GreenMail smtps;

    @Before
    public void start() {
        smtps = new GreenMail(new ServerSetup(19186, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        smtps.start();
        smtps.setUser("bot@local.test", "bot@local.test", "pw");
        // MailSender's session reads the system properties: trust the test server's certificate there.
        System.getProperties().put("mail.smtp.socketFactory", new DummySSLSocketFactory());
    }

    @After
    public void stop() {
        smtps.stop();
        System.getProperties().remove("mail.smtp.socketFactory");
    }

    static String text(BodyPart part) throws Exception {
        return new String(part.getInputStream().readAllBytes(), "UTF-8");
    }

    // Sends an HTML mail with an attachment to To and Cc over SMTP SSL; a wrong password fails and is logged.
    @Test
    public void sendsWithAttachment() throws Exception {
        File file = new File(Files.createTempDirectory("mail").toFile(), "report.txt");
        Files.write(file.toPath(), "line 1".getBytes());
        assertTrue(new MailSender("127.0.0.1", "bot@local.test", "pw").send("bot@local.test",
                Arrays.asList("a@local.test", "b@local.test"), Collections.singletonList("c@local.test"), "日报",
                "<b>完成</b>", Collections.singletonList(file.getPath()), 19186));
        assertTrue(smtps.waitForIncomingEmail(5000, 3));
        MimeMessage m = smtps.getReceivedMessages()[0];
        assertEquals("日报", m.getSubject());
        assertEquals("a@local.test, b@local.test", m.getHeader("To", ", "));
        assertEquals("c@local.test", m.getHeader("Cc", ", "));
        MimeMultipart parts = new MimeMultipart(m.getDataHandler().getDataSource());
        assertEquals("<b>完成</b>", text(parts.getBodyPart(0)));
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("line 1", text(parts.getBodyPart(1)));
        List<String> log = new ArrayList<>();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
        assertFalse(new FreeSpace().sendMail("127.0.0.1", "bot@local.test", "wrong", "a@local.test", "t", "c", 19186));
        assertEquals(3, smtps.getReceivedMessages().length);
        assertTrue(log.toString(), log.size() == 1 && log.get(0).startsWith("发送失败"));
    }
}

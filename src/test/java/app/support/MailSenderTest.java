/*
 * Sends real mail through MailSender to a GreenMail SMTPS server on a fixed local port. A
 * DummySSLSocketFactory is put into the system properties so the client's TLS handshake with the
 * test server succeeds. GreenMail stores one message per recipient, so three recipients give three
 * received messages and the follow-up mail is the fourth. The last step uses FreeSpace.sendMail
 * with a wrong password and checks that nothing is delivered and one failure line is logged.
 */
package app.support;

import static com.melnovo.aplug.AppTestSupport.log;
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.*;
import com.melnovo.server.lua.FreeSpace;

import jakarta.mail.internet.*;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.nio.file.*;
import java.util.*;

import com.melnovo.aplug.AppTestBase;

// GreenMail's SSL server needs the JDK's TLS, not Conscrypt; MailSender's session reads system properties.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailSenderTest extends AppTestBase {

    // Sends an HTML mail with an attachment to To and Cc over SMTP SSL; a wrong password fails and is logged.
    @Test
    public void sendsWithAttachment() throws Exception {
        GreenMail smtps = new GreenMail(new ServerSetup(19186, "127.0.0.1", "smtps"));
        smtps.start();
        smtps.setUser("u@x.t", "u@x.t", "pw");
        System.getProperties().put("mail.smtp.socketFactory", new DummySSLSocketFactory());
        Files.write(Paths.get("target/report.txt"), "line 1".getBytes());
        MailSender sender = new MailSender("127.0.0.1", "u@x.t", "pw");
        assertTrue(sender.send("u@x.t", Arrays.asList("a@x.t", "b@x.t"),
                Arrays.asList("c@x.t"), "日报", "<b>完成</b>", Arrays.asList("target/report.txt"), 19186));
        // Waits for three deliveries: a and b in To plus c in Cc.
        assertTrue(smtps.waitForIncomingEmail(5000, 3));
        MimeMessage m = smtps.getReceivedMessages()[0];
        // Part 0 is the HTML body and part 1 the attachment, named after the last part of the
        // file's path.
        MimeMultipart parts = new MimeMultipart(m.getDataHandler().getDataSource());
        assertEquals("日报|a@x.t, b@x.t|c@x.t|<b>完成</b>|report.txt|line 1", m.getSubject() + "|"
                + m.getHeader("To", ", ") + "|" + m.getHeader("Cc", ", ") + "|" + text(parts, 0) + "|"
                + parts.getBodyPart(1).getFileName() + "|" + text(parts, 1));
        // a second mail from the same sender carries only its own recipient and body
        assertTrue(sender.send("u@x.t", Arrays.asList("d@x.t"), new ArrayList<>(), "二", "2", new ArrayList<>(), 19186));
        assertTrue(smtps.waitForIncomingEmail(5000, 4));
        m = smtps.getReceivedMessages()[3];
        // A null Cc and a single part show that the first mail's Cc and attachment did not carry
        // over.
        assertEquals("d@x.t|null|1", m.getHeader("To", ", ") + "|" + m.getHeader("Cc", ", ") + "|"
                + new MimeMultipart(m.getDataHandler().getDataSource()).getCount());
        List<String> log = log();
        assertFalse(new FreeSpace().sendMail("127.0.0.1", "u@x.t", "bad", "a@x.t", "t", "c", 19186));
        assertEquals(4, smtps.getReceivedMessages().length);
        assertTrue(log.toString(), log.size() == 1 && log.get(0).startsWith("发送失败"));
        smtps.stop();
    }

    /**
     * Reads a body part's decoded content as UTF-8 text.
     */
    static String text(MimeMultipart parts, int i) throws Exception {
        return new String(parts.getBodyPart(i).getInputStream().readAllBytes(), "UTF-8");
    }
}

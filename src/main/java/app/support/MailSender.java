/*
 * Builds and sends an HTML email with optional file attachments over SMTP using JavaMail. The
 * constructor stores the host and credentials in a Properties object and creates the session. Each
 * send() call then builds a fresh message from that session, connects with the stored credentials
 * on the given port, and reports success as a boolean instead of throwing.
 */
package app.support;

import com.melnovo.server.lua.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailSender {
    
    private Properties props;

    private Session session;

    private MimeMessage message;

    private Multipart multipart;
    
    public MailSender(String smtpHost,String user,String password) {
        // System.getProperties() returns the JVM-wide properties object, so these entries,
        // credentials included, are written into the system properties rather than into a private
        // copy.
        this.props = System.getProperties();
        this.props.put("mail.smtp.auth", "true");
        this.props.put("mail.smtp.host", smtpHost);
        this.props.put("username", user);
        this.props.put("password", password);
        this.props.setProperty("mail.transport.protocol", "smtp");
        this.props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        // getDefaultInstance hands back the process-wide default session; when one already exists,
        // the properties passed here may not be the ones it uses.
        this.session = Session.getDefaultInstance(this.props, null);
        this.session.setDebug(true);
        this.message = new MimeMessage(this.session);
        this.multipart = new MimeMultipart();
    }

    public boolean send(String from,List<String> to,List<String> cc,String title,String content,List<String> files,int port) {
        boolean sent = false;
        try {
            // A new message and multipart on every call keep recipients and attachments from
            // earlier sends out of this one.
            message = new MimeMessage(session);
            multipart = new MimeMultipart();
            message.setFrom(new InternetAddress(from));

            for (String address : to) {
                // InternetAddress.parse accepts a comma-separated list, so one entry can add
                // several recipients; to, cc and files must be non-null, though empty lists are
                // fine.
                message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
            }

            for (String address : cc) {
                message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(address));
            }

            message.setSubject(title);

            MimeBodyPart body = new MimeBodyPart();
            body.setContent(content, "text/html;charset=utf-8");
            multipart.addBodyPart(body);

            for (String file : files) {
                MimeBodyPart attachment = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(file);
                attachment.setDataHandler(new DataHandler(fds));
                // The name is written as a Base64 encoded-word so that non-ASCII file names reach
                // the recipient intact.
                attachment.setFileName(MimeUtility.encodeText(fds.getName(), "UTF-8", "B"));
                multipart.addBodyPart(attachment);
            }

            message.setContent(multipart);
            message.saveChanges();

            // The constructor sets this property to "true", so the authenticated path with an
            // explicit port runs unless the property is changed later; the else branch sends with
            // the session defaults.
            if (props.get("mail.smtp.auth").equals("true")) {
                Transport transport = session.getTransport("smtp");
                String host =  (String) props.get("mail.smtp.host");
                String username =  (String) props.get("username");
                String password =  (String) props.get("password");
                transport.connect(host, port, username, password);
                transport.sendMessage(message, message.getAllRecipients());
                transport.close();
                sent = true;
            } else {
                Transport.send(message);
                sent = true;
            }

        } catch (MessagingException e) {
            e.printStackTrace();
            LogManager.getInstance().add("发送失败" + e.getMessage());
        } catch (UnsupportedEncodingException el) {
            el.printStackTrace();
            LogManager.getInstance().add("发送失败" + el.getMessage());
        }
        return sent;
    }

}

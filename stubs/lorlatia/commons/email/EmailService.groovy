/*
 * Stand-in for the framework's lorlatia.commons.email.EmailService: SMTP transports registered by
 * name, and mail sent through them with javax.mail.
 */
package lorlatia.commons.email

import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import java.util.concurrent.ConcurrentHashMap

class EmailService {

    private final Map<String, Map> transports = new ConcurrentHashMap<>()

    void register(String name, String host, Integer port, ConnectionSecurityType security, String username, String password) {
        Properties props = new Properties()
        props['mail.smtp.host'] = host ?: 'localhost'
        props['mail.smtp.port'] = (port ?: security?.port ?: 25) as String
        props['mail.smtp.auth'] = username ? 'true' : 'false'
        props['mail.smtp.starttls.enable'] = (security == ConnectionSecurityType.STARTTLS) as String
        props['mail.smtp.ssl.enable'] = (security == ConnectionSecurityType.SSL) as String
        transports[name] = [session: Session.getInstance(props), username: username, password: password]
    }

    void unregister(String name) {
        transports.remove(name)
    }

    void send(String name, Email email) {
        Map transport = transports[name]
        if (!transport) {
            throw new IllegalArgumentException("Email transport '${name}' is not registered.")
        }
        MimeMessage message = new MimeMessage(transport.session as Session)
        if (email.from) {
            message.from = new InternetAddress(email.from)
        }
        message.setRecipients(Message.RecipientType.TO, email.to.collect { new InternetAddress(it) } as InternetAddress[])
        message.setSubject(email.subject, 'UTF-8')
        if (email.text) {
            message.setText(email.body ?: '', 'UTF-8')
        } else {
            message.setContent(email.body ?: '', 'text/html; charset=UTF-8')
        }
        if (transport.username) {
            Transport.send(message, transport.username as String, transport.password as String)
        } else {
            Transport.send(message)
        }
    }
}

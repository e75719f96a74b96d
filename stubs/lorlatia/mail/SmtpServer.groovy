/*
 * Stand-in for the real mail server in runs: GreenMail's SMTP on this machine (port from the
 * smtp.port property, 3025 by default), printing from, to, subject and body of each mail received.
 */
package lorlatia.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup

class SmtpServer {
    static void main(String[] args) {
        def greenMail = new GreenMail(new ServerSetup(Integer.getInteger('smtp.port', 3025), '127.0.0.1', ServerSetup.PROTOCOL_SMTP))
        greenMail.start()
        println "SMTP stand-in listening on 127.0.0.1:${greenMail.smtp.port}"
        int printed = 0
        while (true) {
            greenMail.waitForIncomingEmail(Long.MAX_VALUE, printed + 1)
            def messages = greenMail.receivedMessages
            messages.drop(printed).each {
                println "From: ${it.from*.toString().join(', ')}\nTo: ${it.allRecipients*.toString().join(', ')}\nSubject: ${it.subject}\n\n${GreenMailUtil.getBody(it)}\n----"
            }
            printed = messages.length
        }
    }
}

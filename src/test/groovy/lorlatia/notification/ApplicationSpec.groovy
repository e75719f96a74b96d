/*
 * Boots the whole back end against a fresh in-memory H2 database and a GreenMail SMTP server on a
 * free local port, then drives it over HTTP with form posts and Basic sign-in. Both are @Shared:
 * setupSpec starts the mail server before the application and cleanupSpec stops them in reverse
 * order. All three features therefore share one application and one database, and records created
 * in an earlier feature, such as channel 1, stay visible to later ones.
 */
package lorlatia.notification

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import spock.lang.Shared
import spock.lang.Specification

class ApplicationSpec extends Specification {

    /**
     * Port 0 lets GreenMail pick a free port, which is read back through smtp.smtp.port.
     */
    @Shared GreenMail smtp = new GreenMail(new ServerSetup(0, '127.0.0.1', ServerSetup.PROTOCOL_SMTP))
    @Shared Application app

    def setupSpec() {
        smtp.start()
        // The overrides give the spec its own in-memory database and a free HTTP port, which is
        // read back through app.port.
        app = new Application(Application.loadSettings(['dataSource.url': 'jdbc:h2:mem:spec', 'server.port': '0'])).start()
    }

    def cleanupSpec() {
        app.stop()
        smtp.stop()
    }

    /**
     * A form body makes HttpURLConnection send a POST; otherwise it sends a GET. A status of 400
     * or above comes back as its number, for example '401', instead of a body.
     */
    private String call(String path, String form = null, String user = 'admin:admin') {
        def connection = new URL("http://localhost:${app.port}/${path}").openConnection() as HttpURLConnection
        if (user) connection.setRequestProperty('Authorization', 'Basic ' + user.bytes.encodeBase64())
        if (form) {
            connection.doOutput = true
            connection.outputStream.withStream { it.write(form.bytes) }
        }
        connection.responseCode < 400 ? connection.inputStream.text : "${connection.responseCode}"
    }

    def "a transport's test e-mail and a channel's test notification reach the SMTP server"() {
        when:
        String test = call('notificationTransport/onTest', "id=1&name=DEFAULT&type=EMAIL&host=127.0.0.1&port=${smtp.smtp.port}&security=NONE&emailFrom=a%40example.com&emailTo=b%40example.com")
        call('notificationChannel/onCreate', 'name=ops&transports=1')
        call('notificationSubscriber/onCreate', 'channelId=1&fullname=Maria&email=maria%40example.com&language=it')
        call('notificationChannel/onTestNotification', 'id=1')

        then:
        test.contains('notificationTransport.test.email.sent') || test.contains('Test e-mail sent')
        // Waits up to ten seconds for two messages: the transport's test e-mail and the channel's
        // test notification to the subscriber.
        smtp.waitForIncomingEmail(10000, 2)
        smtp.receivedMessages*.subject == ['EMAIL TEST', 'System Test for "Maria"']
        // The count runs in a new session because the test thread has none of its own.
        TNotificationDelivery.withNewSession { TNotificationDelivery.count() } == 1
    }

    def "screens answer JSON and enforce sign-in"() {
        expect:
        call('notificationTemplate/index').contains('"DEFAULT"')
        // A missing sign-in and a wrong password are both rejected with 401.
        call('notificationChannel/index', null, null) == '401'
        call('notificationChannel/index', null, 'admin:wrong') == '401'
    }

    def "a failing action shows its own error, and only an e-mail transport is tested"() {
        expect:
        call('notificationChannel/onTestNotification', 'id=99').contains("Cannot get property 'id' on null object")
        call('notificationSubscriber/index').contains("Argument 'channelId' is required.")
        // A type other than EMAIL gets an empty JSON object and sends no mail.
        call('notificationTransport/onTest', 'id=1&name=DEFAULT&type=IN_APP') == '{}'
    }
}

/*
 * Stand-in for the framework's lorlatia.commons.email.ConnectionSecurityType: how an SMTP
 * connection is secured, with the usual port of each.
 */
package lorlatia.commons.email

enum ConnectionSecurityType {
    NONE(25), STARTTLS(587), SSL(465)

    final Integer port

    ConnectionSecurityType(Integer port) {
        this.port = port
    }
}

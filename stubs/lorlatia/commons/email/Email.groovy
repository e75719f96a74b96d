/*
 * Stand-in for the framework's lorlatia.commons.email.Email: one message; text true sends plain
 * text, otherwise HTML.
 */
package lorlatia.commons.email

class Email {
    String from
    List<String> to = []
    String subject
    String body
    Boolean text = true
}

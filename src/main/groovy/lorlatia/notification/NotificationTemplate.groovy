/*
 * Holds a subject and body pair of Groovy text templates.
 */
package lorlatia.notification

import groovy.text.Template

class NotificationTemplate {
    Template subject
    Template body
}

/*
 * The kinds of notification transport: e-mail, or inside the application.
 */
package lorlatia.notification

enum NotificationTransportType {
    EMAIL,
    APPLICATION
}

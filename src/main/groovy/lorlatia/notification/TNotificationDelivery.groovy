/*
 * GORM multi-tenant entity for one delivery of a notification: the subject and body rendered for
 * one subscriber or user, when it was received and, once archived, when.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

import java.time.LocalDateTime

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationDelivery implements MultiTenant<TNotificationDelivery> {
    TNotification notification
    TNotificationSubscriber subscriber
    String username
    String subject
    String body
    LocalDateTime dateTimeReceived
    LocalDateTime dateTimeArchived

    static belongsTo = [notification: TNotification]

    static constraints = {
        subscriber nullable: true
        username nullable: true
        subject size: 0..500
        body size: 0..5000
        dateTimeArchived nullable: true
    }
}

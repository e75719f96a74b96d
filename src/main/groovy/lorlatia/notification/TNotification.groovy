/*
 * GORM entity recording one sent notification per tenant, with sender, send time, optional
 * template and params, rendered subject and body, its owning channel, and its deliveries as child
 * records.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

import java.time.LocalDateTime

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotification implements MultiTenant<TNotification> {
    LocalDateTime dateTimeSent
    String publisherUsername
    TNotificationTemplate template
    String params
    String subject
    String body
    TNotificationChannel channel

    /**
     * The channel owns each notification, so GORM cascades deletes from it.
     */
    static belongsTo = [channel : TNotificationChannel]
    static hasMany = [deliveries: TNotificationDelivery]
    static constraints =  {
        template nullable: true
        params nullable: true
        subject size:0..500, nullable: true
        body size:0..2000, nullable: true
    }

    static transients = ['templateId', 'channelId']
}

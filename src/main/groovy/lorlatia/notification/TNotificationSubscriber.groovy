/*
 * A multi-tenant GORM entity for a person subscribed to one notification channel, holding their
 * contact details and the deliveries made to them.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Keeps GORM internals and the tenant id out of Jackson JSON output.
 */
@Entity
@JsonIgnoreProperties(["dirtyPropertyNames", "errors", "dirty", "attached", "version", "properties", "metaClass", "tenantId", "dbo"])
class TNotificationSubscriber implements MultiTenant<TNotificationSubscriber> {

    String username
    String fullname
    String email
    String telephone
    /**
     * Has no constraint entry, so unlike the other contact fields it is non-nullable and must be
     * set to validate.
     */
    String language

    TNotificationChannel channel
    Set<TNotificationDelivery> deliveries

    /**
     * The channel owns the subscriber, so channel saves and deletes cascade here.
     */
    static belongsTo = [channel : TNotificationChannel]
    static hasMany = [deliveries : TNotificationDelivery]

    static constraints = {
        username nullable: true
        fullname nullable: true
        email nullable: true, email: true
        telephone nullable: true
    }

}

/*
 * GORM multi-tenant entity for a notification channel: a unique name and a deletable flag, linked
 * one-to-many to transports, subscribers and notifications.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Keeps GORM and Groovy internals, the version and tenantId out of serialised JSON.
 */
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
@Entity
class TNotificationChannel implements MultiTenant<TNotificationChannel> {

    String name
    Boolean deletable

    static hasMany = [
            transports   : TNotificationTransport,
            subscribers  : TNotificationSubscriber,
            notifications: TNotification,
            users        : TNotificationUser,
    ]

    static constraints = {
        name(unique:true)
    }

    /**
     * Gives the transports link an explicit join table name.
     */
    static mapping = {
        transports( joinTable: 't_notification_channel_trans' )
    }

    static transients = [

    ]
}

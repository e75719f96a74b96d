/*
 * GORM domain entity that stores one tenant's settings for a notification transport: its type,
 * host, port, security mode, credentials, sender address and command.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import lorlatia.commons.email.ConnectionSecurityType
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Jackson skips GORM and Groovy bookkeeping properties and the tenant id when serializing.
 */
@Entity
@JsonIgnoreProperties(["dirtyPropertyNames", "errors", "dirty", "attached", "version", "properties",
        "metaClass", "tenantId", "dbo"])
class TNotificationTransport implements MultiTenant<TNotificationTransport> {

    Boolean deletable
    NotificationTransportType type
    String name
    String host
    Integer port
    ConnectionSecurityType security
    String username
    String password
    String emailFrom
    String command

    /**
     * Fields not listed (deletable, type) stay non-nullable by GORM default. The name must be
     * unique, and emailFrom is checked as an email address only when set.
     */
    static constraints = {
        name unique: true
        host nullable: true
        port nullable: true
        security nullable: true
        username nullable: true
        password nullable: true
        emailFrom email: true, nullable: true
        command nullable: true
    }

    static transients = [
    ]
}

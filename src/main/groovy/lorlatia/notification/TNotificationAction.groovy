/*
 * Tenant-scoped GORM entity for one ordered, named action of a notification template, whose target
 * is described by controller, action and params fields or by a URL.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Keeps GORM and Groovy internals, the version and the tenantId out of Jackson JSON output.
 */
@Entity
@JsonIgnoreProperties(['dirtyPropertyNames','errors','dirty','attached','version','properties','metaClass','tenantId','dbo'])
class TNotificationAction implements MultiTenant<TNotificationAction> {
    Integer sequence
    String name
    String label
    String controller
    String action
    String params
    String url
    TNotificationTemplate template

    /**
     * Makes the template the owner, so GORM cascades saves and deletes from it to its actions.
     */
    static belongsTo = [template: TNotificationTemplate]

    /**
     * Sequence, name and template stay required because GORM properties are non-nullable by
     * default.
     */
    static constraints = {
        label(nullable: true)
        url(nullable: true)
        controller(nullable: true)
        action(nullable: true)
        params(nullable: true)
    }
}

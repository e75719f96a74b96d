/*
 * GORM entity for a tenant-scoped notification template: a uniquely named template holding its
 * translations, the parameter names it accepts and its actions, with Jackson leaving GORM
 * bookkeeping and tenant fields out of serialized output.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationTemplate implements MultiTenant<TNotificationTemplate> {

    String name
    Boolean html
    Set<String> availableParams
    SortedSet<TNotificationTemplateTranslation> translations
    Set<TNotificationAction> actions

    static hasMany = [
            availableParams: String,
            translations: TNotificationTemplateTranslation,
            actions: TNotificationAction
    ]

    static constraints = {
        name unique: true
        availableParams nullable: true
        html nullable: true
    }

    /**
     * The parameter names are plain strings, so they are stored in the join table named here.
     */
    static mapping = {
        availableParams joinTable: 't_notification_template_params'
    }

    static transients = []

}

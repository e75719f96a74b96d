/*
 * Holds one language's subject and body for a notification template as a tenant-scoped GORM entity
 * that sorts by language.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames','errors','dirty','attached','version','properties','metaClass', 'tenantId', 'dbo'])
class TNotificationTemplateTranslation implements MultiTenant<TNotificationTemplateTranslation>, Comparable {
	String language
	String subject
	String body
	TNotificationTemplate template

	static belongsTo = [template: TNotificationTemplate]

	/**
	 * A template holds at most one translation per language; subject is capped at 500 characters
	 * and body at 5000.
	 */
	static constraints = {
		language unique: 'template'
		subject size:0..500
		body size:0..5000
	}

	static mapping = {
		table 't_notification_template_trans'
	}

	/**
	 * Compares the language strings, so "de" sorts before "en".
	 */
	int compareTo(obj) {
		language <=> obj.language
	}
}

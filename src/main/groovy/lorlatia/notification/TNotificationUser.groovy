/*
 * Tenant-scoped GORM entity holding one user's contact details within a notification channel,
 * linked to many deliveries.
 */
package lorlatia.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Keeps GORM and Groovy internals and the tenant id out of Jackson JSON output.
 */
@Entity
@JsonIgnoreProperties([
		'dirtyPropertyNames',
		'errors',
		'dirty',
		'attached',
		'version',
		'properties',
		'metaClass',
		'tenantId',
		'dbo'
])
class TNotificationUser implements MultiTenant<TNotificationUser> {

	String username
	String fullname
	String email
	String telephone
	TNotificationChannel channel

	static belongsTo = [channel: TNotificationChannel]
	static hasMany = [deliveries: TNotificationDelivery]

	/**
	 * Username must be unique only within its channel, so the same username can appear under
	 * different channels.
	 */
	static constraints = {
		username unique: ['channel']
		fullname nullable: true
		email nullable: true
		telephone nullable: true
	}

	/**
	 * Deliveries are stored through this named join table.
	 */
	static mapping = {
		deliveries joinTable: 't_notification_user_deliv'
	}

	/**
	 * channelId is marked transient, so GORM does not map it to a column.
	 */
	static transients = [
			'channelId'
	]
}

/*
 * Publishes template-based notifications to the subscribers of a channel, records them, and reads
 * them back for the current tenant. The notify overloads resolve the channel and template, create
 * one TNotification, then render subject and body for each subscriber in that subscriber's
 * language. Each rendering is stored as a delivery and passed to publishNotification, which queues
 * an EmailSenderJob through sendEmail for email transports. One params map is reused and
 * overwritten for every subscriber. buildQuery composes the optional filters shared by get,
 * listAll and countAll, and create, update and delete save with an immediate flush.
 */
package lorlatia.notification

import lorlatia.commons.email.Email
import lorlatia.commons.email.EmailService
import lorlatia.core.ApplicationService
import lorlatia.exceptions.ArgsException
import lorlatia.security.SecurityService
import lorlatia.security.TUser
import lorlatia.tenants.TenantService

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

import java.time.LocalDateTime
import java.time.LocalTime

/**
 * GORM multitenancy annotation, so the domain queries and saves below run against the current
 * tenant.
 */
@CurrentTenant
class NotificationService {

	ApplicationService applicationService
	SecurityService securityService
	TenantService tenantService
	EmailService emailService
	
	NotificationTransportService notificationTransportService
	NotificationChannelService notificationChannelService
	NotificationDeliveryService notificationDeliveryService
	NotificationTemplateService notificationTemplateService
	
	/**
	 * Publishes with the fixed publisher name 'system'.
	 */
	void notify(final Serializable toChannelId, String templateName, Map params = [:]) {
		notify('system', toChannelId, templateName, params)
	}

	/**
	 * Both lookups happen before anything is saved, so an unknown channel id or template name
	 * throws ArgsException and creates no notification or deliveries.
	 */
	void notify(final String fromUsername, final Serializable toChannelId, String templateName, Map params = [:]) {
		TNotificationChannel toChannel = notificationChannelService.get(toChannelId)
		if (!toChannel) {
			throw new ArgsException("Notification channel '${toChannelId}' not found.")
		}
		
		TNotificationTemplate template = notificationTemplateService.getByName(templateName)
		if (!template) {
			throw new ArgsException("Notification template '${templateName}' not found.")
		}
		
		notify(fromUsername, toChannel, template, params)
	}
	
	void notify(
		final String fromUsername, 
		final TNotificationChannel toChannel, 
		final TNotificationTemplate template, 
		Map params = [:]) {

		// The caller's params map is modified in place and keeps these keys, plus the last
		// subscriber's fields, after the call returns.
		params.appName = applicationService.applicationName
		params.appUrl = applicationService.baseUrl

		// Create TNotification
		TNotification notification = create(
			publisherUsername: fromUsername,
			channel: toChannel,
			template: template,
			params: params)
			
		// Subscribers linked to a user take their contact fields and language from the TUser. The
		// others use the subscriber record, and username is reset to null so the previous user's
		// value never reaches their template. The text flag passed on is the inverse of
		// template.html.
		for(TNotificationSubscriber subscriber: toChannel.subscribers) {
			
			String subject = null
			String body = null
			if (subscriber.username) {
				TUser user = securityService.getUserByUsername(subscriber.username)
				params.username = user.username
				params.fullname = user.fullname
				params.email = user.email
				params.telephone = user.telephone
				subject = notificationTemplateService.renderSubject(template.name, user.language, params)
				body = notificationTemplateService.renderBody(template.name, user.language, params)
				// Create TNotificationDelivery
				notificationDeliveryService.create(
					username: user.username,
					notification: notification, 
					subject: subject,
					body: body)
				notificationDeliveryService.setUserNotificationCount(params.username)
			} else {
				params.username = null
				params.fullname = subscriber.fullname
				params.email = subscriber.email
				params.telephone = subscriber.telephone
				subject = notificationTemplateService.renderSubject(template.name, subscriber.language, params)
				body = notificationTemplateService.renderBody(template.name, subscriber.language, params)
				// Create TNotificationDelivery
				notificationDeliveryService.create(
					subscriber: subscriber, 
					notification: notification, 
					subject: subject,
					body: body)
			}
			
			// Send via transports
			publishNotification(
				toChannel,
				subject,
				body,
				!template.html,
				params)
		}
	}
	
	/**
	 * The params map arrives here as subscriber, and only its email key is read. Transport types
	 * other than EMAIL and APPLICATION match no case and are ignored. For example, a subscriber
	 * without an email on a channel with one EMAIL transport sends nothing.
	 */
	private void publishNotification(
		final TNotificationChannel channel,
		final String subject,
		final String body,
		final Boolean text = true,
		Map subscriber = [:]) {

		for(final TNotificationTransport transport: channel.transports) {
			switch(transport.type) {
				case NotificationTransportType.EMAIL:
					if (subscriber.email) {
						sendEmail(
							transport.emailFrom, 
							subscriber.email, 
							subject, body, 
							text,
							transport.id)
					}
					break
				case NotificationTransportType.APPLICATION:
					callApplication()
					break
			}
		}
	}
	
	void callApplication() {
	}
	
	/**
	 * Renders the template in the given language, then delegates with a null sender, so the
	 * transport's emailFrom is used when the mail is sent.
	 */
	void sendEmail(
		final String emailTo,
		final String language,
		final String templateName,
		final Map templateModel,
		final Boolean text = true,
		final Serializable transportId = null) {
			
		String subject = notificationTemplateService.renderSubject(templateName, language, templateModel)
		String body = notificationTemplateService.renderBody(templateName, language, templateModel)
		sendEmail(null, emailTo, subject, body, text, transportId)
	}

	void sendEmail(
		final String emailTo,
		final String subject,
		final String body,
		final Boolean text = true,
		final Serializable transportId = null) {

		sendEmail(null, emailTo, subject, body, text, transportId)
	}
	
	/**
	 * A null or empty recipient returns without queuing anything. The job data captures the
	 * current tenant id together with the message.
	 */
	void sendEmail(
		String emailFrom,
		final String emailTo,
		final String subject,
		final String body,
		final Boolean text,
		final Serializable transportId = null) {

		if (!emailTo)
			return

		// Dispatch email sender job
		EmailSenderJob.triggerNow([
			emailFrom:emailFrom,
			emailTo: emailTo,
			subject: subject,
			body: body,
			text: text,
			transportId: transportId,
			tenantId: tenantService.currentTenantId
		])
	}

	void sendEmailSynchronous(
		String emailFrom,
		final String emailTo,
		final String subject,
		final String body,
		final Boolean text,
		final Serializable transportId) {

		if (!emailTo)
			return
			
		// An explicit transportId selects that transport, otherwise the default one is used. If
		// neither exists, the mail is dropped silently.
		final TNotificationTransport transport = transportId ? notificationTransportService.get(transportId) : notificationTransportService.getDefault()
		if (!transport)
			return

		// The EmailService transport name is prefixed with the tenant, for example tenant 7 and
		// transport 'smtp' give '7_smtp'.
		String registeredTransportName = tenantService.currentTenantId + '_' + transport.name

		// A sender given by the caller takes precedence over the transport's configured emailFrom.
		if (!emailFrom)
			emailFrom = transport.emailFrom
			
		Email email = new Email()
		email.from = emailFrom
		email.to = [emailTo]
		email.subject = subject
		email.body = body
		email.text = text
		
		emailService.send(registeredTransportName, email)
	}

	/**
	 * Each filter that is present adds another where clause, so the filters are ANDed, and a null
	 * or empty map matches every notification. The id filter is tested against null, so 0 still
	 * filters, while the others are skipped when Groovy-falsy.
	 */
	private DetachedCriteria<TNotification> buildQuery(final Map filters) {
		  
		def query = TNotification.where {
			// Initialize an empty criteria
		}

		if(filters) {
			if(filters.id != null) {
				query = query.where {
					eq "id", filters.id
				}
			}
			// dateFrom and dateTo are expanded to whole days: from LocalTime.MIN of the first day
			// to LocalTime.MAX of the last. The same date in both therefore covers that full day.
			if(filters.dateFrom) {
				query = query.where {
					ge "dateTimeSent", LocalDateTime.of(filters.dateFrom, LocalTime.MIN)
				}
			}
			if(filters.dateTo) {
				query = query.where {
					le "dateTimeSent", LocalDateTime.of(filters.dateTo, LocalTime.MAX)
				}
			}
			if(filters.template) {
				query = query.where {
					template {
						eq "id", filters.template
					}
				}
			}
			if(filters.publisherUsername) {
				query = query.where {
					eq "publisherUsername", filters.publisherUsername
				}
			}
			if(filters.channel) {
				query = query.where {
					channel {
						eq "id", filters.channel
					}
				}
			}
			if(filters.find) {
				// Asterisks become SQL wildcards and the term is wrapped in %, so 'inv*ce' matches
				// '%inv%ce%' case-insensitively in subject or body.
				String search = filters.find.replaceAll('\\*', '%')
				query = query.where {
					or {
						ilike "subject", "%${search}%"
						ilike "body", "%${search}%"
					}
				}
			}
		}
		
		return query
	}
	
	TNotification get(final Serializable id) {
		// Eagerly joins the channel with its transports, users and subscribers, and the template
		// with its actions.
		Map fetch = [
			"channel": "join",
			"channel.transports": "join",
			"channel.users": "join",
			"channel.subscribers": "join",
			"template": "join",
			"template.actions": "join",
		]
		return buildQuery(id: id).get(fetch:fetch)
	}
	
	List<TNotification> listAll(final Map filters = [:], final Map params = [:]) {
		// Replaces any fetch option the caller passed and writes it into the caller's params map.
		params.fetch = [
			"channel": "join",
			"channel.transports": "join",
			"channel.users": "join",
			"channel.subscribers": "join",
			"template": "join",
			"template.actions": "join",
		]
		def query = buildQuery(filters)

		return query.list(params)
	}

	Integer countAll(final Map filters = [:]) {
		def query = buildQuery(filters)
		
		return query.count()
	}

	List<TNotification> list(final Map filters = [:], final Map params = [:]) {
		return listAll(filters, params)
	}

	Integer count(final Map filters = [:]) {
		return countAll(filters)
	}

	/**
	 * failOnError defaults to false, so a failed validation returns the unsaved object instead of
	 * throwing. dateTimeSent is always set to now, overriding any value in args.
	 */
	TNotification create(final Map args = [:]) {
		if (args.failOnError == null) args.failOnError = false
		TNotification obj = new TNotification(args)
		obj.dateTimeSent = LocalDateTime.now()
		obj.save(flush: true, failOnError: args.failOnError)
		return obj
	}

	TNotification update(final Map args = [:]) {
		// The id is required and read before the record is loaded. The entire args map, including
		// failOnError, is then bound onto the entity.
		final Serializable id = ArgsException.requireArgument(args, 'id')
		if (args.failOnError == null) args.failOnError = false
		TNotification obj = get(id)
		obj.properties = args
		obj.save(flush: true, failOnError: args.failOnError)
		return obj
	}
	
	void delete(final Serializable id) {
		TNotification obj = get(id)
		// Unlike create and update, deletion always uses failOnError true.
		obj.delete(flush: true, failOnError: true)
	}
	
}

/*
 * Looks up, lists, creates, updates and deletes the notification transports of the current
 * tenant, and keeps each EMAIL transport registered with EmailService under the name
 * tenantId + '_' + transport name. The default transport is the non-deletable one named after the
 * tenant, which NotificationInitService installs.
 */
package lorlatia.notification

import lorlatia.commons.email.EmailService
import lorlatia.exceptions.ArgsException
import lorlatia.tenants.TenantService

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

@CurrentTenant
class NotificationTransportService {

    TenantService tenantService
    EmailService emailService

    /**
     * Filters combine with AND. deletable is checked against null so that an explicit false is
     * applied, which getDefault relies on.
     */
    private DetachedCriteria<TNotificationTransport> buildQuery(Map filters) {
        def query = TNotificationTransport.where { }
        if (filters) {
            if (filters.id != null) {
                query = query.where { eq('id', filters.id as Long) }
            }
            if (filters.name) {
                query = query.where { eq('name', filters.name) }
            }
            if (filters.deletable != null) {
                query = query.where { eq('deletable', filters.deletable) }
            }
        }
        return query
    }

    TNotificationTransport get(Serializable id) {
        return buildQuery(id: id).get()
    }

    /**
     * For tenant 't1', this is the transport named 't1' with deletable false, or null if there is
     * none.
     */
    TNotificationTransport getDefault() {
        return buildQuery(name: tenantService.currentTenantId, deletable: false).get()
    }

    List<TNotificationTransport> listAll(Map filters = [:], Map params = [:]) {
        return buildQuery(filters).list(params)
    }

    Integer countAll(Map filters = [:]) {
        return buildQuery(filters).count()
    }

    TNotificationTransport create(Map args = [:]) {
        if (args.failOnError == null) {
            args.failOnError = false
        }
        // A transport is non-deletable only when deletable false is passed explicitly.
        if (args.deletable == null) {
            args.deletable = true
        }
        TNotificationTransport obj = new TNotificationTransport(args)
        obj.save(flush: true, failOnError: args.failOnError)
        // register skips objects that have errors, so a failed save registers nothing.
        register(obj)
        return obj
    }

    TNotificationTransport update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) {
            args.failOnError = false
        }
        TNotificationTransport obj = get(id)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        // Registering under the same name replaces the previous SMTP settings with the updated
        // ones.
        register(obj)
        return obj
    }

    void delete(Serializable id) {
        TNotificationTransport obj = get(id)
        obj.delete(flush: true, failOnError: true)
        // The registration is dropped only after the delete succeeded, because a failed delete
        // throws before reaching this line.
        emailService.unregister(registeredName(obj))
    }

    /**
     * EmailService keeps its registrations in memory, so this rebuilds them from the database for
     * the current tenant.
     */
    void registerAllTransports() {
        listAll().each { register(it) }
    }

    // Only saved EMAIL transports are registered
    private void register(TNotificationTransport transport) {
        if (transport.type == NotificationTransportType.EMAIL && !transport.hasErrors()) {
            emailService.register(registeredName(transport), transport.host, transport.port, transport.security, transport.username, transport.password)
        }
    }

    // The name NotificationService.sendEmailSynchronous sends through
    private String registeredName(TNotificationTransport transport) {
        // Tenant 't1' and transport 'DEFAULT' give 't1_DEFAULT'.
        return tenantService.currentTenantId + '_' + transport.name
    }
}

/*
 * Sets up the notification module through lifecycle methods. install creates the ROLE_NOTIFICATION
 * authority and seeds an email transport and a test template, both named after the current tenant
 * id. init registers display formats for the notification domain types. onTenantInit loads the
 * stored transports and templates into their services, and afterInit adds the menu features that
 * require the same authority.
 */
package lorlatia.notification

import lorlatia.commons.email.ConnectionSecurityType
import lorlatia.core.ApplicationService
import lorlatia.security.SecurityService
import lorlatia.tenants.TenantService

import grails.compiler.GrailsCompileStatic
import grails.gorm.multitenancy.CurrentTenant

/**
 * CurrentTenant binds each method's GORM work to the tenant resolved at call time, so the seeded
 * records belong to that tenant.
 */
@CurrentTenant
@GrailsCompileStatic
class NotificationInitService {
    ApplicationService applicationService
    SecurityService securityService
    TenantService tenantService
    NotificationTransportService notificationTransportService
    NotificationTemplateService notificationTemplateService

    void install() {
        securityService.createAuthority('ROLE_NOTIFICATION')
        notificationTransportService.create(
                [name: tenantService.currentTenantId, type: NotificationTransportType.EMAIL, host: 'smtp.gmail.com', port: '465', security: ConnectionSecurityType.SSL, emailFrom:  'admin@change.me', deletable: false, failOnError: false])
        // The subject and body are single-quoted Groovy strings, so each ${...} stays literal here
        // and is filled in later from availableParams.
        notificationTemplateService.create([failOnError: false, name: tenantService.currentTenantId, availableParams: ['fullname', 'email', 'telephone', 'appName'],
                                    translations: [[language: 'en', subject: 'System Test for "${fullname}"', body: '''
Dear ${fullname},

email: ${email}
phone: ${telephone}

this is just a system test from '${appName}',
you can safely delete this message.

Thank you for your cooperation,
Best Regards
                        ''']]])
    }

    void init() {
        // The patterns are single-quoted, so ${it.name} is kept as text and evaluated against each
        // instance when printed.
        applicationService.registerPrettyPrinter(TNotificationTransport,  '${it.name} (${it.type})')
        applicationService.registerPrettyPrinter(TNotificationTemplate,  '${it.name}')
        applicationService.registerPrettyPrinter(TNotificationTemplateTranslation,  '${it.language}')
        applicationService.registerPrettyPrinter(TNotificationChannel,  '${it.name}')
    }

    void onTenantInit() {
        notificationTransportService.registerAllTransports()
        notificationTemplateService.registerAllTemplates()
    }

    void afterInit() {
        registerFeatures()
    }

    void registerFeatures() {
        // contextPath is joined in now, while ${it} stays literal; for it = 'en' the image ends
        // /assets/libs/flags/en.svg and the label uses key default.language.en.
        applicationService.registerPrettyPrinter('LANGUAGE_FLAG',  '<i><img class="notification-lang me-2" src="' + applicationService.contextPath + '/assets/libs/flags/${it}.svg"></i><span>${lorlatia.core.PrettyPrinter.print("default.language." + it)}</span>')
        // This is the parent entry the four following features name, and all five require the
        // authority created in install.
        applicationService.registerFeature([controller: 'notification', authorities: ['ROLE_NOTIFICATION']])
        applicationService.registerFeature([parent:     'notification', controller: 'notificationChannel',       icon: 'fa-user-group',      authorities: ['ROLE_NOTIFICATION']])
        applicationService.registerFeature([parent:     'notification', controller: 'notificationTemplate',      icon: 'fa-earth-americas',  authorities: ['ROLE_NOTIFICATION']])
        applicationService.registerFeature([parent:     'notification', controller: 'notificationSubmission',    icon: 'fa-envelope',        authorities: ['ROLE_NOTIFICATION']])
        applicationService.registerFeature([parent:     'notification', controller: 'notificationTransport',     icon: 'fa-paper-plane',     authorities: ['ROLE_NOTIFICATION']])
    }
}

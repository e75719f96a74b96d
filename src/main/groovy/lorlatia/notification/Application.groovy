/*
 * Starts the notification back end: GORM for Hibernate on H2 with multi-tenancy by database, the
 * services and controllers wired by property name, the install and init steps, a Quartz scheduler
 * for EmailSenderJob, and the HTTP server.
 */
package lorlatia.notification

import lorlatia.commons.email.EmailService
import lorlatia.core.ApplicationService
import lorlatia.security.SecurityService
import lorlatia.security.TAuthority
import lorlatia.security.TUser
import lorlatia.tenants.TenantService
import lorlatia.web.DomainBinder
import lorlatia.web.WebServer

import org.grails.orm.hibernate.HibernateDatastore
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.Scheduler
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory
import org.quartz.spi.JobFactory

class Application {

    /**
     * Every domain class GORM maps for this datastore; an entity that is left out of this list is
     * neither mapped nor queryable.
     */
    static final List<Class> ENTITIES = [TNotification, TNotificationAction, TNotificationChannel, TNotificationDelivery,
            TNotificationSubscriber, TNotificationTemplate, TNotificationTemplateTranslation, TNotificationTransport,
            TNotificationUser, TUser, TAuthority]

    final Map<String, String> settings
    /**
     * The wiring registry: each bean is stored under its simple class name with a lowercase first
     * letter, so NotificationTemplateService becomes 'notificationTemplateService'.
     */
    final Map<String, Object> beans = [:]
    HibernateDatastore datastore
    Scheduler scheduler
    WebServer webServer
    /**
     * The port the web server actually bound. When server.port is '0' this is the free port that
     * was picked, and the spec reads it from here.
     */
    int port

    Application(Map<String, String> settings) {
        this.settings = settings
    }

    static void main(String[] args) {
        new Application(loadSettings()).start()
    }

    /**
     * Only keys that already exist in application.properties are looked up as JVM system
     * properties, and a system property of the same name wins over the file. The overrides map is
     * applied last, so ['server.port': '0'] beats both the file and -Dserver.port.
     */
    static Map<String, String> loadSettings(Map<String, String> overrides = [:]) {
        Properties properties = new Properties()
        Application.getResourceAsStream('/application.properties').withReader('UTF-8') { properties.load(it) }
        Map<String, String> settings = properties.collectEntries { key, value -> [(key): System.getProperty(key as String, value as String)] }
        settings + overrides
    }

    Application start() {
        datastore = new HibernateDatastore(settings, ENTITIES as Class[])
        DomainBinder.install(datastore.mappingContext)
        ApplicationService applicationService = new ApplicationService(applicationName: settings['app.name'],
                baseUrl: settings['app.baseUrl'], contextPath: settings['app.contextPath'], languages: settings['app.languages'].tokenize(','))
        [applicationService, new SecurityService(), new TenantService(), new EmailService(), new NotificationService(),
         new NotificationChannelService(), new NotificationDeliveryService(), new NotificationSubscriberService(),
         new NotificationTemplateService(), new NotificationTransportService(), new NotificationInitService(), new EmailSenderJob(),
         new NotificationChannelController(), new NotificationSubscriberController(), new NotificationTemplateController(),
         new NotificationTransportController()].each { beans[it.class.simpleName.uncapitalize()] = it }
        // Injection by property name runs only after every bean is in the map. For example,
        // NotificationTransportService declares tenantService and emailService, so it receives the
        // TenantService and EmailService instances here.
        beans.values().each { bean -> beans.each { name, other -> if (bean.hasProperty(name)) bean[name] = other } }

        // startScheduler installs EmailSenderJob.triggerNow, so it has to run before any init step
        // that calls it.
        startScheduler()
        NotificationInitService init = beans.notificationInitService
        transaction {
            // install runs only when the current database has no transports, which is the first
            // start on an empty database; init and the per-tenant steps run on every start.
            if (!beans.notificationTransportService.countAll()) {
                init.install()
            }
            init.init()
            // With multi-tenancy by database, each connection source name is used as a tenant id,
            // and onTenantInit runs once inside each tenant. afterInit runs only after all of
            // them.
            datastore.connectionSources.allConnectionSources*.name.each { tenantId ->
                beans.tenantService.withTenant(tenantId) { init.onTenantInit() }
            }
            init.afterInit()
            applicationService.registerPrettyPrinter(TUser, '${it.fullname ?: it.username}')
            // The admin user is created only when no users exist. failOnError makes an invalid
            // admin setting abort the start.
            if (!TUser.count()) {
                new TUser(username: settings['admin.username'], password: WebServer.hash(settings['admin.password']),
                        fullname: 'Administrator', email: settings['admin.email'], authorities: ['ROLE_NOTIFICATION']).save(flush: true, failOnError: true)
            }
        }

        // Each controller is keyed by its bean name without 'Controller', so
        // 'notificationChannelController' answers under 'notificationChannel', as in the spec's
        // URLs. The web server is handed this class's transaction method.
        webServer = new WebServer(controllers: beans.findAll { it.key.endsWith('Controller') }.collectEntries { [(it.key - 'Controller'): it.value] },
                securityService: beans.securityService, applicationService: applicationService, transaction: this.&transaction)
        // A requested port of 0 lets the server choose a free one, and the port it bound is
        // returned.
        port = webServer.start(settings['server.port'] as int)
        println "Notification back end listening on http://localhost:${port}/"
        this
    }

    // Stands in for the Quartz plugin: EmailSenderJob.triggerNow(data) fires the wired job once
    private void startScheduler() {
        Properties quartz = new Properties()
        quartz['org.quartz.scheduler.instanceName'] = 'notification'
        quartz['org.quartz.threadPool.threadCount'] = '2'
        scheduler = new StdSchedulerFactory(quartz).scheduler
        // The factory ignores the job class in the bundle and always returns a Job that runs the
        // wired emailSenderJob bean inside a new session and transaction. This is why triggerNow
        // can build its job with the bare Job interface.
        scheduler.jobFactory = { bundle, scheduler -> { context -> transaction { beans.emailSenderJob.execute(context) } } as Job } as JobFactory
        scheduler.start()
        // Each call schedules a one-shot job that starts immediately and carries the given map as
        // its JobDataMap.
        EmailSenderJob.metaClass.static.triggerNow = { Map data ->
            scheduler.scheduleJob(JobBuilder.newJob(Job).usingJobData(new JobDataMap(data)).build(), TriggerBuilder.newTrigger().startNow().build())
        }
    }

    def transaction(Closure closure) {
        // Opens a new session and a transaction in it, and returns whatever the closure returns.
        // TUser only serves as a way in to the datastore's transaction.
        datastore.withNewSession { TUser.withTransaction { closure() } }
    }

    /**
     * Stops in reverse order of dependency: first no new requests, then shutdown(true) waits for
     * running jobs, which still need the datastore, and only then is the datastore closed. The
     * null-safe calls let this run after a start that failed partway.
     */
    void stop() {
        webServer?.stop()
        scheduler?.shutdown(true)
        datastore?.close()
    }
}

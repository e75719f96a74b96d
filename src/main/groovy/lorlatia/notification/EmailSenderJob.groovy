/*
 * Quartz job that reads email fields from the merged job data and sends the message synchronously
 * through NotificationService within the tenant named by the tenantId entry.
 */
package lorlatia.notification

import lorlatia.tenants.TenantService
import groovy.util.logging.Slf4j

import org.quartz.JobDataMap
import org.quartz.JobExecutionContext

@Slf4j
class EmailSenderJob {

    def description = 'Sends notification emails'

    TenantService tenantService
    NotificationService notificationService

    def execute(JobExecutionContext context) {
        JobDataMap params = context.getMergedJobDataMap()
        String tenantId = params.get('tenantId')

        // A missing or empty tenantId ends the run silently, so no email is sent and nothing is
        // logged.
        if (!tenantId) {
            return
        }

        // The send runs inside the tenant's context, so the service works with that tenant's data.
        tenantService.withTenant(tenantId) {
            notificationService.sendEmailSynchronous(
                params.get('emailFrom') as String,
                params.get('emailTo') as String,
                params.get('subject') as String,
                params.get('body') as String,
                params.get('text') as Boolean,
                params.get('transportId') as Long)
        }
    }
}

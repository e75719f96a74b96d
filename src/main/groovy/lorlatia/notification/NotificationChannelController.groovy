/*
 * Serves the admin screens for notification channels to users holding ROLE_NOTIFICATION. index
 * builds a filterable, paginated table from the channel service. create and edit open one modal
 * form built by buildForm. The onCreate, onEdit and onDelete handlers write through the service
 * and then return to index. onTestNotification sends a notification on the chosen channel to the
 * current user in the current tenant.
 */
package lorlatia.notification

import lorlatia.elements.ElementsController
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.MultipleCheckbox
import lorlatia.elements.controls.TextField
import lorlatia.elements.style.TextDefault
import lorlatia.security.SecurityService
import lorlatia.tenants.TenantService
import grails.plugin.springsecurity.annotation.Secured

@Secured(['ROLE_NOTIFICATION'])
class NotificationChannelController implements ElementsController {

    TenantService tenantService
    SecurityService securityService
    NotificationChannelService notificationChannelService
    NotificationTransportService notificationTransportService
    NotificationService notificationService

    /**
     * Displays the exception's cause when it has one, else the exception itself, so the underlying
     * error is what reaches the page.
     */
    def handleException(Exception e) {
        display(exception: e.cause ?: e)
    }

    def index() {
        def c = createContent(ContentTable)
        c.with {
            table.with {
                filters.with {
                    addField(class: TextField, id: 'find', label: TextDefault.FIND)
                }
                keys = ['channelId']
                sortable = [name: 'asc']
                columns = ['name', 'transports', 'system']
                actions.defaultAction.text = TextDefault.EDIT
                actions.defaultAction.tooltip = null
                actions.addDefaultAction(controller: 'notificationSubscriber', icon: 'fa-user-group')
                actions.tailAction.text = TextDefault.DELETE
                actions.unsetTailAction()
                actions.addSeparator()
                actions.addAction(
                        action: 'onTestNotification',
                        icon: 'fa-paper-plane',
                        confirmMessage: 'notificationChannel.confirm.test.notification'
                )
                // Channels that cannot be deleted are shown as system channels without a delete action
                eachRow { TableRow row, Map values ->
                    values.system = !values.deletable
                    if (!values.deletable) {
                        row.actions.removeTailAction()
                    }
                }
            }
        }
        // The same filter values feed both the row query and the count, so the rows on a page and
        // the pagination total describe the same filtered set.
        def filters = c.table.filterParams
        c.table.body = notificationChannelService.listAll(filters, params)
        c.table.paginate = notificationChannelService.countAll(filters)
        display(content: c)
    }

    private def buildForm(TNotificationChannel obj = null) {
        // The presence of a channel decides the mode: edit content for an existing channel, create
        // content when called with no argument.
        def c = obj ? createContent(ContentEdit) : createContent(ContentCreate)
        c.form.with {
            validate = TNotificationChannel
            // The name is read-only only when editing a channel that cannot be deleted. For
            // example, a channel with deletable false gets readonly true, while new channels
            // always get false.
            addField(class: TextField, id: 'name', readonly: obj ? !obj.deletable : false)
            addField(class: MultipleCheckbox, id: 'transports', optionsFromRecordset: notificationTransportService.listAll())
        }
        // Only the edit form is prefilled. The create form starts empty.
        if (obj) {
            c.form.values = obj
        }
        c
    }

    def onTestNotification() {
        def t = createTransition()
        def channel = notificationChannelService.get(params.id)
        // The recipient is the logged-in user's username, scoped to the current tenant, with
        // appname supplied as the notification's template values.
        notificationService.notify(securityService.currentUser.username, channel.id, tenantService.currentTenantId, [appname: "Lorlatia"])
        display(transition: t)
    }

    def create() {
        def c = buildForm()
        display(content: c, modal: true)
    }

    def onCreate() {
        def obj = notificationChannelService.create(params)
        // On validation errors the modal stays open showing them; otherwise the view returns to
        // the refreshed channel list.
        if (obj.hasErrors()) {
            display(errors: obj)
        } else {
            display(action: 'index')
        }
    }

    def edit() {
        def obj = notificationChannelService.get(params.id)
        def c = buildForm(obj)
        display(content: c, modal: true)
    }

    def onEdit() {
        def obj = notificationChannelService.update(params)
        if (obj.hasErrors()) {
            display(errors: obj)
        } else {
            display(action: 'index')
        }
    }

    def onDelete() {
        // Delete failures are caught and displayed here directly, instead of through
        // handleException, which would show only the cause where there is one.
        try {
            notificationChannelService.delete(params.id)
            display(action: 'index')
        } catch (Exception e) {
            display(exception: e)
        }
    }
}

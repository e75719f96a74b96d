/*
 * Manages the subscribers of one notification channel: a modal table lists them, and the create
 * and edit forms fill their contact fields from a chosen user account. index builds the table,
 * taking name, telephone, language and e-mail from the linked user whenever a row has a username.
 * create and edit share buildForm, whose username select calls onUserSelect when the form loads
 * and whenever the select changes. onCreate and onEdit attach the channel from the channelId
 * parameter and, on success, reopen the table.
 */
package lorlatia.notification

import lorlatia.core.ApplicationService
import lorlatia.elements.ElementsController
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.EmailField
import lorlatia.elements.controls.Select
import lorlatia.elements.controls.TelephoneField
import lorlatia.elements.controls.TextField
import lorlatia.elements.style.TextDefault
import lorlatia.security.SecurityService
import lorlatia.security.TUser

import grails.plugin.springsecurity.annotation.Secured

/**
 * Every action in this controller requires the ROLE_NOTIFICATION authority.
 */
@Secured('ROLE_NOTIFICATION')
class NotificationSubscriberController implements ElementsController {

    ApplicationService applicationService
    SecurityService securityService
    NotificationChannelService notificationChannelService
    NotificationSubscriberService notificationSubscriberService

    /**
     * Displays the exception's cause when it has one, else the exception itself.
     */
    def handleException(Exception e) {
        display exception: e.cause ?: e
    }

    def index() {
        // A channel is mandatory; the table is scoped to it.
        def channelId = requireParam('channelId')
        def channel = notificationChannelService.get(channelId)

        def c = createContent ContentTable
        c.header.text = channel.name
        c.table.with {
            filters.with {
                addField class: TextField, id: 'find', label: TextDefault.FIND
            }

            sortable = [username: 'asc', fullname: 'asc', email: 'asc']
            columns = ['username', 'fullname', 'email', 'telephone', 'language']

            // Values from a matching user account replace the stored subscriber values. Rows
            // without a username, or whose username matches no user, keep their stored values.
            body.eachRow { TableRow row, Map values ->
                row.cells.language.prettyPrinterProperties.textPrefix = 'default.language'
                if (values.username) {
                    TUser user = securityService.getUserByUsername(values.username)
                    if (user) {
                        values.fullname = user.fullname
                        values.telephone = user.telephone
                        values.language = user.language
                        if (user.email) {
                            return values.email = user.email
                        }
                        // Highlight users without an e-mail address
                        values.email = 'notificationSubscriber.missing.email'
                        return row.textColor = '#cc0000'
                    }
                }
                return null
            }
        }

        // The filter values from the find field get a channel restriction, so only this channel's
        // subscribers are listed and counted.
        def filters = c.table.filterParams
        filters.channel = channelId

        c.table.body = notificationSubscriberService.listAll(filters, params)
        // The count uses the same filters without the paging params, so the page count matches the
        // full result set.
        c.table.paginate = notificationSubscriberService.countAll(filters)

        display content: c, modal: true, wide: true
    }

    private buildForm(TNotificationSubscriber obj = null) {
        // A given record means editing; no record means creating.
        def c = obj ? createContent(ContentEdit) : createContent(ContentCreate)
        c.header.addBackButton()
        c.form.with {
            validate = TNotificationSubscriber
            // The select fires onUserSelect when the form opens and on every change, and submits
            // the form's values with it, so params.username and params.id are available there.
            addField class: Select, id: 'username', optionsFromRecordset: securityService.listUser(),
                    keys: ['username'], onLoad: 'onUserSelect', onChange: 'onUserSelect', submit: ['form']
            addField class: TextField, id: 'fullname'
            addField class: EmailField, id: 'email'
            addField class: TelephoneField, id: 'telephone'
            addField class: Select, id: 'language', optionsFromList: applicationService.languages,
                    textPrefix: 'default.language', defaultValue: currentLanguage, search: false
        }
        // Values are applied after the fields exist, so an existing subscriber fills the form.
        if (obj) c.form.values = obj

        c
    }

    def onUserSelect() {
        def t = createTransition()
        // With a user selected, the contact fields mirror that account and are locked. For
        // example, picking a user whose e-mail is empty still locks the e-mail field, leaving it
        // blank.
        if (params.username) {
            TUser user = securityService.getUserByUsername(params.username)
            t.set 'fullname', 'readonly', true
            t.setValue 'fullname', user.fullname
            t.set 'email', 'readonly', true
            t.setValue 'email', user.email
            t.set 'telephone', 'readonly', true
            t.setValue 'telephone', user.telephone
            t.set 'language', 'readonly', true
            t.setValue 'language', user.language
        } else if (params.id) {
            def subscriber = notificationSubscriberService.get(params.id)
            t.set 'fullname', 'readonly', false
            t.setValue 'fullname', subscriber.fullname
            t.set 'email', 'readonly', false
            t.setValue 'email', subscriber.email
            t.set 'telephone', 'readonly', false
            t.setValue 'telephone', subscriber.telephone
            t.set 'language', 'readonly', false
            t.setValue 'language', subscriber.language
        } else {
            t.set 'fullname', 'readonly', false
            t.setValue 'fullname', null
            t.set 'email', 'readonly', false
            t.setValue 'email', null
            t.set 'telephone', 'readonly', false
            t.setValue 'telephone', null
            t.set 'language', 'readonly', false
            t.setValue 'language', null
        }

        display transition: t
    }

    def create() {
        def c = buildForm()
        display content: c, modal: true, wide: true, closeButton: false
    }

    def onCreate() {
        // The channel is taken from the request, not from the form, which binds the subscriber to
        // the channel shown in index.
        params.channel = requireParam('channelId')
        def obj = notificationSubscriberService.create(params)
        if (obj.hasErrors()) {
            display errors: obj
        } else {
            display action: 'index', modal: true
        }
    }

    def edit() {
        def obj = notificationSubscriberService.get(params.id)
        def c = buildForm(obj)
        display content: c, modal: true, wide: true, closeButton: false
    }

    def onEdit() {
        params.channel = requireParam('channelId')
        def obj = notificationSubscriberService.update(params)
        if (obj.hasErrors()) {
            display errors: obj
        } else {
            display action: 'index', modal: true
        }
    }

    def onDelete() {
        try {
            // Failures here are displayed directly as the caught exception, not through
            // handleException.
            notificationSubscriberService.delete(params.id)
            display action: 'index'
        } catch (Exception e) {
            display exception: e
        }
    }

}

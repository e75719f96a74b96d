/*
 * Serves the admin screens for notification transports to users with ROLE_NOTIFICATION: a
 * filtered, paginated list, a modal create/edit form, delete, and a test email. index fills its
 * table from the transport service. create and edit share buildForm, while onCreate and onEdit
 * leave validation and saving to the service and then show its errors or return to the list.
 * onTest saves the form before sending a test email.
 */
package lorlatia.notification

import lorlatia.commons.email.ConnectionSecurityType
import lorlatia.elements.ElementsController
import lorlatia.elements.components.Separator
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.EmailField
import lorlatia.elements.controls.NumberField
import lorlatia.elements.controls.PasswordField
import lorlatia.elements.controls.Select
import lorlatia.elements.controls.TextField
import lorlatia.elements.style.TextDefault
import lorlatia.security.SecurityService
import grails.plugin.springsecurity.annotation.Secured

@Secured('ROLE_NOTIFICATION')
class NotificationTransportController implements ElementsController {

	SecurityService securityService

	NotificationService notificationService
	NotificationTransportService notificationTransportService

	def handleException(Exception e) {
		return display(exception: e.cause ?: e)
	}

	def index() {
		def c = createContent(ContentTable)
		c.with{
			table.with{
				sortable = [ name: 'asc' ]
				columns = ['name', 'type', 'system']
				actions.defaultAction.text = TextDefault.EDIT
				// Non-deletable transports are shown as system entries and lose their tail row
				// action.
				body.eachRow { TableRow row, Map values ->
					row.cells.type.tag = true
					values.system = !values.deletable
					if(!values.deletable){
						row.actions.removeTailAction()
					}
				}
			}
		}
		// The same filters feed listAll and countAll, so the page rows and the pagination total
		// agree.
		def filters = c.table.filterParams
		c.table.body = notificationTransportService.listAll(filters, params)
		c.table.paginate = notificationTransportService.countAll(filters)
		return display(content: c)
	}

	/**
	 * With no argument this builds a create form; given a transport, it builds an edit form whose
	 * name and type are readonly if the transport isn't deletable.
	 */
	private def buildForm(TNotificationTransport obj = null) {
		def c = obj? createContent(ContentEdit) : createContent(ContentCreate)
		c.form.with{
			validate = TNotificationTransport
			addField(class: TextField,         id: 'name',       readonly: obj? !obj.deletable : false, cols: 6)
			addField(class: Select,            id: 'type',       optionsFromEnum: NotificationTransportType, search: false, readonly: obj? !obj.deletable : false, cols: 6)
			addField(class: TextField,         id: 'host')
			addField(class: Select,            id: 'security',   optionsFromEnum: ConnectionSecurityType, search: false, onChange: 'onConnectionSecurityChange', cols: 6)
			// 25 is only the starting port; choosing a security type overwrites it through
			// onConnectionSecurityChange.
			addField(class: NumberField,       id: 'port',       defaultValue: 25, cols: 6)
			addField(class: TextField,         id: 'username',   cols: 6)
			addField(class: PasswordField,     id: 'password',   cols: 6)
			addField(class: EmailField,        id: 'emailFrom')
			addField(class: Separator,         id: 'test.transport', icon: 'fa-envelope-circle-check')
			// emailTo is nullable, so a normal save never requires it; its action submits the
			// whole form to onTest.
			addField(class: EmailField,        id: 'emailTo',     nullable: true).component
				.addAction(action: 'onTest', submit: 'form', icon: 'fa-paper-plane', loading: true)
		}
		if(obj){
			c.form.values = obj
			def user = securityService.currentUser
			// On edit, the test recipient starts as the current user's email.
			c.form['emailTo'].value = user.email
		}
		return c
	}

	def onTest(){
		if(params.type != NotificationTransportType.EMAIL as String){
			display()
			return
		}
		if(!params.emailTo){
			return display(errors: [emailTo: 'nullable'])
		}
		// The form is saved first, so the test runs with the values just entered, and validation
		// errors stop it before anything is sent.
		def obj = notificationTransportService.update(params)
		if(obj.hasErrors()){
			return display(errors: obj)
		}
		notificationService.sendEmailSynchronous(null, params.emailTo as String, 'EMAIL TEST', "Test email from ${baseUrl}", true, params.id as Long)
		return display(message: 'notificationTransport.test.email.sent', action: 'edit', params: [ id: params.id ])
	}

	def onConnectionSecurityChange(){
		def t = createTransition()
		// An empty selection leaves the port as it is.
		if(params.security){
			def security = params.security as ConnectionSecurityType
			t.setValue('port', security.port)
		}
		return display(transition: t)
	}

	def create() {
		def c = buildForm()
		return display(content: c, modal: true)
	}

	def onCreate() {
		def obj = notificationTransportService.create(params)
		if(obj.hasErrors()){
			return display(errors: obj)
		}
		return display(action: 'index')
	}

	def edit() {
		def obj = notificationTransportService.get(params.id)
		def c = buildForm(obj)
		return display(content: c, modal: true)
	}

	def onEdit() {
		def obj = notificationTransportService.update(params)
		if(obj.hasErrors()){
			return display(errors: obj)
		}
		return display(action: 'index')
	}

	def onDelete() {
		try{
			notificationTransportService.delete(params.id)
			return display(action: 'index')
		}catch(Exception e){
			return display(exception: e)
		}
	}
}

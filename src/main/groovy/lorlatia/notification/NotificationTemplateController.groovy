/*
 * Serves the admin screens for notification templates and their per-language translations, open
 * only to ROLE_NOTIFICATION. The index lists templates with their translation flags; create and
 * onCreate build a new template seeded with an English translation; edit opens a modal table of
 * translations, from which createTranslation and editTranslation open forms whose on* handlers
 * save them. Every data read and write goes through NotificationTemplateService, while
 * ApplicationService supplies the context path for flag images and the language list. Handlers
 * answer with display(errors:) when validation fails and otherwise return to index or edit.
 */
package lorlatia.notification

import lorlatia.core.ApplicationService
import lorlatia.elements.ElementsController
import lorlatia.elements.components.TableRow
import lorlatia.elements.contents.ContentCreate
import lorlatia.elements.contents.ContentEdit
import lorlatia.elements.contents.ContentTable
import lorlatia.elements.controls.Checkbox
import lorlatia.elements.controls.Select
import lorlatia.elements.controls.TextField
import lorlatia.elements.controls.Textarea
import lorlatia.elements.style.TextDefault

import grails.plugin.springsecurity.annotation.Secured

@Secured("ROLE_NOTIFICATION")
class NotificationTemplateController implements ElementsController {

	ApplicationService applicationService
	NotificationTemplateService notificationTemplateService

	def index() {
		def c = createContent(ContentTable)
		c.with {
			table.with {
				filters.with {
					addField(class: TextField, id: "find", label: TextDefault.FIND)
				}
				// The row key is named templateId because edit and the translation actions read it
				// with requireParam("templateId").
				keys = ['templateId']
				sortable = [name: 'asc']
				columns = ['name', 'translations', 'html']
				actions.defaultAction.text = "notificationTemplate.translations"
				actions.defaultAction.icon = "fa-earth-americas"
				// Runs one translation query per displayed row and renders each language as a flag
				// image plus its localized label; a template with en and it translations shows two
				// such entries joined by ", ".
				body.eachRow { TableRow row, Map values ->
					values.translations = notificationTemplateService.listTranslation(template: values.id)
					row.cells.translations.html = values.translations.collect { "<i><img class=\"notification-lang\" src=\"${applicationService.contextPath}/assets/libs/flags/${it['language']}.svg\"></i><span>${message('default.language.' + it['language'])}</span>" }.join(', ')
				}
			}
		}
		// The same filter params go to listAll and countAll so the pagination total matches the
		// filtered rows.
		def filters = c.table.filterParams
		c.table.body = notificationTemplateService.listAll(filters, params)
		c.table.paginate = notificationTemplateService.countAll(filters)

		display content: c
	}

	/**
	 * Build the form for creating an item
	 */
	private def buildForm() {
		def c = createContent(ContentCreate)

		c.form.with {
			validate = TNotificationTemplate
			addField(class: TextField, id: "name", cols: 9)
			addField(class: Checkbox, id: "html", cols: 3)
			addField(class: TextField, id: "availableParams", monospace: true, nullable: false, help: "notificationTemplate.availableParams.help")
		}

		return c
	}

	/**
	 * Build the form for editing a notification template
	 */
	private def buildEditForm(TNotificationTemplate obj = null) {
		// Lists the translations of the given template, sorted by language, with the header's next
		// button leading to createTranslation.
		def c = createContent(ContentTable)
		c.header.addCloseButton(controller: "notificationTemplate", action: "index")
		c.header.nextButton.action = "createTranslation"
		c.table.with {
			sortable = [language: 'asc']
			columns = ['language', 'subject']
			actions.defaultAction.action = "editTranslation"
			actions.tailAction.action = "onDeleteTranslation"
			body.eachRow { TableRow row, Map values ->
				row.cells.language.html = "<i><img class=\"notification-lang\" src=\"${applicationService.contextPath}/assets/libs/flags/${values.language}.svg\"></i><span>${message('default.language.' + values.language)}</span>"
				// English rows lose their delete action; onCreate always seeds an English
				// translation, so this keeps one in place.
				if (values.language == "en") {
					row.actions.removeTailAction()
				}
			}
			body = notificationTemplateService.listTranslation([template: obj.id], params)
		}

		return c
	}

	def create() {
		def c = buildForm()

		return display(content: c, modal: true)
	}

	def onCreate() {
		String availableParams = params.availableParams
		// Splits the comma list and trims each entry, so "user, link" becomes ['user', 'link']; an
		// empty input gives an empty list, which is falsy and takes the branch below.
		params.availableParams = availableParams.tokenize(",").collect { it.trim() }
		if (!params.availableParams) {
			// With no parameters the template is only validated, never created, so the form shows
			// the validation errors.
			def obj = notificationTemplateService.validate(params)
			display(errors: obj)
			return
		}
		// Seeds a placeholder English translation whose subject and body are just 'en', to be
		// edited later.
		params.translations = [[language: 'en', subject: 'en', body: 'en']]
		def obj = notificationTemplateService.create(params)
		if (obj.hasErrors()) {
			return display(errors: obj)
		}

		display(action: "index")
	}

	/**
	 * Any exception from the delete is shown to the user instead of propagating.
	 */
	def onDelete() {
		try {
			notificationTemplateService.delete(params.id)
			return display(action: "index")
		}
		catch (Exception e) {
			display(exception: e)
		}
	}

	/**
	 * Build the form for creating a new translation or editing an existing one
	 */
	private def buildTranslationForm(TNotificationTemplate template, TNotificationTemplateTranslation translation = null) {
		def c = null
		// A given translation selects the edit form posting to onEditTranslation; otherwise a
		// create form posting to onCreateTranslation.
		if (translation) {
			c = createContent(ContentEdit)
			c.header.nextButton.action = "onEditTranslation"
		}
		else {
			c = createContent(ContentCreate)
			c.header.nextButton.action = "onCreateTranslation"
		}
		c.header.addBackButton(action: "edit", animate: "back")

		// Single quotes keep Groovy from interpolating, so ['user', 'link'] renders literally as
		// "${user}, ${link}" for the user to copy into subject or body.
		String availableParams = '${' + template.availableParams.join( '}, ${') + '}'

		c.form.with {
			validate = TNotificationTemplateTranslation
			// Language is read-only while editing, so an existing translation cannot change its
			// language.
			addField(class: Select, id: "language", optionsFromList: applicationService.languages, renderTextPrefix:false, prettyPrinter:'LANGUAGE_FLAG', readonly: translation, cols: 9)
			addField(class: Checkbox, id: "template.html", defaultValue: template.html, cols: 3)
			addField(class: TextField, id: "subject", monospace: true)
			addField(class: Textarea, id: "body", monospace: true, encode:true, rows: 6)
			addField(class: TextField, id: "availableParamsGlobal", value: '${appName}, ${appUrl}', monospace: true, readonly: true, cols: 3)
			addField(class: TextField, id: "availableParams", value: availableParams, monospace: true, readonly: true, cols: 9)
		}

		if (translation){
			// Prefills the form only when editing; the create form starts empty apart from the
			// defaults above.
			c.form.values = translation
		}
		
		return c
	}

	def edit() {
		def templateId = requireParam("templateId")
		TNotificationTemplate obj = notificationTemplateService.get(templateId)
		def c = buildEditForm(obj)

		// The animate param is passed through so the back button of the translation form can slide
		// back into this view.
		return display(content: c, modal: true, wide: true, closeButton: false, animate: params.animate)
	}

	def createTranslation() {
		def templateId = requireParam("templateId")
		def template = notificationTemplateService.get(templateId)
		def c = buildTranslationForm(template)

		return display(content: c, modal: true, wide: true, closeButton: false)
	}

	/**
	 * Saves a new translation and returns to the edit modal so its table shows the added row.
	 */
	def onCreateTranslation() {
		// Feed form params
		params.template = requireParam("templateId")

		// This field is "encoded" to be displayed as HTML discribed with "<>". But it cannot be used as it. So when we get it in return, we have to decode it.
		params.body = Textarea.decodeText(params.body)

		def obj = notificationTemplateService.createTranslation(params)
		if (obj.hasErrors()) {
			return display(errors: obj)
		}

		display(action: "edit", modal: true)
	}

	def editTranslation() {
		def templateId = requireParam("templateId")
		def template = notificationTemplateService.get(templateId)
		// The translation is looked up by the row's id, while the template comes from templateId
		// to fill the parameter hints.
		def translation = notificationTemplateService.getTranslation(params.id)
		def c = buildTranslationForm(template, translation)

		return display(content: c, modal: true, wide: true, closeButton: false)
	}

	def onEditTranslation() {
		// This field is "encoded" to be displayed as HTML discribed with "<>". But it cannot be used as it. So when we get it in return, we have to decode it.
		params.body = Textarea.decodeText(params.body)

		// On success the view goes back to the edit modal listing the template's translations.
		def obj = notificationTemplateService.updateTranslation(params)
		if (obj.hasErrors()) {
			return display(errors: obj)
		}

		return display(action: "edit", modal: true)
	}

	/**
	 * Deletion failures are shown through display(exception:) rather than leaving the modal.
	 */
	def onDeleteTranslation() {
		try {
			notificationTemplateService.deleteTranslation(params.id)
			return display(action: "edit", modal: true)
		}
		catch (Exception e) {
			display(exception: e)
		}
	}

}

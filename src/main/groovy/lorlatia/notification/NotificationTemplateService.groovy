/*
 * Looks up, lists, creates and deletes the notification templates of the current tenant and their
 * per-language translations, and renders them. Each translation's subject and body are compiled
 * with SimpleTemplateEngine into a NotificationTemplate holder kept per tenant, template name and
 * language; a language without a translation falls back to the template's first translation.
 */
package lorlatia.notification

import lorlatia.exceptions.ArgsException
import lorlatia.tenants.TenantService

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import groovy.text.SimpleTemplateEngine

import java.util.concurrent.ConcurrentHashMap

@CurrentTenant
class NotificationTemplateService {

    TenantService tenantService

    private final SimpleTemplateEngine engine = new SimpleTemplateEngine()
    /**
     * Compiled templates are held in memory only and shared across threads. After a restart the
     * cache stays empty until registerAllTemplates or a save fills it. A key looks like
     * 't1_DEFAULT_en'.
     */
    private final Map<String, NotificationTemplate> templates = new ConcurrentHashMap<>()

    /**
     * Each filter that is present narrows the query further (AND). With an empty or null map,
     * every template of the tenant is returned.
     */
    private DetachedCriteria<TNotificationTemplate> buildQuery(Map filters) {
        def query = TNotificationTemplate.where { }
        if (filters) {
            // id is compared against null so that an id of 0 still filters, while an empty name or
            // find is skipped because it is falsy.
            if (filters.id != null) {
                query = query.where { eq('id', filters.id as Long) }
            }
            if (filters.name) {
                query = query.where { eq('name', filters.name) }
            }
            if (filters.find) {
                // '*' works as a wildcard: find 'wel*me' becomes ilike '%wel%me%', which matches
                // case-insensitively anywhere in the name.
                String search = filters.find.replaceAll('\\*', '%')
                query = query.where { ilike('name', "%${search}%") }
            }
        }
        return query
    }

    TNotificationTemplate get(Serializable id) {
        return buildQuery(id: id).get()
    }

    TNotificationTemplate getByName(String name) {
        return buildQuery(name: name).get()
    }

    List<TNotificationTemplate> listAll(Map filters = [:], Map params = [:]) {
        return buildQuery(filters).list(params)
    }

    Integer countAll(Map filters = [:]) {
        return buildQuery(filters).count()
    }

    /**
     * The translations are given as a list of maps, e.g. [[language: 'en', subject: ..., body: ...]].
     */
    TNotificationTemplate create(Map args = [:]) {
        // With failOnError false, a failed save returns the object carrying its errors instead of
        // throwing, so callers check hasErrors. The caller's map is changed in place.
        if (args.failOnError == null) {
            args.failOnError = false
        }
        // The translations are removed before the map constructor binds args, then each one is
        // attached through addToTranslations so that it belongs to this template.
        List<Map> translations = args.remove('translations') ?: []
        TNotificationTemplate obj = new TNotificationTemplate(args)
        translations.each { obj.addToTranslations(new TNotificationTemplateTranslation(it)) }
        obj.save(flush: true, failOnError: args.failOnError)
        // Compiling only after an error-free save keeps unsaved text out of the cache.
        if (!obj.hasErrors()) {
            obj.translations.each { compile(it) }
        }
        return obj
    }

    /**
     * Validates without saving; a template must name its available params.
     */
    TNotificationTemplate validate(Map params) {
        TNotificationTemplate obj = new TNotificationTemplate(params)
        obj.validate()
        // Beyond the domain constraints, an empty or missing availableParams is rejected with the
        // 'nullable' code.
        if (!obj.availableParams) {
            obj.errors.rejectValue('availableParams', 'nullable')
        }
        return obj
    }

    void delete(Serializable id) {
        TNotificationTemplate obj = get(id)
        // The cache keys are computed while the template and its translations are still loaded.
        // The cache is cleared only after the delete succeeds, so a failed delete leaves it as it
        // was.
        List<String> keys = obj.translations.collect { key(obj.name, it.language) }
        obj.delete(flush: true, failOnError: true)
        templates.keySet().removeAll(keys)
    }

    TNotificationTemplateTranslation createTranslation(Map args = [:]) {
        if (args.failOnError == null) {
            args.failOnError = false
        }
        TNotificationTemplateTranslation obj = new TNotificationTemplateTranslation(args)
        obj.template?.addToTranslations(obj)
        obj.save(flush: true, failOnError: args.failOnError)
        if (!obj.hasErrors()) {
            compile(obj)
        }
        return obj
    }

    TNotificationTemplateTranslation getTranslation(Serializable id) {
        return TNotificationTemplateTranslation.get(id)
    }

    TNotificationTemplateTranslation updateTranslation(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) {
            args.failOnError = false
        }
        TNotificationTemplateTranslation obj = getTranslation(id)
        // Bulk-binds every given property onto the loaded translation. A successful save
        // recompiles it, replacing the cached entry under the same key.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        if (!obj.hasErrors()) {
            compile(obj)
        }
        return obj
    }

    void deleteTranslation(Serializable id) {
        TNotificationTemplateTranslation obj = getTranslation(id)
        // The key is taken before removeFromTranslations, which can detach the translation from
        // its template.
        String compiled = key(obj.template.name, obj.language)
        obj.template.removeFromTranslations(obj)
        obj.delete(flush: true, failOnError: true)
        templates.remove(compiled)
    }

    List<TNotificationTemplateTranslation> listTranslation(Map filters = [:], Map params = [:]) {
        return TNotificationTemplateTranslation.where { template.id == (filters.template as Long) }.list(params)
    }

    /**
     * Compiles every translation of the current tenant, which refills that tenant's part of the
     * cache from the database.
     */
    void registerAllTemplates() {
        TNotificationTemplateTranslation.list().each { compile(it) }
    }

    String renderSubject(String name, String language, Map params) {
        return render(name, language).subject.make(params).toString()
    }

    String renderBody(String name, String language, Map params) {
        return render(name, language).body.make(params).toString()
    }

    /**
     * For example, if template 'DEFAULT' has only 'en' and 'it' is asked for, the '_it' key misses
     * and the first translation's key '_en' is used. If the template is unknown, has no
     * translations, or its fallback was never compiled, an ArgsException is thrown.
     */
    private NotificationTemplate render(String name, String language) {
        NotificationTemplate compiled = templates[key(name, language)]
        if (!compiled) {
            TNotificationTemplateTranslation first = getByName(name)?.translations?.first()
            compiled = first ? templates[key(name, first.language)] : null
        }
        if (!compiled) {
            throw new ArgsException("Notification template '${name}' has no translation.")
        }
        return compiled
    }

    private void compile(TNotificationTemplateTranslation translation) {
        // SimpleTemplateEngine compiles the text with ${...} placeholders, which renderSubject and
        // renderBody fill from their params map through make.
        templates[key(translation.template.name, translation.language)] = new NotificationTemplate(
                subject: engine.createTemplate(translation.subject),
                body: engine.createTemplate(translation.body))
    }

    private String key(String name, String language) {
        // The tenant id prefix keeps templates with the same name in different tenants apart.
        return tenantService.currentTenantId + '_' + name + '_' + language
    }
}

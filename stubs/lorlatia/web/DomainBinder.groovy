/*
 * Stand-in for the web framework's data binding of GORM entities: the map constructor and
 * `entity.properties = map` bind request values onto persistent properties, converting strings to
 * numbers, booleans and enums, and ids to the associated records; a dotted key binds onto the
 * associated record. Other keys are ignored.
 */
package lorlatia.web

import org.grails.datastore.mapping.model.MappingContext
import org.grails.datastore.mapping.model.PersistentEntity
import org.grails.datastore.mapping.model.PersistentProperty
import org.grails.datastore.mapping.model.types.Association
import org.grails.datastore.mapping.model.types.Basic
import org.grails.datastore.mapping.model.types.ToOne

class DomainBinder {

    static void install(MappingContext mappingContext) {
        mappingContext.persistentEntities.each { PersistentEntity entity ->
            Class type = entity.javaClass
            type.metaClass.constructor = { Map args ->
                def obj = type.getDeclaredConstructor().newInstance()
                bind(entity, obj, args)
                obj
            }
            type.metaClass.setProperties = { Map args -> bind(entity, delegate, args) }
        }
    }

    // A dotted key such as template.html binds onto the associated record, after the plain keys
    private static void bind(PersistentEntity entity, Object obj, Map args) {
        args.sort { (it.key as String).contains('.') }.each { key, value ->
            List<String> path = (key as String).split('\\.', 2).toList()
            PersistentProperty property = entity.getPropertyByName(path[0])
            if (path.size() == 2 && property instanceof ToOne && obj[path[0]]) {
                bind(property.associatedEntity, obj[path[0]], [(path[1]): value])
            } else if (property && path.size() == 1 && key != 'version') {
                obj[key as String] = convert(property, value)
            }
        }
    }

    private static Object convert(PersistentProperty property, Object value) {
        if (property instanceof Basic) {
            return value instanceof Collection ? value.toSet() : value ? [value].toSet() : null
        }
        if (property instanceof ToOne) {
            return record(property, value)
        }
        if (property instanceof Association) {
            return (value instanceof Collection || value instanceof Object[] ? value : value ? [value] : []).collect { record(property, it) }.toSet()
        }
        value = value instanceof List ? value[0] : value
        if (!(value instanceof CharSequence)) {
            return value
        }
        String text = value.toString()
        Class type = property.type
        if (type == Boolean || type == boolean) {
            return text in ['true', 'on', '1']
        }
        if (text == '') {
            return null
        }
        type.isEnum() ? Enum.valueOf(type, text) : Number.isAssignableFrom(type) ? text.asType(type) : text
    }

    private static Object record(Association property, Object value) {
        Class type = property.associatedEntity.javaClass
        value instanceof CharSequence || value instanceof Number ? (value ? type.get(value as Long) : null) : value
    }
}

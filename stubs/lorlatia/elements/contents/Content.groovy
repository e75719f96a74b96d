/*
 * Part of the stand-in for the lorlatia.elements UI framework: the header and form that screens
 * are built from, answered as maps.
 */
package lorlatia.elements.contents

import org.grails.datastore.gorm.GormEnhancer
import lorlatia.elements.controls.Control

abstract class Content {
    final Header header = new Header()

    abstract Map toMap()
}

class Header {
    String text
    final List<Map> buttons = []
    final Map nextButton = [:]

    void addBackButton(Map args = [:]) {
        buttons << [button: 'back'] + args
    }

    void addCloseButton(Map args = [:]) {
        buttons << [button: 'close'] + args
    }

    Map toMap() {
        [text: text, buttons: buttons, nextButton: nextButton]
    }
}

class Form {
    Class validate
    final List<Control> fields = []
    def id

    Control addField(Map args) {
        Control field = args['class'].getDeclaredConstructor().newInstance()
        field.id = args.id
        field.value = args.value
        field.options = args.findAll { !(it.key in ['class', 'id', 'value']) }
        fields << field
        field
    }

    Control getAt(String id) {
        fields.find { it.id == id }
    }

    // Fills each field that the entity or map holds, following dotted ids; records become their ids
    void setValues(def values) {
        id = values.id
        fields.each { field ->
            List<String> path = field.id.tokenize('.')
            def holder = path.init().inject(values) { v, name -> v?."$name" }
            if (holder instanceof Map ? holder.containsKey(path.last()) : holder?.hasProperty(path.last())) {
                def value = holder[path.last()]
                field.value = value instanceof Collection ? value.collect { idOf(it) } : idOf(value)
            }
        }
    }

    private static idOf(value) {
        value instanceof Enum ? value.name() : value?.hasProperty('id') && value.hasProperty('version') ? value.id : value
    }

    // A field is required when its nullable option says so, else by the validated class's constraints
    Map toMap() {
        Map constrained = validate ? GormEnhancer.findValidationApi(validate).validator.constrainedProperties : [:]
        [id: id, fields: fields.collect { field ->
            def nullable = field.options.nullable != null ? field.options.nullable : constrained[field.id]?.nullable
            field.toMap() + [required: nullable == false]
        }]
    }
}

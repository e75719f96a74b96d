/*
 * Part of the stand-in for the lorlatia.elements UI framework: the form controls. Each keeps its
 * id, value, the options the controller passed and its actions, and answers them as a map.
 */
package lorlatia.elements.controls

import lorlatia.core.PrettyPrinter

class Control {
    String id
    def value
    Map options = [:]
    final List<Map> actions = []

    Control getComponent() {
        this
    }

    void addAction(Map action) {
        actions << action
    }

    Map toMap() {
        [control: getClass().simpleName, id: id, value: value != null ? value : options.defaultValue, actions: actions] +
                options.findAll { !it.key.startsWith('optionsFrom') && it.key != 'defaultValue' }
                        .collectEntries { k, v -> [(k): k == 'readonly' ? v as boolean : v] } // readonly may be a record
    }
}

class TextField extends Control {}

class NumberField extends Control {}

class PasswordField extends Control {}

class EmailField extends Control {}

class TelephoneField extends Control {}

class Checkbox extends Control {}

class Select extends Control {

    // Options from an enum, from records shown through PrettyPrinter, or from a list
    List<Map> getItems() {
        if (options.optionsFromEnum) {
            return options.optionsFromEnum.values().collect { [value: it.name(), text: PrettyPrinter.print(it)] }
        }
        if (options.optionsFromRecordset != null) {
            String key = options.keys ? options.keys[0] : 'id'
            return options.optionsFromRecordset.collect { [value: it[key], text: PrettyPrinter.print(it)] }
        }
        options.optionsFromList.collect {
            [value: it, text: options.textPrefix ? PrettyPrinter.message("${options.textPrefix}.${it}") : PrettyPrinter.print(it, options.prettyPrinter)]
        }
    }

    Map toMap() {
        super.toMap() + [items: items]
    }
}

class MultipleCheckbox extends Select {}

class Textarea extends Control {

    private static final Map<String, String> ENTITIES = ['&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;']

    // With encode, the text is sent HTML-escaped and comes back through decodeText
    static String decodeText(String text) {
        ENTITIES.entrySet().toList().reverse().inject(text) { String t, entry -> t?.replace(entry.value, entry.key) }
    }

    Map toMap() {
        Map map = super.toMap()
        if (options.encode && map.value instanceof String) {
            map.value = ENTITIES.inject(map.value) { String t, entry -> t.replace(entry.key, entry.value) }
        }
        map
    }
}

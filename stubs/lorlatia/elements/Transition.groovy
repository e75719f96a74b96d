/*
 * Part of the stand-in for the lorlatia.elements UI framework: changes to the fields of the form
 * on screen, answered as a list of steps.
 */
package lorlatia.elements

class Transition {
    final List<Map> steps = []

    void set(String field, String property, Object value) {
        steps << [field: field, property: property, value: value]
    }

    void setValue(String field, Object value) {
        set(field, 'value', value)
    }
}

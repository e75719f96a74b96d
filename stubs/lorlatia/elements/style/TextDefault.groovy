/*
 * Part of the stand-in for the lorlatia.elements UI framework: message codes of common labels.
 */
package lorlatia.elements.style

class TextDefault {
    static final String FIND = 'default.find'
    static final String EDIT = 'default.edit'
    static final String DELETE = 'default.delete'
}

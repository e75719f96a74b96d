/*
 * Part of the stand-in for the lorlatia.elements UI framework: a screen with a form for a new
 * record.
 */
package lorlatia.elements.contents

class ContentCreate extends Content {
    final Form form = new Form()

    Map toMap() {
        [content: getClass().simpleName, header: header.toMap(), form: form.toMap()]
    }
}

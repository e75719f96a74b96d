/*
 * Part of the stand-in for the lorlatia.elements UI framework: a screen with a form for an
 * existing record.
 */
package lorlatia.elements.contents

class ContentEdit extends ContentCreate {
}

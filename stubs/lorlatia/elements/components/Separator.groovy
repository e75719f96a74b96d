/*
 * Part of the stand-in for the lorlatia.elements UI framework: a titled separator between form
 * fields.
 */
package lorlatia.elements.components

import lorlatia.elements.controls.Control

class Separator extends Control {
}

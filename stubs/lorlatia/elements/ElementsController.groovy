/*
 * Stand-in for the lorlatia.elements UI framework's controller trait: instead of rendering pages
 * in a browser, display(...) answers a JSON-ready map of what it receives.
 */
package lorlatia.elements

import lorlatia.core.PrettyPrinter
import lorlatia.exceptions.ArgsException

trait ElementsController {

    Map getParams() {
        ElementsRequest.current.get().params
    }

    def requireParam(String name) {
        ArgsException.requireArgument(params, name)
    }

    String message(String code, List args = []) {
        PrettyPrinter.message(code, args)
    }

    String getCurrentLanguage() {
        ElementsRequest.current.get().language
    }

    String getBaseUrl() {
        ElementsRequest.current.get().baseUrl
    }

    def createContent(Class type) {
        type.getDeclaredConstructor().newInstance()
    }

    Transition createTransition() {
        new Transition()
    }

    Map display(Map args = [:]) {
        Map result = args.findAll { it.key in ['modal', 'wide', 'closeButton', 'animate', 'action', 'controller', 'params'] }
        if (args.content) result.content = args.content.toMap()
        if (args.transition) result.transition = args.transition.steps
        if (args.message) result.message = message(args.message as String)
        if (args.containsKey('exception')) result.exception = args.exception ? (args.exception.message ?: args.exception.class.name) : null
        if (args.errors instanceof Map) {
            result.errors = args.errors
        } else if (args.errors) {
            result.errors = args.errors.errors.fieldErrors.collectEntries { [(it.field): message(it.code)] }
        }
        ElementsRequest.current.get().result = result
    }
}

/*
 * Part of the stand-in for the lorlatia.elements UI framework: the request an action runs in (its
 * parameters, the user's language, the base URL) and what display(...) answered, per thread.
 */
package lorlatia.elements

class ElementsRequest {
    static final ThreadLocal<ElementsRequest> current = new ThreadLocal<>()

    Map params = [:]
    String language = 'en'
    String baseUrl
    Map result = [:]
}

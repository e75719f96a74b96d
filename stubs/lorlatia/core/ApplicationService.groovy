/*
 * Stand-in for the framework's lorlatia.core.ApplicationService: the application's settings,
 * application-wide attributes, languages, registered features and pretty printers.
 */
package lorlatia.core

import java.util.concurrent.ConcurrentHashMap

class ApplicationService {

    String applicationName
    String baseUrl
    String contextPath = ''
    List<String> languages = ['en', 'it']
    final List<Map> features = []

    private final Map<String, Object> attributes = new ConcurrentHashMap<>()

    def getAttribute(String name) {
        attributes[name]
    }

    void setAttribute(String name, Object value) {
        attributes[name] = value
    }

    void registerFeature(Map feature) {
        features << feature
    }

    void registerPrettyPrinter(Class type, String pattern) {
        PrettyPrinter.register(type.name, pattern)
    }

    void registerPrettyPrinter(String name, String pattern) {
        PrettyPrinter.register(name, pattern)
    }
}

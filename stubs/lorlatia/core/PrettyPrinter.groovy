/*
 * Stand-in for the framework's lorlatia.core.PrettyPrinter: shows a value through the Groovy
 * template pattern registered for its class or name (over `it`), and a message code through
 * messages.properties, else the code itself.
 */
package lorlatia.core

import groovy.text.SimpleTemplateEngine
import groovy.text.Template

import java.util.concurrent.ConcurrentHashMap

class PrettyPrinter {

    private static final Map<String, Template> patterns = new ConcurrentHashMap<>()
    private static final SimpleTemplateEngine engine = new SimpleTemplateEngine()
    private static final Properties messages = new Properties()

    static {
        InputStream stream = PrettyPrinter.getResourceAsStream('/messages.properties')
        if (stream) {
            stream.withReader('UTF-8') { messages.load(it) }
        }
    }

    static void register(String name, String pattern) {
        patterns[name] = engine.createTemplate(pattern)
    }

    static String message(String code, List args = []) {
        String text = messages.getProperty(code)
        text == null ? code : new java.text.MessageFormat(text).format(args as Object[])
    }

    static String print(Object value, String prettyPrinter = null) {
        if (value == null) {
            return ''
        }
        Template pattern = prettyPrinter ? patterns[prettyPrinter] : findPattern(value.getClass())
        if (pattern) {
            return pattern.make(it: value).toString()
        }
        if (value instanceof Collection) {
            return value.collect { PrettyPrinter.print(it) }.join(', ')
        }
        if (value instanceof Enum) {
            return value.name()
        }
        value instanceof CharSequence ? message(value as String) : value.toString()
    }

    // A Hibernate proxy is a subclass of the entity, so the superclasses are looked up as well
    private static Template findPattern(Class type) {
        for (Class c = type; c; c = c.superclass) {
            if (patterns[c.name]) {
                return patterns[c.name]
            }
        }
        null
    }
}

/*
 * Stand-in for the framework's lorlatia.exceptions.ArgsException: an argument error, with the
 * check that a named argument is present.
 */
package lorlatia.exceptions

class ArgsException extends RuntimeException {

    ArgsException(String message) {
        super(message)
    }

    /**
     * Returns args[name], or throws when it is missing.
     */
    static def requireArgument(Map args, String name) {
        def value = args?.get(name)
        if (value == null || value == '') {
            throw new ArgsException("Argument '${name}' is required.")
        }
        value
    }
}

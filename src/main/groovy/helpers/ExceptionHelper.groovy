/*
 * Turns an exception's stack trace into text for the log.
 */
package helpers

class ExceptionHelper {
    static String stacktrace(Throwable ex) {
        StringWriter sw = new StringWriter()
        ex.printStackTrace(new PrintWriter(sw))
        return sw.toString()
    }
}

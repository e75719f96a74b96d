/*
 * Stand-in for the web framework and the sign-in service: the JDK's HTTP server routes
 * /{controller}/{action} with query or form parameters to the controllers' public actions and
 * answers display(...) as JSON. Users sign in with HTTP Basic against TUser rows (SHA-256 password
 * hashes); @Secured is enforced with 401 and 403. GET / lists the features the user may open.
 */
package lorlatia.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import grails.plugin.springsecurity.annotation.Secured
import groovy.json.JsonOutput
import lorlatia.core.ApplicationService
import lorlatia.elements.ElementsRequest
import lorlatia.security.SecurityService
import lorlatia.security.TUser

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.concurrent.Executors

class WebServer {

    Map<String, Object> controllers
    SecurityService securityService
    ApplicationService applicationService
    /** Runs a closure in a GORM session and transaction */
    Closure transaction

    private HttpServer server

    int start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { HttpExchange exchange -> handle(exchange) }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        server.address.port
    }

    void stop() {
        server.stop(0)
        server.executor.shutdown()
    }

    static String hash(String password) {
        password.digest('SHA-256')
    }

    private void handle(HttpExchange exchange) {
        List answer
        try {
            answer = transaction { route(exchange) }
        } catch (Exception e) {
            answer = [500, [exception: e.message ?: e.class.name]]
        } finally {
            securityService.currentUser = null
        }
        byte[] bytes = JsonOutput.toJson(answer[1]).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json; charset=UTF-8')
        if (answer[0] == 401) {
            exchange.responseHeaders.add('WWW-Authenticate', 'Basic realm="notification"')
        }
        exchange.sendResponseHeaders(answer[0] as int, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private List route(HttpExchange exchange) {
        TUser user = signIn(exchange.requestHeaders.getFirst('Authorization'))
        securityService.currentUser = user
        List<String> path = exchange.requestURI.path.tokenize('/')
        if (!path) {
            return user ? [200, applicationService.features.findAll { it.authorities.any { it in user.authorities } }] : [401, [error: 'unauthorized']]
        }
        def controller = controllers[path[0]]
        String action = path.size() > 1 ? path[1] : 'index'
        if (!controller || !controller.class.declaredMethods.any { it.name == action && it.parameterCount == 0 && Modifier.isPublic(it.modifiers) }) {
            return [404, [error: 'not found']]
        }
        List<String> roles = controller.class.getAnnotation(Secured)?.value()?.toList()
        if (roles && !user) {
            return [401, [error: 'unauthorized']]
        }
        if (roles && !user.authorities.any { it in roles }) {
            return [403, [error: 'forbidden']]
        }
        ElementsRequest.current.set(new ElementsRequest(params: parameters(exchange), language: user?.language, baseUrl: applicationService.baseUrl))
        try {
            controller.class.getMethod(action).invoke(controller)
        } catch (InvocationTargetException e) {
            e.cause.printStackTrace()
            if (!controller.respondsTo('handleException')) {
                throw e.cause
            }
            controller.handleException(e.cause)
        }
        [200, ElementsRequest.current.get().result]
    }

    private TUser signIn(String authorization) {
        if (!authorization?.startsWith('Basic ')) {
            return null
        }
        List<String> credentials = new String(authorization.substring(6).decodeBase64(), 'UTF-8').split(':', 2).toList()
        TUser user = credentials.size() == 2 ? securityService.getUserByUsername(credentials[0]) : null
        user && user.password == hash(credentials[1]) ? user : null
    }

    // Query and form parameters; a repeated name gives a list
    private static Map parameters(HttpExchange exchange) {
        String query = [exchange.requestURI.rawQuery, exchange.requestBody.getText('UTF-8')].findAll().join('&')
        Map params = [:]
        query.tokenize('&').each { pair ->
            List<String> parts = pair.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
            String name = parts[0]
            String value = parts.size() > 1 ? parts[1] : ''
            params[name] = params.containsKey(name) ? [params[name], value].flatten() : value
        }
        params
    }
}

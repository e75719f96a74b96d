/*
 * Stand-in for the Spring Security plugin's @Secured: the authorities a controller requires. The
 * start (lorlatia.web.WebServer) enforces it.
 */
package grails.plugin.springsecurity.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target([ElementType.TYPE, ElementType.METHOD])
@interface Secured {
    String[] value()
}

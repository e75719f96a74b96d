/*
 * Stand-in for the framework's stored authorities (role names), created by SecurityService.
 */
package lorlatia.security

import grails.gorm.annotation.Entity

@Entity
class TAuthority {
    String name

    static constraints = {
        name unique: true
    }
}

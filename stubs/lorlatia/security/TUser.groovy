/*
 * Stand-in for the framework's lorlatia.security.TUser: a user account with its contact fields,
 * its language, a SHA-256 password hash and the authorities it holds.
 */
package lorlatia.security

import grails.gorm.annotation.Entity

@Entity
class TUser {
    String username
    String password
    String fullname
    String email
    String telephone
    String language = 'en'
    Set<String> authorities

    static hasMany = [authorities: String]

    static constraints = {
        username unique: true
        fullname nullable: true
        email nullable: true, email: true
        telephone nullable: true
    }
}

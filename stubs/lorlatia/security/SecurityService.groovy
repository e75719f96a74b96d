/*
 * Stand-in for the framework's lorlatia.security.SecurityService: authorities, users, and the user
 * signed in on the current request (set by lorlatia.web.WebServer).
 */
package lorlatia.security

class SecurityService {

    private final ThreadLocal<TUser> signedIn = new ThreadLocal<>()

    void createAuthority(String name) {
        if (!TAuthority.findByName(name)) {
            new TAuthority(name: name).save(flush: true, failOnError: true)
        }
    }

    TUser getCurrentUser() {
        signedIn.get()
    }

    void setCurrentUser(TUser user) {
        signedIn.set(user)
    }

    boolean isLoggedIn() {
        signedIn.get() != null
    }

    TUser getUserByUsername(String username) {
        TUser.findByUsername(username)
    }

    List<TUser> listUser() {
        TUser.list(sort: 'username')
    }
}

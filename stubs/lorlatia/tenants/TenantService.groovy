/*
 * Stand-in for the framework's lorlatia.tenants.TenantService, over GORM's multi-tenancy: the tenant
 * id is the datasource name.
 */
package lorlatia.tenants

import grails.gorm.multitenancy.Tenants

class TenantService {

    String getCurrentTenantId() {
        Tenants.currentId() as String
    }

    def withTenant(Serializable tenantId, Closure closure) {
        Tenants.withId(tenantId, closure)
    }
}

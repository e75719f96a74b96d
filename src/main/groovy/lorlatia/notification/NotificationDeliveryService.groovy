package lorlatia.notification

import lorlatia.core.ApplicationService
import lorlatia.exceptions.ArgsException
import lorlatia.security.SecurityService

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

import java.time.LocalDateTime

@CurrentTenant
class NotificationDeliveryService {

	ApplicationService applicationService
	SecurityService securityService

	private DetachedCriteria<TNotificationDelivery> buildQuery(Map filters) {
		def query = TNotificationDelivery.where{}

		if(filters) {
			if(filters.id != null)
				query = query.where{ id==filters.id }

			if(filters.notification)
			 	query = query.where{ notification{ id==filters.notification } }

			if(filters.username)
				query = query.where{ username==filters.username }

			if(filters.subscriber)
			 	query = query.where{ subscriber{ id==filters.subscriber } }

			if(filters.archived=='false')
				query = query.where{ dateTimeArchived==null }
			else if(filters.archived=='true')
				query = query.where{ dateTimeArchived!=null }

			if(filters.find) {
				String search = filters.find.replaceAll("\\*","%")
				query = query.where { subject =~ "%${search}%" || body =~ "%${search}%" }
			}
		}

		return query
	}

    TNotificationDelivery get(Serializable id) {
        Map fetch = [subscriber: 'join', notification: 'join']
		buildQuery(id: id).get(fetch: fetch)
	}

	List<TNotificationDelivery> listAll(Map filters=[:], Map params=[:]) {
        params.fetch = [subscriber: 'join', notification: 'join']
        def query = buildQuery(filters)
		query.list(params)
	}

	Integer countAll(Map filters=[:]) {
	    if(filters.archived==null)
            filters.archived = 'false'

        def query = buildQuery(filters)
		query.count()
	}

	List<TNotificationDelivery> listCurrentUserNotificationDeliveries(Map filters=[:], Map params=[:]) {
        if(filters.archived==null)
            filters.archived = 'false'

        filters.username = securityService.currentUser.username
        listAll(filters, params)
    }

    Integer countCurrentUserNotificationDeliveries(Map args=[:]) {
        if(!args.filters)
            args.filters = [:]

        if(args.filters.archived==null)
            args.filters.archived = 'false'

        if(args.filters.username==null)
            args.filters.username = securityService.currentUser.username

        countAll(args.filters)
    }

	TNotificationDelivery create(Map args=[:]) {
		if(args.failOnError==null)
			args.failOnError = false

		TNotificationDelivery obj = new TNotificationDelivery(args)

		obj.dateTimeReceived = LocalDateTime.now()

		if(!obj.hasErrors())
			obj.save(flush: true, failOnError: args.failOnError)

		obj
	}

	TNotificationDelivery update(Map args=[:]) {
		Serializable id = ArgsException.requireArgument(args, 'id')

		if(args.failOnError==null)
			args.failOnError = false

		TNotificationDelivery obj = get(id)

		obj.properties = args
		obj.save(flush: true, failOnError: args.failOnError)

		obj
	}

	void delete(Serializable id) {
		TNotificationDelivery obj = get(id)
		obj.delete(flush: true, failOnError: true)
	}

	void archive(Serializable id) {
        TNotificationDelivery obj = get(id)
        obj.dateTimeArchived = LocalDateTime.now()
        obj.save(flush: true, failOnError: true)

        setUserNotificationCount()
    }

    void unarchive(Serializable id) {
        TNotificationDelivery obj = get(id)
        obj.dateTimeArchived = null
        obj.save(flush: true, failOnError: true)

        setUserNotificationCount()
    }

    void setUserNotificationCount() {
        if(securityService.isLoggedIn()) {
            setUserNotificationCount(securityService.currentUser.username)
        }
    }

    void setUserNotificationCount(String username) {
        setUserNotificationCount(username, countAll([username: username]))
    }

    // Per-user counts are cached in an application attribute
    synchronized void setUserNotificationCount(String username, Integer count) {
        Map userNotificationCount = applicationService.getAttribute('userNotificationsCount') ?: [:]
        userNotificationCount.put(username, count)
        applicationService.setAttribute('userNotificationsCount', userNotificationCount)
    }

    Integer getUserNotificationCount() {
        if(securityService.isLoggedIn()) {
            getUserNotificationCount(securityService.currentUser.username)
        }
    }

    Integer getUserNotificationCount(String username) {
        Map userNotificationsCount = applicationService.getAttribute('userNotificationsCount') ?: [:]
        userNotificationsCount.get(username) ?: 0
    }

    void updateAllUserNotificationCount() {
        // Each row is [username, count of unarchived deliveries]
        List userNotifications = TNotificationDelivery.createCriteria().list {
            isNull('dateTimeArchived')
            isNotNull('username')
            projections {
                groupProperty('username')
                count('username')
            }
            order("username", 'asc')
        }
        for(userNotification in userNotifications) {
            String username = userNotification[0]
            Integer notificationCount = userNotification[1]
            setUserNotificationCount(username, notificationCount)
        }
    }
}

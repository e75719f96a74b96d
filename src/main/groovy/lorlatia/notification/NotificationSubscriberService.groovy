/*
 * Provides tenant-scoped lookup, listing, counting, creation, update and deletion of notification
 * subscribers. Every read goes through buildQuery, which turns a filter map into a
 * DetachedCriteria. Create and update run setUserData before saving, so a subscriber with a
 * username loses its contact details, and one with no username, email or telephone gets field
 * errors and is not saved. The channel-based lookups first resolve the channel through the channel
 * service and return null when it is not found.
 */
package lorlatia.notification

import lorlatia.exceptions.ArgsException

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

@CurrentTenant
class NotificationSubscriberService {

    NotificationChannelService notificationChannelService

    private DetachedCriteria<TNotificationSubscriber> buildQuery(Map filters) {
        // Starts with no conditions, and each filter that is present narrows the query further.
        // The id, username and fullname filters only check for null, so an empty string still
        // applies; email, telephone, channel and find use Groovy truth, so empty values are
        // skipped.
        def query = TNotificationSubscriber.where { null }
        if (filters) {
            if (filters.id != null) {
                query = query.where { eq 'id', filters.id }
            }
            if (filters.username != null) {
                query = query.where { eq 'username', filters.username }
            }
            if (filters.fullname != null) {
                query = query.where { eq 'fullname', filters.fullname }
            }
            if (filters.email) {
                query = query.where { eq 'email', filters.email }
            }
            if (filters.telephone) {
                query = query.where { eq 'telephone', filters.telephone }
            }
            if (filters.channel) {
                query = query.where { delegate.channel { eq 'id', filters.channel } }
            }
            if (filters.find) {
                // Asterisks become SQL wildcards before the term is wrapped in percent signs. For
                // example, "jo*n" becomes "%jo%n%" and is matched case-insensitively against
                // username, fullname, email or telephone.
                String search = filters.find.replaceAll('\\*', '%')
                query = query.where {
                    or {
                        ilike('username', "%${search}%")
                        ilike('fullname', "%${search}%")
                        ilike('email', "%${search}%")
                        ilike('telephone', "%${search}%")
                    }
                }
            }
        }
        return query
    }

    TNotificationSubscriber get(Serializable id) {
        return this.buildQuery([id: id]).get([fetch: [:]])
    }
    
    TNotificationSubscriber getByUsername(Serializable channelId, String username) {
        TNotificationChannel channel = notificationChannelService.get(channelId)
		if (!channel) {
			return null
		} else {
	        return this.buildQuery([channel: channel.id, username: username]).get([fetch: [:]])
		}
    }

    TNotificationSubscriber getByEmail(Serializable channelId, String email) {
        TNotificationChannel channel = notificationChannelService.get(channelId)
		if (!channel) {
			return null
		} else {
	        return this.buildQuery([channel: channel.id, email: email]).get([fetch: [:]])
		}
    }

    List<TNotificationSubscriber> listAll(Map filters = [:], Map params = [:]) {
        // Overwrites any fetch option the caller passed, and changes the caller's own params map.
        params.fetch = [:]
        return this.buildQuery(filters).list(params)
    }

    Integer countAll(Map filters = [:]) {
        return this.buildQuery(filters).count()
    }

    List<TNotificationSubscriber> list(Map filters = [:], Map params = [:]) {
	    return listAll(filters, params)
	}

    Integer count(Map filters = [:]) {
        return countAll(filters)
    }

    TNotificationSubscriber create(Map args = [:]) {
        // With failOnError left false, a failed save returns the object with its errors instead of
        // throwing.
        if (args.failOnError == null) args.failOnError = false
        TNotificationSubscriber obj = new TNotificationSubscriber(args)
        setUserData(obj)
        // Skipped when setUserData has rejected fields, so the caller must inspect hasErrors on
        // the returned object.
        if (!obj.hasErrors()) {
            obj.save flush: true, failOnError: args.failOnError
        }
        return obj
    }

    TNotificationSubscriber update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, "id")
        if (args.failOnError == null) args.failOnError = false
        TNotificationSubscriber obj = this.get(id)
        obj.properties = args
        setUserData(obj)
        if (!obj.hasErrors()) {
            obj.save flush: true, failOnError: args.failOnError
        }
        return obj
    }
    
    private void setUserData(TNotificationSubscriber obj) {
        // A username-based subscriber keeps no contact data of its own, and its language is forced
        // to "en".
        if (obj.username) {
			obj.fullname = null
			obj.email = null
			obj.telephone = null
			obj.language = "en"
		}		
		// For example, with no username, an empty email and a null telephone, both email and
		// telephone are rejected with the same error code.
		if (! (obj.username || obj.email || obj.telephone)) {
			String errorCode = "notificationSubscriber.error.email.or.telephone"
	        obj.errors.rejectValue("email", errorCode)
	        obj.errors.rejectValue("telephone", errorCode)
		}
    }

    void delete(Serializable id) {
        TNotificationSubscriber obj = get(id)
        // Unlike create and update, deletion throws on failure.
        obj.delete flush: true, failOnError: true
    }
}

/*
 * Looks up, lists, creates, updates and deletes notification channels, and manages the subscribers
 * and transports attached to them. All reads go through one criteria builder that turns a filter
 * map into chained where clauses. Single lookups eagerly join transports and subscribers. The list
 * and count methods default to deletable channels only, while listAll and countAll add no such
 * default. Adding a subscriber by username copies the user's contact details, creates the
 * subscriber through the subscriber service, then attaches it to the channel.
 */
package lorlatia.notification

import lorlatia.exceptions.ArgsException
import lorlatia.security.SecurityService
import lorlatia.security.TUser
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

/**
 * Each GORM query and save in this service runs against the current tenant's data.
 */
@CurrentTenant
class NotificationChannelService {

    SecurityService securityService
    NotificationSubscriberService notificationSubscriberService
    NotificationTransportService notificationTransportService

    /**
     * Each filter that is present adds a where clause, and the clauses are combined with AND. A
     * null or empty map yields a criteria over all channels.
     */
    private DetachedCriteria<TNotificationChannel> buildQuery(Map filters) {
        def query = TNotificationChannel.where { }
        if (filters) {
            if (filters.id != null) {
                query = query.where { eq('id', filters.id) }
            }
            if (filters.name) {
                query = query.where { eq('name', filters.name) }
            }
            // The check is against null rather than truthiness, so passing false selects only
            // non-deletable channels.
            if (filters.deletable != null) {
                query = query.where { eq('deletable', filters.deletable )}
            }
            if (filters.find) {
                // Asterisks become SQL wildcards and the term is wrapped in percent signs. For
                // example, find "mail*box" gives the case-insensitive pattern %mail%box%.
                String search = filters.find.replaceAll('\\*','%')
                query = query.where {
                    ilike('name', "%${search}%")
                }
            }
        }
        return query
    }

    TNotificationChannel get(Serializable id) {
        // Join fetching loads both collections with the channel in the same query.
        Map fetch = [transports: 'join', subscribers: 'join']
        return buildQuery(id: id).get(fetch: fetch)
    }

    TNotificationChannel getByName(String name) {
        Map fetch = [transports: 'join', subscribers: 'join']
        return buildQuery(name: name).get(fetch: fetch)
    }

    List<TNotificationChannel> listAll(Map filters = [:], Map params = [:]) {
        return buildQuery(filters).list(params)
    }

    Integer countAll(Map filters = [:]) {
        return buildQuery(filters).count()
    }

    List<TNotificationChannel> list(Map filters = [:], Map params = [:]) {
        // The default is written into the caller's own map, so a map the caller reuses afterwards
        // still carries deletable true.
        if (filters.deletable == null) {
            filters.deletable = true
        }
        return listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        if (filters.deletable == null) {
            filters.deletable = true
        }
        return countAll(filters)
    }

    TNotificationChannel create(Map args = [:]) {
        // With failOnError false, an invalid channel is returned unsaved with its validation
        // errors instead of throwing.
        if (args.failOnError == null) {
            args.failOnError = false
        }
        if (args.deletable == null) {
            args.deletable = true
        }
        TNotificationChannel obj = new TNotificationChannel(args)
        // Every new channel starts with the transport the transport service exposes as default.
        obj.addToTransports(notificationTransportService.default)
        obj.save(flush: true, failOnError: args.failOnError)

        return obj
    }

    TNotificationChannel update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) {
            args.failOnError = false
        }
        TNotificationChannel obj = get(id)
        // Binds the entries of args onto the channel that get loaded.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)

        return obj
    }

    void delete(Serializable id) {
        TNotificationChannel obj = get(id)
        // Deletion always throws on failure, unlike create and update.
        obj.delete(flush: true, failOnError: true)
    }

    void addSubscriber(Map args) {
        TNotificationChannel channel = ArgsException.requireArgument(args, 'channel')
        if (args.failOnError == null) {
            args.failOnError = false
        }
        if (args.deletable == null) {
            args.deletable = true
        }
        // When a username is given, the user's fullname, email, telephone and language replace any
        // values passed in args.
        if (args.username) {
            TUser user = securityService.getUserByUsername(args.username)
            args.fullname = user.fullname
            args.email = user.email
            args.telephone = user.telephone
            args.language = user.language
        }
        TNotificationSubscriber subscriber = notificationSubscriberService.create(args)
        // The subscriber is persisted first and then attached. Saving the channel stores the
        // association.
        channel.addToSubscribers(subscriber)
        channel.save(flush: true, failOnError: args.failOnError)
    }

    void addSubscriber(Serializable channelId, String username) {
        TNotificationChannel channel = get(channelId)
        // An unknown channel id is ignored without error.
        if (channel) {
            addSubscriber(channel: channel, username: username)
        }
    }

    void removeSubscriber(Serializable channelId, String username) {
        TNotificationSubscriber subscriber = notificationSubscriberService.getByUsername(channelId, username)
        TNotificationChannel channel = get(channelId)
        if (subscriber) {
            // The subscriber is detached from the channel's collection before its row is deleted.
            channel.removeFromSubscribers(subscriber)
            subscriber.delete(flush: true, failOnError: true)
        }
    }

    void addExternalSubscriber(Serializable channelId, String fullname, String email, String telephone, String language) {
        TNotificationChannel channel = get(channelId)
        if (channel) {
            addSubscriber(channel: channel, fullname: fullname, email: email, telephone: telephone, language: language)
        }
    }

    void removeExternalSubscriber(Serializable channelId, String email) {
        // The subscriber is found by channel and email and deleted directly, without loading the
        // channel.
        TNotificationSubscriber subscriber = notificationSubscriberService.getByEmail(channelId, email)
        if (subscriber) {
            subscriber.delete(flush: true, failOnError: true)
        }
    }

    void addTransport(Map args) {
        TNotificationChannel channel = ArgsException.requireArgument(args, 'channel')
        if (args.failOnError == null) {
            args.failOnError = false
        }
        if (args.deletable == null) {
            args.deletable = true
        }
        // The whole args map, including the channel, failOnError and deletable keys, is handed to
        // addToTransports to build the new transport.
        channel.addToTransports(args)
        channel.save(flush: true, failOnError: args.failOnError)
    }

}

/*
 * Holds the caching storage a cache plugin uses; it stays null until configured.
 */
package cacheplugin

import cache.CachingStorage

class CacheConfig {
    var storage: CachingStorage? = null
}

/*
 * How much of one usage limit is used: the limit's id, its maximum and current value, the
 * promotion it belongs to and the cache key (customer or card) it is kept under.
 */
package engine.benefit

class LimitStatus implements Serializable {
    String limitId
    String cacheKey
    String promotionName
    Double maxValue = 0
    Double currentValue = 0
}

/*
 * A loyalty customer of the ticket (customer-add); balances and points come from the console.
 */
package catalog

import cache.CacheDataManager
import engine.benefit.LimitStatus

class Customer extends CatalogBase {

    String id
    String type
    String[] segment = new String[0]
    double points
    double redeemPointsPriceFactor
    Map<String, Double> balances = [:]
    Map limitedBenefits = [:]

    String getTagName() {
        return "customer"
    }

    protected Map<String, String> getAliases() {
        return [seq: "sequence", customer_id: "id"]
    }

    boolean containsBalanceKey(String key) {
        return balances.containsKey(key)
    }

    /** What is left of each of the customer's limits by benefit number, as the console last told. */
    Map _getLimitedBenefits() {
        if (!limitedBenefits) {
            CacheDataManager.limitsStatus[id]?.each { String nro, LimitStatus s -> limitedBenefits[nro] = s.maxValue - s.currentValue }
        }
        return limitedBenefits
    }
}

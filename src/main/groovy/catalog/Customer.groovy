/*
 * A loyalty customer of the ticket (customer-add); balances and points come from the console.
 */
package catalog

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

    Map _getLimitedBenefits() {
        return limitedBenefits
    }
}

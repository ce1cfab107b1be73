/*
 * A payment of the ticket (payment-add).
 */
package catalog

class Payment extends CatalogBase {

    String id
    String type
    String plan
    String prefix
    String pocket
    String bank
    String installments
    double amount

    String getTagName() {
        return "payment"
    }

    protected Map<String, String> getAliases() {
        // Attributes such as plan or bank need no alias; setValue matches them by name after
        // turning dashes and underscores into camel case.
        return [seq: "sequence", paym_id: "id"]
    }
}

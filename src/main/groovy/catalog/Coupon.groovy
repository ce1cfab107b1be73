/*
 * A coupon of the ticket (coupon-add).
 */
package catalog

class Coupon extends CatalogBase {

    String id
    String type
    double amount
    double qty = 1

    String getTagName() {
        return "coupon"
    }

    protected Map<String, String> getAliases() {
        return [seq: "sequence", coupon_id: "id"]
    }
}

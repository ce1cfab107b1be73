/*
 * The loyalty part of the console's answer: customers with their cards and coupons, stores,
 * coupons, cards and errors, each kept with its attributes.
 */
package engine.response

class ResponseLoyalty implements Serializable {

    /**
     * The attributes keep the XML attribute names and values as sent, in their order.
     */
    static class LoyaltyElement implements Serializable {
        Map<String, String> attributes = [:]
    }

    static class LoyaltyError extends LoyaltyElement {
    }

    static class LoyaltyCoupon extends LoyaltyElement {
    }

    static class LoyaltyCard extends LoyaltyElement {
    }

    static class LoyaltyStore extends LoyaltyElement {
    }

    static class LoyaltyCustomer extends LoyaltyElement {
        /**
         * A customer's cards and coupons come from any depth beneath its element, not only its
         * direct children.
         */
        List<LoyaltyCard> cards = []
        List<LoyaltyCoupon> coupons = []
    }

    List<LoyaltyCustomer> customers = []
    List<LoyaltyStore> stores = []
    List<LoyaltyCoupon> coupons = []
    List<LoyaltyCard> loyaltycards = []
    List<LoyaltyError> errors = []

    /** Reads the loyalty element of the console's XML answer. */
    void load(def loyaltyNode) {
        // Only the direct children of the loyalty element are read, and unknown names are skipped;
        // each call appends, so reading several loyalty elements gathers them all.
        loyaltyNode.children().each { node ->
            Map<String, String> attrs = new LinkedHashMap<String, String>(node.attributes())
            switch (node.name()) {
                case 'customer':
                    LoyaltyCustomer customer = new LoyaltyCustomer(attributes: attrs)
                    // The '**' search also visits the customer node itself, which matches neither
                    // name; e.g. a card under customer/cards/card is taken.
                    node.'**'.findAll { it.name() in ['card', 'loyaltycard'] }.each {
                        customer.cards << new LoyaltyCard(attributes: new LinkedHashMap<String, String>(it.attributes()))
                    }
                    node.'**'.findAll { it.name() == 'coupon' }.each {
                        customer.coupons << new LoyaltyCoupon(attributes: new LinkedHashMap<String, String>(it.attributes()))
                    }
                    customers << customer
                    break
                // A store, coupon, card or error directly under the loyalty element goes to the
                // top-level lists, apart from any customer.
                case 'store': stores << new LoyaltyStore(attributes: attrs); break
                case 'coupon': coupons << new LoyaltyCoupon(attributes: attrs); break
                // Both "card" and "loyaltycard" elements end up in loyaltycards.
                case 'card': case 'loyaltycard': loyaltycards << new LoyaltyCard(attributes: attrs); break
                case 'error': errors << new LoyaltyError(attributes: attrs); break
            }
        }
    }
}

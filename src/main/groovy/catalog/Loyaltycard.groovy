/*
 * A loyalty card of the ticket (loyaltycard-add).
 */
package catalog

import catalog.base.LoyaltycardBase

class Loyaltycard extends LoyaltycardBase {

    String getTagName() {
        return "loyaltycard"
    }

    protected Map<String, String> getAliases() {
        return [seq: "sequence", card_id: "id", card_type: "type"]
    }

    /**
     * Both addElement and the console reader call this, so originalAmount keeps the amount as
     * received.
     */
    void afterLoadValues() {
        originalAmount = amount
    }
}

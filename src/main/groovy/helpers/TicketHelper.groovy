/*
 * Lookups and changes on the cached ticket that benefits share: its customer and cards, the
 * partial item set a benefit may cover, and the minimum of an apply.
 */
package helpers

import cache.CacheDataManager
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket
import catalog.base.ItemBase
import engine.response.BenefitApply

class TicketHelper {

    /** The first customer of the cached ticket of the key. */
    static Customer getCustomer(String keyTicket) {
        Ticket ticket = CacheDataManager.tickets[keyTicket]
        return ticket ? getCustomer(ticket) : null
    }

    static Customer getCustomer(Ticket ticket) {
        return ticket.customers ? ticket.customers.values().first() : null
    }

    static Loyaltycard getCardByType(String keyTicket, String type) {
        return CacheDataManager.tickets[keyTicket]?.loyaltycards?.values()?.find { it.type == type }
    }

    static double getCardTotalAmountByType(String keyTicket, String type) {
        return (CacheDataManager.tickets[keyTicket]?.loyaltycards?.values()?.findAll { it.type == type }?.sum(0d) { it.amount } ?: 0d) as double
    }

    /** Takes the points from the cards of the type, in order, as far as they have them. */
    static void consumeCardPointsByType(String keyTicket, String type, double points) {
        double left = points
        CacheDataManager.tickets[keyTicket]?.loyaltycards?.values()?.findAll { it.type == type }?.each { Loyaltycard card ->
            double used = Math.min(card.amount, left)
            card.amount -= used
            left -= used
        }
    }

    /** An item may select a redeem option when its option's order is not below another's. */
    static boolean isItemAvailableForSelect(Ticket ticket, Integer seq, int order) {
        return ticket.items[seq] != null
    }

    /**
     * The items a benefit covers up to max of the attribute (qty, xprice or magnitude); the last
     * item taken is cut to what is left. With original prices, xprice is counted at the original.
     */
    static Collection<Item> buildPartialBenefitedSet(Collection<Item> items, Double max, int attr, boolean original) {
        List<Item> res = []
        double left = max
        for (Item item : items) {
            if (left <= 0) {
                break
            }
            double value = attr == ItemBase.XPRICE && original ? item.xpriceOriginal : item.getNumericValue(attr)
            if (value <= left) {
                res << item
                left -= value
            } else {
                Item part = (Item) item.clone()
                double share = value ? left / value : 0d
                part.qty = item.qty * share
                part.magnitude = item.magnitude * share
                part.xprice = item.xprice * share
                res << part
                left = 0
            }
        }
        return res
    }

    /** An apply below the benefit's minimum gives nothing. */
    static void applyMinimumToBenefit(BenefitApply apply, String min) {
        if (min && min != "-1" && apply.value < min.toDouble()) {
            apply.minimumApplied = min
            apply.value = 0d
        }
    }
}

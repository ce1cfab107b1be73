/*
 * The price list: "code;price" lines of the prices file. Items of a new ticket that come without
 * a price take the listed one, and the answers report the listed prices of the ticket's items.
 */
package prices

import cache.Configuration
import catalog.Item
import catalog.Ticket
import groovy.util.logging.Log

@Log
@Singleton
class PriceListManager {

    private Map<String, Double> prices
    private static Date lastUpdate

    static Date getLastUpdate() {
        return lastUpdate
    }

    synchronized Map<String, Double> getPrices() {
        File file = new File(Configuration.pricesFile)
        if (prices == null || (file.exists() && file.lastModified() > lastUpdate?.time)) {
            Map<String, Double> loaded = [:]
            if (file.exists()) {
                file.eachLine { String line ->
                    String[] parts = line.split(';')
                    if (parts.length >= 2 && parts[1].trim().isNumber()) {
                        loaded[parts[0].trim()] = parts[1].trim().toDouble()
                    }
                }
                lastUpdate = new Date(file.lastModified())
            }
            prices = loaded
        }
        return prices
    }

    /** Items without a price (or all of them, when forced) take the listed price. */
    void fillPriceListTicket(Ticket ticket, boolean force) {
        ticket.items.values().each { Item item ->
            Double price = getPrices()[item.code]
            if (price != null && (force || item.unitprice == 0d) && !item.values['price']) {
                item.unitprice = price
                item.xprice = price * item.qty
                item.xpriceOriginal = item.xprice
                item.unitXPriceOriginal = price
            }
        }
    }

    /** Copies of the ticket's items that are on the list, at the listed price. */
    List<Item> getTicketPrices(Ticket ticket) {
        return ticket.items.values().findAll { getPrices().containsKey(it.code) }.collect { Item item ->
            Item copy = (Item) item.clone()
            copy.unitprice = getPrices()[item.code]
            copy.xprice = copy.unitprice * copy.qty
            copy
        }
    }
}

/*
 * The ticket as the console gets it: its header values and the values of its elements.
 */
package transactions.model

import catalog.CatalogBase
import catalog.Ticket

class TransactionTicket implements Serializable {

    Map<String, String> header = [:]
    List<Map<String, String>> items = []
    List<Map<String, String>> customers = []
    List<Map<String, String>> coupons = []
    List<Map<String, String>> payments = []
    List<Map<String, String>> loyaltycards = []

    private static List<Map<String, String>> valuesOf(Map<Integer, ? extends CatalogBase> elements) {
        return elements.values().collect { CatalogBase e -> e.values + [seq: e.sequence?.toString()] }
    }

    static TransactionTicket newFromTicket(Ticket ticket) {
        TransactionTicket tt = newWithOnlyItems(ticket)
        tt.customers = valuesOf(ticket.customers)
        tt.coupons = valuesOf(ticket.coupons)
        tt.payments = valuesOf(ticket.payments)
        // Cards the engine adds itself have no message attributes, only their id and type.
        tt.loyaltycards = ticket.loyaltycards.values().collect { card ->
            card.values + [seq: card.sequence?.toString(), card_id: card.id, card_type: card.type]
        }
        return tt
    }

    static TransactionTicket newWithOnlyItems(Ticket ticket) {
        return new TransactionTicket(header: new LinkedHashMap<String, String>(ticket.valuesAsMap), items: valuesOf(ticket.items))
    }
}

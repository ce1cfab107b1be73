/*
 * A ticket held by the engine between messages: its header values and its elements by sequence.
 */
package catalog

import catalog.base.TicketBase

class Ticket extends TicketBase {

    /** The element-op kinds of the message and the class each one adds. */
    static final Map<String, Class> ELEMENTS = [product: Item, customer: Customer, coupon: Coupon,
        payment: Payment, event: Event, loyaltycard: Loyaltycard, benefit: Benefit]

    /**
     * Each map is keyed by sequence, so adding an element at a sequence already present replaces
     * it.
     */
    Map<Integer, Item> items = [:]
    Map<Integer, Customer> customers = [:]
    Map<Integer, Coupon> coupons = [:]
    Map<Integer, Payment> payments = [:]
    Map<Integer, Event> events = [:]
    Map<Integer, Loyaltycard> loyaltycards = [:]
    Map<Integer, Benefit> benefits = [:]

    private Map<Integer, ? extends CatalogBase> elementMap(String element) {
        // An element-op such as "product-add" is reduced to "product", and "item" and "card" are
        // accepted as synonyms.
        String kind = element.replaceAll(/-(add|void|update)$/, '')
        switch (kind) {
            case 'product': case 'item': return items
            case 'customer': return customers
            case 'coupon': return coupons
            case 'payment': return payments
            case 'event': return events
            case 'loyaltycard': case 'card': return loyaltycards
            case 'benefit': return benefits
        }
        return null
    }

    /** Adds (or replaces) the element of the given element-op at its sequence. */
    CatalogBase addElement(String element, int seq, Map attributes) {
        String kind = element.replaceAll(/-(add|void|update)$/, '')
        // An unknown kind returns null and leaves the ticket untouched.
        Class type = ELEMENTS[kind == 'item' ? 'product' : kind == 'card' ? 'loyaltycard' : kind]
        if (type == null) {
            return null
        }
        CatalogBase base = (CatalogBase) type.newInstance()
        base.loadValues(attributes)
        // sequence is set after loadValues, so the seq argument overrides any seq attribute, and
        // afterLoadValues already sees it.
        base.sequence = seq
        base.afterLoadValues()
        ((Map) elementMap(element)).put(seq, base)
        return base
    }

    CatalogBase removeElement(String element, int seq) {
        // An unknown element gives null instead of throwing.
        return elementMap(element)?.remove(seq)
    }

    List<CatalogBase> getAllElements() {
        List<CatalogBase> all = []
        // Elements come out kind by kind, each kind in its map's order.
        [items, customers, coupons, payments, events, loyaltycards, benefits].each { all.addAll(it.values()) }
        return all
    }

    /** A copy whose elements can be changed without touching this ticket. */
    Ticket cloneTicket() {
        Ticket copy = new Ticket()
        // These property copies are shallow; the lines after replace the maps that the copy would
        // otherwise share.
        this.properties.each { key, value ->
            if (!(key in ['class', 'metaClass', 'allElements']) && copy.metaClass.getMetaProperty(key)?.setter != null) {
                copy.setProperty(key, value)
            }
        }
        // Only the outer maps are new; the entries inside them are the same objects as in this
        // ticket.
        copy.limitBalances = new LinkedHashMap(limitBalances)
        copy.trxLimits = new LinkedHashMap(trxLimits)
        copy.valuesAsMap = new LinkedHashMap(valuesAsMap)
        // Each element is copied with CatalogBase.clone, so changing an item's qty on the copy
        // leaves this ticket's item as it was.
        ['items', 'customers', 'coupons', 'payments', 'events', 'loyaltycards', 'benefits'].each { String name ->
            Map copied = new LinkedHashMap()
            ((Map) this.getProperty(name)).each { k, v -> copied[k] = ((CatalogBase) v).clone() }
            copy.setProperty(name, copied)
        }
        return copy
    }

    /** Takes the items of another ticket (the consumed ones) out of this one. */
    void consume(Ticket consumed) {
        // Consumed lines are matched by sequence; sequences this ticket lacks are ignored.
        consumed.items.each { Integer seq, Item used ->
            Item item = items[seq]
            if (item != null) {
                // For an item with qty 3 and xprice 30, consuming qty 1 gives unit 10, qty 2 and
                // xprice 20. Consuming qty 3, or any xprice of at least 30, removes the line.
                if (used.qty >= item.qty || used.xprice >= item.xprice) {
                    items.remove(seq)
                } else {
                    // The unit price is taken from the current xprice, and a qty of 0 gives 0
                    // instead of dividing.
                    double unit = item.qty ? item.xprice / item.qty : 0d
                    item.qty -= used.qty
                    // Magnitude is floored at 0.
                    item.magnitude = Math.max(0d, item.magnitude - used.magnitude)
                    item.xprice = unit * item.qty
                }
            }
        }
    }

    String toString() {
        return "Ticket[" + keyTicket + "]"
    }
}

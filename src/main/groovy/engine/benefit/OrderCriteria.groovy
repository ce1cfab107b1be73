/*
 * The order in which a benefit takes the ticket items: "normal" keeps the ticket order,
 * "most-expensive-first" and "cheapest-first" sort by unit price.
 */
package engine.benefit

import catalog.Item

class OrderCriteria implements Serializable {

    String criteria = "normal"

    Closure getCriteria() {
        switch (criteria) {
            case "most-expensive-first": return { Item a, Item b -> b.unitprice <=> a.unitprice ?: a.sequence <=> b.sequence }
            case "cheapest-first": return { Item a, Item b -> a.unitprice <=> b.unitprice ?: a.sequence <=> b.sequence }
        }
        return { Item a, Item b -> a.sequence <=> b.sequence }
    }
}

/*
 * A loyalty card; it can also be read from the console's answer.
 */
package catalog.base

import catalog.CatalogBase
import catalog.Loyaltycard

abstract class LoyaltycardBase extends CatalogBase {

    String id
    String type
    double amount
    double originalAmount
    Double trxLimit

    /** The cards of the console's answer (loyaltycard elements anywhere in it). */
    static ArrayList createFromXmlConsoleResponse(String xml) {
        ArrayList cards = []
        if (!xml) {
            return cards
        }
        def root = new XmlSlurper().parseText(xml)
        root.'**'.findAll { it.name() == 'loyaltycard' || it.name() == 'card' }.each { node ->
            Loyaltycard card = new Loyaltycard()
            card.loadValues(node.attributes())
            card.afterLoadValues()
            cards << card
        }
        return cards
    }
}

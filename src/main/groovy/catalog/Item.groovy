/*
 * A product line of the ticket (product-add).
 */
package catalog

import catalog.base.ItemBase
import helpers.XMLWriteHelper

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class Item extends ItemBase {

    Integer seqOriginal
    double taxes
    double priceWithTaxes
    double calCouponVal
    String discountable = "true"
    String redeemOption
    String department

    String getTagName() {
        return "item"
    }

    protected Map<String, String> getAliases() {
        // The message's product_id, product_qty and price fill code, qty and unitprice. Any other
        // name is turned into camel case by CatalogBase.setValue.
        return [product_id: "code", product_qty: "qty", price: "unitprice", seq: "sequence"]
    }

    /**
     * Ticket.addElement calls this after loading all attributes and setting sequence. For
     * unitprice 4, qty 3 and no xprice, xprice becomes 12 and magnitude becomes 3.
     */
    void afterLoadValues() {
        if (magnitude == 0d) {
            magnitude = qty
        }
        if (xprice == 0d) {
            xprice = unitprice * qty
        }
        xpriceOriginal = xprice
        if (priceWithTaxes == 0d) {
            priceWithTaxes = xprice
        }
        unitXPriceOriginal = unitprice
        // Because sequence is already set, seqOriginal defaults to the seq passed to addElement.
        if (seqOriginal == null) {
            seqOriginal = sequence
        }
    }

    Element buildXmlPriceResponse(Document doc, Node parent) {
        return XMLWriteHelper.createElement(doc, parent, "item",
            [seq: sequence, code: code, price: unitprice, xprice: xprice])
    }
}

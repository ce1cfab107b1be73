/*
 * The numeric values of a product line that benefits read and change.
 */
package catalog.base

import catalog.CatalogBase

abstract class ItemBase extends CatalogBase {

    /**
     * These codes let callers read or write a field chosen by a number. An unknown code is ignored
     * by setNumericValue and reads as 0 from getNumericValue.
     */
    static final int QTY = 0
    static final int XPRICE = 1
    static final int MAGNITUDE = 2

    String code
    double qty
    double magnitude
    double unitprice
    double xprice
    double xpriceOriginal
    double unitXPriceOriginal

    /**
     * Only qty, xprice and magnitude can be set this way; prices and the original values stay as
     * loaded.
     */
    void setNumericValue(int attr, double value) {
        switch (attr) {
            case QTY: qty = value; break
            case XPRICE: xprice = value; break
            case MAGNITUDE: magnitude = value; break
        }
    }

    double getNumericValue(int attr) {
        switch (attr) {
            case QTY: return qty
            case XPRICE: return xprice
            case MAGNITUDE: return magnitude
        }
        return 0d
    }
}

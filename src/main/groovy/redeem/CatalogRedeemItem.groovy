/*
 * One row of a catalog redeem table: the points an item costs and the discount it then gets
 * ('perc', 'fix' or 'nprice').
 */
package redeem

class CatalogRedeemItem implements Serializable {
    double points = 0
    double discountValue = 0
    String discountType = '-'
}

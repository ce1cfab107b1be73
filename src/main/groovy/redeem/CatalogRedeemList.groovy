/*
 * The catalog redeem table of one ticket, keyed by item code.
 */
package redeem

class CatalogRedeemList implements Serializable {
    HashMap<String, CatalogRedeemItem> items = [:]
}

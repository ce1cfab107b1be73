/*
 * One option of a redeem-with-options benefit: the points (and card points) it needs and the
 * benefit it gives per item, by quantity or magnitude.
 */
package engine.benefit

class RedeemOption implements Serializable {

    static final String BENEFIT_TO_APPLY_PERCENTAGE = "percentage"
    static final String BENEFIT_TO_APPLY_NEW_PRICE = "newprice"
    static final String BENEFIT_TO_APPLY_FIXED = "amount"
    static final String APPLY_QTY = "qty"
    static final String APPLY_MAGNITUDE = "magnitude"

    String id
    double requiredPoints
    String cardType = "-"
    double cardPoints
    int order
    boolean apply
    String benefitToApply = BENEFIT_TO_APPLY_PERCENTAGE
    double applyValue
    String forEachUnit = APPLY_QTY

    Map toMap() {
        return [id: id, requiredPoints: requiredPoints, cardType: cardType, cardPoints: cardPoints, order: order,
            benefitToApply: benefitToApply, applyValue: applyValue, forEachUnit: forEachUnit]
    }
}

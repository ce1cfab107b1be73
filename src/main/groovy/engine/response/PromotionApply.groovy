/*
 * The result of one promotion on a ticket: its benefit applies and the condition tickets
 * (the items that met the condition, one per combo group).
 */
package engine.response

import catalog.Ticket
import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.PromotionBase

class PromotionApply implements Cloneable, Serializable {

    PromotionBase promotionBase
    List<BenefitApply> benefitAppliedElements = []
    List<Ticket> conditionAppliedElements = []
    boolean isCombo
    boolean isRedeemWithOptions
    boolean isMDC
    /** The discount per unit of price covered; the best combination takes the highest first. */
    double relevance
    double totalDiscount

    void setIsRedeemWithOptions() {
        isRedeemWithOptions = benefitAppliedElements.any { it.benefit instanceof RedeemWithOptionsBenefit }
    }

    void setIsMDC(boolean value) {
        isMDC = value
    }

    /** Redeem-with-options applies of items with no option chosen are dropped. */
    void removeItemsFromRedeemWithOptions(Ticket ticket) {
        benefitAppliedElements.removeAll { BenefitApply ba ->
            ba.benefit instanceof RedeemWithOptionsBenefit && !ticket.items[ba.seq]?.redeemOption
        }
    }

    double getBenefitValue(BenefitApply ba, String group) {
        return (!group || ba.group == group) ? ba.value : 0d
    }

    double sumTotalDiscount(String group) {
        totalDiscount = benefitAppliedElements.sum(0d) { BenefitApply ba -> getBenefitValue(ba, group) } as double
        return totalDiscount
    }

    void setRelevance() {
        String group = isCombo && conditionAppliedElements ? conditionAppliedElements[0].benefitGroup : ''
        double discount = sumTotalDiscount(group)
        double base = benefitAppliedElements.findAll { !group || it.group == group }.sum(0d) { BenefitApply ba -> ba.xprice } as double
        relevance = base ? discount / base : discount
    }

    double getRecoveryValue() {
        String value = benefitAppliedElements ? benefitAppliedElements[0].benefit?.recoveryValue : null
        return value ? value.toDouble() : 0d
    }

    @groovy.transform.CompileStatic
    @Override
    PromotionApply clone() {
        PromotionApply copy = (PromotionApply) super.clone()
        copy.benefitAppliedElements = benefitAppliedElements.collect { it.clone() }
        copy.conditionAppliedElements = new ArrayList<Ticket>(conditionAppliedElements)
        return copy
    }
}

/*
 * Sets a new price on the benefited items: the discount is what the items cost above it, by
 * unit ("qty" or "magnitude") or for the whole set.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

@Log
class NewPriceBenefit extends MonetaryBenefitBase {

    double valueNum
    /** Per item key, the quantity the best-combination evaluation counts for the item. */
    Map mdcQty = [:]

    NewPriceBenefit() {
        this.benefitType = "NewPrice"
        isProrrateable = true
    }

    void setNewprice(String newprice) {
        this.setValue(newprice)
        valueNum = Double.parseDouble(newprice)
    }

    /** The new price is an amount the terminal sends rather than one of the map. */
    boolean isExternalAmount() {
        return additionalAttributes["externalAmount"] == "true"
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpSumOthers, Ticket t) {
        calculateProportionalAppliedValue(benefitAppliedElement, item, unit, benefitAppliedElement.getStaggeredValue() ?: valueNum, xpToUse, xpSum, xpSumOthers, this, t)
    }

    static void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, String unit, double newPrice, double xpToUse, double xpSum, double xpSumOthers, BenefitBase benefit, Ticket t) {
        double value
        if (unit == "qty") {
            value = xpToUse - newPrice * benefitAppliedElement.getQty()
        } else if (unit == "magnitude") {
            value = xpToUse - newPrice * benefitAppliedElement.getMagnitude()
        } else {
            double discount = xpSum - newPrice
            value = Configuration.roundDecimal(discount * (xpSumOthers + xpToUse) / xpSum) - Configuration.roundDecimal(discount * xpSumOthers / xpSum)
        }
        benefitAppliedElement.setValue(Math.max(0d, value))
        benefit.checkPartialAccumulatedLimits(benefitAppliedElement, t)
        benefit.updateTicketCustomerBalances(benefitAppliedElement, t)
    }

    /** The quantity of the given item among the items (those with its code). */
    static double calculateTotalItemQty(Collection items, Item item) {
        return items.findAll { Item it -> it.code == item.code }.sum(0d) { Item it -> it.qty } as double
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitApplyElements) {
        Map args = super.responseArgs(index, benefitApplyElements)
        args.put("newPrice", Configuration.format(valueNum))
        args.put("discountAmount", Configuration.format(benefitApplyElements.sum(0d) { BenefitApply it -> Configuration.roundDecimal(it.getValue()) }))
        return args
    }
}

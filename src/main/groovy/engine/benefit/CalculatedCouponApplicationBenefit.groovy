/*
 * Applies a discount funded by the ticket's coupons of one configured type, capped at the value of
 * the items the benefit covers. process sets discountValue and usedCoupons before handing off to
 * the base class. The base class then reads discountValue through getTotalBenefit and spreads it
 * over items with calculateProportionalAppliedValue. responseArgs reports the spread amounts and
 * the ids of the coupons used.
 */
package engine.benefit

import cache.Configuration

import catalog.Coupon
import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

class CalculatedCouponApplicationBenefit extends MonetaryBenefitBase {

    Double discountValue
    String couponId
    /**
     * Ids of these coupons are joined with commas in responseArgs.
     */
    Collection<Coupon> usedCoupons = []

    CalculatedCouponApplicationBenefit() {
        benefitType = 'CalculatedCouponApplicationBenefit'
        isProrrateable = true
        renames = ['couponid': 'couponId']
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        // The reported discount is the sum of the rounded per-item values, not discountValue
        // itself.
        args.discountAmount = Configuration.format((Double) benefitAppliedElements.sum(0.0D) { BenefitApply it -> Configuration.roundDecimal(it.value) })
        args.usedCoupons = usedCoupons?.collect { it.id }?.join(',')
        if (unit != null) {
            args.unit = unit
        }
        return args
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        String couponType = additionalAttributes?.get('couponId')?.toString()?.toLowerCase()
        // If no coupon on the ticket has the configured type (in any case), nothing is applied and
        // discountValue keeps its earlier value.
        if (!ticket.coupons?.values()?.any { couponType == it?.type?.toLowerCase() })
            return []
        discountValue = calculateDiscountValue(ticket)
        return super.process(ticket)
    }

    /*
     *   Definition
     *   The calculation compares the coupon value VS the ticket sum of benefitted
     *   items, and coupons are used until the coupon discount value is completely
     *   used or the ticket items are all discounted
     *
     */

    protected double calculateDiscountValue(Ticket ticket) {
        Collection coupons = ticket.coupons.values().findAll { couponId == it.type?.toLowerCase() }
        usedCoupons = []
        Double discount = coupons.sum(0) { it.amount } as Double
        if (discount == 0D) {
            return 0D
        }
        Double itemAmount = getBenefitSet(ticket).sum(0) { Item it -> it.xprice } as Double
        // A coupon is added while the running sum before it is still below itemAmount, so the
        // coupon that crosses the limit is kept. With items worth 100 and coupons of 60, 60 and
        // 60, the first two are used and the discount is 100.
        if (discount > itemAmount) {
            Double lSum = 0.0

            // coupons are taken while their accumulated amount is below the items amount
            coupons?.each {
                if (lSum < itemAmount) {
                    usedCoupons.add(it)
                    lSum += it.amount
                }
            }
        } else {
            usedCoupons.addAll(coupons)
        }
        return Math.min((double) discount, (double) itemAmount)
    }

    @Override
    double getTotalBenefit(Ticket ticket) {
        // This is only valid after process has set discountValue for the same ticket.
        return discountValue
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum,
                                           double xpPartial, Ticket ticket) {
        // Each item gets the difference of two rounded cumulative shares, so rounding errors do
        // not pile up across items.
        benefitAppliedElement.value = Configuration.roundDecimal(discountValue * (xpPartial + xpToUse) / xpSum) - Configuration.roundDecimal(discountValue * xpPartial / xpSum)
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
        updateTicketCustomerBalances(benefitAppliedElement, ticket)
    }

    @Override
    void fixNaming () {
        super.fixNaming()
        if (additionalAttributes.containsKey('couponId')) {
            // Lowercased, as the ticket coupons' types are before they are compared with it.
            couponId = additionalAttributes['couponId'].toString().toLowerCase()
        }
    }
}

/*
 * Coupon benefit that maps the 'couponid' key to 'couponId' and adds its amount to the arguments
 * of each response.
 */
package engine.benefit

import engine.response.BenefitApply

import groovy.util.logging.Log

@Log
class CouponBenefit extends BenefitWithOptionalApplies {

    String amount

    CouponBenefit() {
        this.benefitType = "CouponBenefit"
        this.renames = ["couponid":"couponId"]
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        // The parent's arguments are kept; only 'amount' is added or overwritten.
        Map args = super.responseArgs(index, benefitAppliedElements)
        args["amount"]=this.amount
        return args
    }

}

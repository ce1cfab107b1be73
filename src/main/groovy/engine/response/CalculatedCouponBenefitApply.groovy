/*
 * An apply of a calculated coupon benefit: the amount the coupon will be worth.
 */
package engine.response

class CalculatedCouponBenefitApply extends BenefitApply {

    double amountForCoupon
}

/*
 * Base of the benefits whose applies the terminal may take or leave (coupons, gifts, wallet,
 * factor points); they are evaluated like any other benefit.
 */
package engine.benefit

abstract class BenefitWithOptionalApplies extends BenefitBase {
}

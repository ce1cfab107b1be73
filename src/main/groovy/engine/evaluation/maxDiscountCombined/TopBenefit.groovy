/*
 * The quantity cap of one promotion in MaxDiscountCombined: how much is consumed and the most.
 */
package engine.evaluation.maxDiscountCombined

class TopBenefit {
    double actual = 0
    double max = 0
}

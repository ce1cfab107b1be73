/*
 * An apply of a redeem-with-options benefit: the option chosen and the points it uses.
 */
package engine.response

class RedeemWithOptionBenefitApply extends BenefitApply {

    double percentagePoints
    /** The part of the item the apply stands for: the whole of it unless a combo shares it. */
    double percentage = 1
    String redeemSelectedOption = ""
    double usePoints
    double redeemCardItemPoints
    double redeemItemPoints
    double redeemPointsPriceFactor
    double valueInPoints
    double redeemNominalDiscount
}

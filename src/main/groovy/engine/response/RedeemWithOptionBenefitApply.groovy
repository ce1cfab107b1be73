/*
 * An apply of a redeem-with-options benefit: the option chosen and the points it uses.
 */
package engine.response

class RedeemWithOptionBenefitApply extends BenefitApply {

    double percentagePoints
    double percentage
    String redeemSelectedOption = ""
    double usePoints
    double redeemCardItemPoints
    double redeemItemPoints
    double redeemPointsPriceFactor
    double valueInPoints
    double redeemNominalDiscount
}

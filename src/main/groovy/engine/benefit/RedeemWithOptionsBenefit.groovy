/*
 * Prices items with loyalty points through per-item redeem options: each item's redeemOption
 * string picks an entry in redeemOptions that sets the points and optional card points needed and
 * the discount to apply. itemApplyContext checks the customer, the item price in points and the
 * loyalty card before an item qualifies, updateBenefitContext then deducts points and records
 * point values on the apply, and calculateProportionalAppliedValue hands the money discount to the
 * percentage, new-price or fixed benefit helpers. The usedRedeemOption flag is cleared in process,
 * set when a proportional value is computed for an item with an option, and read by
 * isCountTypeLimited.
 */
package engine.benefit

import cache.Configuration

import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket

import engine.response.BenefitApply
import engine.response.RedeemWithOptionBenefitApply

import groovy.transform.CompileStatic

import helpers.TicketHelper

import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils

@CompileStatic
class RedeemWithOptionsBenefit extends MonetaryBenefitBase {

    /**
     * Identifier stored as benefitType by the constructor; the underscored constants below are the
     * keys written into response args and additional data.
     */
    static final String BENEFIT_TYPE = "RedeemWithOptionsBenefit"
    static final String _SELECTED_OPTION = "redeemOption"
    static final String _BENEFIT_TYPE = "benefitTypeOption"
    static final String _BENEFIT_UNIT = "benefitUnitOption"
    static final String _USED_POINTS = "usedPoints"
    static final String _VALUE_POINTS = "valuePoints"
    static final String PRICE_IN_POINTS = "priceinPoints"
    static final String _NOMINAL_DISCOUNT = "nominalDiscount"
    static final String _CARD_USED_POINTS = "cardUsedPoints"
    static final String _CARD_TYPE = "cardType"
    public static final String NONE_SELECTION  = "0"

    /**
     * Options keyed by the same string items carry in item.redeemOption; every lookup in this
     * class goes through this map.
     */
    Map<String, RedeemOption> redeemOptions
    /**
     * Cleared at the start of process and set by calculateProportionalAppliedValue, so
     * isCountTypeLimited only defers to the superclass once an item with an option has been priced
     * since the last process call.
     */
    boolean usedRedeemOption = false
    /**
     * When true, process passes its result through filterApplies before flagging options.
     */
    boolean removeEmptyApply = false
    private static transient final Logger log = Logger.getLogger(RedeemWithOptionsBenefit.name)

    RedeemWithOptionsBenefit() {
        this.benefitType = BENEFIT_TYPE
    }

    /**
     * Builds the apply for one item, copying sequence, quantity and magnitude; for combo tickets
     * percentagePoints becomes the item's share of xpSum, e.g. qty 2 at unit price 5 with xpSum 40
     * gives 0.25. A non-zero percentagePoints is what later code treats as the combo case.
     */
    @Override
    BenefitApply createBenefitApply(String uid, Item item, double xpToUse, Ticket ticket, double xpSum, Double staggeredStepValue) {
        RedeemWithOptionBenefitApply benefitApply = new RedeemWithOptionBenefitApply()
        benefitApply.group = uid
        benefitApply.seq = item.sequence
        benefitApply.qty = item.qty
        benefitApply.seqOriginal = item.seqOriginal
        benefitApply.magnitude = item.magnitude
        benefitApply.xprice = xpToUse

        if (ticket.isCombo) {
            benefitApply.percentagePoints = (item.qty * item.unitprice) / xpSum
        }
        return benefitApply
    }

    /**
     * Runs the base processing, optionally drops empty applies, then recomputes the apply flag on
     * every option against the resulting applies.
     */
    @Override
    List<BenefitApply> process(Ticket ticket) {
        // Reset before super.process so a flag left over from an earlier ticket cannot make
        // isCountTypeLimited apply limits.
        usedRedeemOption = false
        List<BenefitApply> result = super.process(ticket)
        if (removeEmptyApply)
            result = filterApplies(result)
        // Customer is looked up by ticket key; with no customer every option ends up not
        // applicable.
        Customer customer = TicketHelper.getCustomer(ticket.keyTicket)
        // flags each option as selectable when the customer, the items and the loyalty card can cover it
        redeemOptions?.values()?.each { RedeemOption ro ->
            // An option needs one apply whose price in points covers requiredPoints, e.g. xprice
            // 20 at factor 0.05 is 400 points, enough for 300; a card type of '-' skips the card
            // check.
            ro.apply = customer &&
                    result.grep { BenefitApply ba ->
                        ro.requiredPoints <= ba.xprice / customer?.redeemPointsPriceFactor && TicketHelper.isItemAvailableForSelect(ticket, ba.seq, ro.order)
                    }.size() > 0 &&
                    ( ro?.cardType == '-' || ( ro?.cardType != '-' && ro.cardPoints <= TicketHelper.getCardTotalAmountByType(ticket.keyTicket, ro?.cardType) ) ) &&
                    requiredPointsApplies(result, customer?.points, ro)
        }
        return  result
    }

    /**
     * Decides whether one item qualifies; items without a redeem option always qualify, while an
     * option that is present must pass, in order, the customer, points, price factor, item points
     * and loyalty card checks.
     */
    @Override
    boolean itemApplyContext(Item item, BenefitApply ba, Ticket ticket) {
        RedeemWithOptionBenefitApply benefitApply = (ba as RedeemWithOptionBenefitApply)
        if (item?.redeemOption) {
            RedeemOption redeemOption = redeemOptions.get(item.redeemOption)

            // An unknown key never qualifies; the NONE_SELECTION value "0" is still recorded on
            // the apply so later steps see the explicit no-option choice.
            if (!redeemOption) {
                if ( item?.redeemOption == NONE_SELECTION)
                    benefitApply.redeemSelectedOption = item.redeemOption
                if (log.isLoggable(Level.FINE))
                    log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                            " code: ${item.code} seq: ${item.sequence} " +
                            "Reason: redeem option ${item.redeemOption} NOT EXIST ")
                return false
            }
            benefitApply.redeemSelectedOption = item?.redeemOption
            Customer customer = TicketHelper.getCustomer(ticket.keyTicket)
            // With skipPointsInMdc the customer is taken from the ticket itself instead of by
            // ticket key, matching the lookup in updateBenefitContext.
            if (ticket.skipPointsInMdc) {
                customer = TicketHelper.getCustomer(ticket)
            }
            double amount = getQtyUnitMeasure(redeemOption, benefitApply)
            // Required points scale with the apply's percentage and the unit measure, so a
            // per-quantity option for 3 units needs three times requiredPoints.
            double requiredPoints = calculateRequiredPoints(redeemOption, benefitApply)
            if (!customer || customer.points < requiredPoints ) {
                if (!customer) {
                    if (log.isLoggable(Level.FINE))
                        log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                                "code: ${item.code} seq: ${item.sequence} " +
                                "Reason: customer element is required")
                    return false
                }
                if (log.isLoggable(Level.FINE))
                    log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                            "code: ${item.code} seq: ${item.sequence} " +
                            "Reason: customer.points ${customer?.points} customer's points cannot reach redeemOption's requiredPoints ${redeemOption.requiredPoints} item's requiredPoints:${requiredPoints}")

                return false
            }
            // Checked here because the price factor is a divisor in the item-points calculation
            // below and in updateBenefitContext.
            if (customer?.redeemPointsPriceFactor <= 0) {
                if (log.isLoggable(Level.FINE))
                    log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                            "code: ${item.code} seq: ${item.sequence} " +
                            "Reason: customer.redeemPointsPriceFactor ${customer?.redeemPointsPriceFactor} must be greater than 0 ")
                return false
            }
            // Example: unit price 10, factor 0.05 and an amount of 2 give 400 points, which must
            // reach the 300 required for the item to qualify.
            Double itemPoints = Configuration.roundDecimal(item.unitprice / customer.redeemPointsPriceFactor * amount)
            if (itemPoints < requiredPoints ) {
                if (log.isLoggable(Level.FINE))
                    log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                            " code: ${item.code} seq: ${item.sequence} " +
                            "with item.xprice ${item.xprice}  item's itemPoints: " +
                            "${itemPoints} Reason: itemPoints cannot reach redeemOption's requiredPoints ${redeemOption.requiredPoints}")
                return false
            }
            // Blank or '-' card types need no card; otherwise the ticket must hold a card of that
            // type with enough points for cardPoints times the unit measure.
            if (StringUtils.isNotBlank(redeemOption.cardType) && redeemOption.cardType != '-' ) {
                Loyaltycard loyaltyCard = TicketHelper.getCardByType(ticket.keyTicket, redeemOption.cardType)
                if (!loyaltyCard) {
                    if (log.isLoggable(Level.FINE))
                        log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                                " code: ${item.code} seq: ${item.sequence} " +
                                "with item.xprice ${item.xprice}  " +
                                "Reason:  ticket must have loyaltyCard with type : ${redeemOption.cardType}")
                    return false
                }

                double loyaltyCardAmount = TicketHelper.getCardTotalAmountByType(ticket.keyTicket, redeemOption.cardType)
                double cardPoints = redeemOption.cardPoints * amount
                if (loyaltyCardAmount < cardPoints) {
                    if (log.isLoggable(Level.FINE))
                        log.fine("Item NOT APPLY on RedeemWithOptionsBenefit:${this.benefitNumber} option: ${item.redeemOption} -> item " +
                                " code: ${item.code} seq: ${item.sequence} " +
                                "with item.xprice ${item.xprice}  " +
                                "Reason: ticket must have loyaltyCard with points: ${cardPoints} ticket's card actual points:${loyaltyCardAmount}")
                    return false
                }
            }
            return true
        }
        return true
    }

    /**
     * Commits a qualifying option: records the selection, deducts customer and card points and
     * stores the point-derived values on the apply; items without a known option leave the ticket
     * untouched.
     */
    @Override
    Ticket updateBenefitContext(BenefitApply benefitAppliedElement, Item item, Ticket ticket) {
        RedeemWithOptionBenefitApply redeemWithOptionBenefitApply = (benefitAppliedElement as RedeemWithOptionBenefitApply)
        RedeemOption redeemOption = redeemOptions.get(item?.redeemOption)
        if (!redeemOption) {
            return ticket
        }
        redeemWithOptionBenefitApply.redeemSelectedOption = item.redeemOption

        Customer customer = TicketHelper.getCustomer(ticket.keyTicket)
        if (ticket.skipPointsInMdc) {
            customer = TicketHelper.getCustomer(ticket)
        }
        // Points used are worked out from the selected option, so the selection must be recorded
        // on the apply first.
        double usedPoints = calculateUsedPoints(redeemWithOptionBenefitApply)
        redeemWithOptionBenefitApply.usePoints = usedPoints
        String ticketKey = ticket.keyTicket
        // Customer points are only deducted for customers found by ticket key; with
        // skipPointsInMdc the points stay as they are.
        if (!ticket.skipPointsInMdc) {
            customer.points = substractPoints(customer.points, usedPoints)
        }

        double cardPoints = calculateCardUsedPoints(redeemWithOptionBenefitApply)
        // Card points are consumed whenever a card type is set; the amount comes from cardPoints,
        // percentage and the unit measure.
        if ( StringUtils.isNotBlank(redeemOption.cardType) ) {
            TicketHelper.consumeCardPointsByType(ticketKey, redeemOption.cardType, cardPoints)
        }
        redeemWithOptionBenefitApply.redeemCardItemPoints =  cardPoints
        double amount = getQtyUnitMeasure(redeemOption, redeemWithOptionBenefitApply)
        // Price in points per unit, e.g. xprice 20 over 2 units at factor 0.05 gives 200.
        redeemWithOptionBenefitApply.redeemItemPoints =  Configuration.roundDecimal(item.xprice / amount / customer.redeemPointsPriceFactor)
        redeemWithOptionBenefitApply.redeemPointsPriceFactor =  customer.redeemPointsPriceFactor
        double valueInPoints =  usedPoints * redeemWithOptionBenefitApply.redeemPointsPriceFactor
        redeemWithOptionBenefitApply.valueInPoints = valueInPoints
        // The cast returns the same object as benefitAppliedElement, so this reduces its value,
        // e.g. 25 minus 15 worth of points leaves 10.
        redeemWithOptionBenefitApply.value = (double) benefitAppliedElement.value - valueInPoints
        setValue(benefitAppliedElement.value as String )
        // Read after the reduction above, so this adds the points value back and stores the value
        // as it was before, 25 in the example.
        redeemWithOptionBenefitApply.redeemNominalDiscount = benefitAppliedElement.value + valueInPoints
        return ticket
    }

    /**
     * Computes the money discount for an item with a redeem option by delegating to the helper
     * named in the option's benefitToApply; an unmatched name applies no discount.
     */
    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpAbsolute, double xpTotal, double xpPartial, Ticket ticket) {
        try {
            if (item.redeemOption) {
                usedRedeemOption = true
                double itemQty = item.qty
                double benefitQty = benefitAppliedElement.qty
                // Combo applies with fractional quantity are priced as one unit, and the original
                // quantities are put back after the helper call.
                boolean isCombo = (benefitAppliedElement as RedeemWithOptionBenefitApply).percentagePoints != 0
                if (isCombo && benefitAppliedElement.qty < 1.0) {
                    benefitAppliedElement.qty = 1
                    item.qty = 1.0
                }
                RedeemOption redeemOption = redeemOptions.get(item.redeemOption)
                String benefitToApply = redeemOption.benefitToApply
                // Percentage uses applyValue as the rate, while new price and fixed first scale
                // applyValue by the apply's percentage.
                switch (benefitToApply) {
                    case RedeemOption.BENEFIT_TO_APPLY_PERCENTAGE:
                        PercentageDiscountBenefit.calculateProportionalAppliedValue(benefitAppliedElement, item, redeemOption.applyValue as double, xpAbsolute, xpAbsolute, xpPartial, this, ticket)
                        break
                    case RedeemOption.BENEFIT_TO_APPLY_NEW_PRICE:
                        double value = (benefitAppliedElement as RedeemWithOptionBenefitApply).percentage * redeemOption.applyValue
                        NewPriceBenefit.calculateProportionalAppliedValue(benefitAppliedElement, item, redeemOption.forEachUnit, value, xpAbsolute, xpAbsolute, xpPartial, this, ticket)
                        break
                    case RedeemOption.BENEFIT_TO_APPLY_FIXED:
                        double value = (benefitAppliedElement as RedeemWithOptionBenefitApply).percentage * redeemOption.applyValue
                        FixedDiscountBenefit.calculateProportionalAppliedValue(benefitAppliedElement, redeemOption.forEachUnit, value, item, xpAbsolute, xpAbsolute, xpPartial, this, ticket)
                        break
                }
                if (isCombo) {
                    benefitAppliedElement.qty = benefitQty
                    item.qty = itemQty
                }
            }
        }catch (Exception ex){
            if (log.isLoggable(Level.SEVERE))
                log.severe("RedeemWithOptionsBenefit.calculateProportionalAppliedValue: ${ex.message}")
            // Logged and rethrown so the caller still sees the failure.
            throw ex
        }
    }

    /**
     * Adds the redeem details to an apply's args only when a real option was selected, skipping
     * blank selections and NONE_SELECTION.
     */
    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        RedeemWithOptionBenefitApply redeemWithOptionBenefitApply = (benefitApply as RedeemWithOptionBenefitApply)
        super.addAdditionalArgsToBenefitApply(benefitApply,args)
        if (StringUtils.isNotBlank(redeemWithOptionBenefitApply.redeemSelectedOption) && redeemWithOptionBenefitApply.redeemSelectedOption != NONE_SELECTION) {
            RedeemOption redeemOption = redeemOptions.get(redeemWithOptionBenefitApply.redeemSelectedOption)
            args.put(_SELECTED_OPTION,redeemWithOptionBenefitApply.redeemSelectedOption )
            args.put(_BENEFIT_TYPE, redeemOption.benefitToApply )
            args.put(_BENEFIT_UNIT, redeemOption.forEachUnit )
            args.put(_USED_POINTS, Configuration.format(redeemWithOptionBenefitApply.usePoints) )
            args.put(_CARD_USED_POINTS, Configuration.format(redeemWithOptionBenefitApply.redeemCardItemPoints) )
            args.put(_CARD_TYPE, redeemOption.cardType )
            args.put(_VALUE_POINTS, Configuration.format( redeemWithOptionBenefitApply.valueInPoints) )
            args.put(redeemOption.benefitToApply, Configuration.format(redeemOption.applyValue as double) )      // descuento aplicado
            args.put(_NOMINAL_DISCOUNT, Configuration.format( redeemWithOptionBenefitApply.redeemNominalDiscount))   // descuento nominal
            // The value, which updateBenefitContext already took the points part off, is passed to
            // setValue as formatted text.
            String itemDiscount = Configuration.format(redeemWithOptionBenefitApply.value)
            setValue(itemDiscount)
            args.put(PRICE_IN_POINTS, Configuration.format(redeemWithOptionBenefitApply.redeemItemPoints) )
        }
    }

    @Override
    void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
        super.addAdditionalData(applies, additionalData)
        // Total points used across all applies, starting from 0 so an empty list reports zero;
        // each apply must be a RedeemWithOptionBenefitApply.
        double usePoints = applies.sum(0d, { BenefitApply benefitApply ->
            (benefitApply as RedeemWithOptionBenefitApply).usePoints
        }) as Double
        String txt = Configuration.format(usePoints)
        additionalData[_USED_POINTS] = txt
    }

    /**
     * Same points total as addAdditionalData, written into the response args under the used-points
     * key.
     */
    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        double usePoints = benefitAppliedElements.sum(0d, { BenefitApply benefitApply ->
            (benefitApply as RedeemWithOptionBenefitApply).usePoints
        }) as Double
        String txt = Configuration.format(usePoints)
        args[_USED_POINTS] = txt
        return args
    }

    /**
     * Points spent for the selected option: requiredPoints times percentage, times the unit
     * measure unless the apply is a combo, e.g. 100 points times 3 units is 300; unknown
     * selections cost nothing.
     */
    private double calculateUsedPoints(RedeemWithOptionBenefitApply benefitApply) {
        RedeemOption redeemOption = redeemOptions.get(benefitApply.redeemSelectedOption)
        if (!redeemOption)
            return 0.0
        double amount = getQtyUnitMeasure(redeemOption, benefitApply)
        return redeemOption.requiredPoints * benefitApply.percentage * ( benefitApply.percentagePoints != 0  ? 1 : amount)
    }

    /**
     * Card points counterpart of calculateUsedPoints, using the option's cardPoints with the same
     * combo rule.
     */
    private double calculateCardUsedPoints(RedeemWithOptionBenefitApply benefitApply) {
        RedeemOption redeemOption = redeemOptions.get(benefitApply.redeemSelectedOption)
        if (!redeemOption)
            return 0.0
        double amount = getQtyUnitMeasure(redeemOption, benefitApply)
        return redeemOption.cardPoints * benefitApply.percentage * ( benefitApply.percentagePoints != 0  ? 1 : amount)
    }

    /**
     * Multiplier from the option's forEachUnit: quantity, magnitude, or 1 for any other setting.
     */
    private double getQtyUnitMeasure(RedeemOption redeemOption, RedeemWithOptionBenefitApply benefitApply) {
        double amount = 1
        if (redeemOption.forEachUnit == RedeemOption.APPLY_QTY) {
            amount = benefitApply.qty
        } else if (redeemOption.forEachUnit == RedeemOption.APPLY_MAGNITUDE) {
            amount = benefitApply.magnitude
        }
        // Combo applies never use a fraction, so a magnitude of 0.5 counts as 1 there but stays
        // 0.5 otherwise.
        if (benefitApply.percentagePoints != 0  && amount < 1) {
            amount = 1
        }
        return amount
    }

    /**
     * Limits only come into play after an item with a redeem option has been priced.
     */
    @Override
    boolean isCountTypeLimited(Ticket ticket) {
        if  (!usedRedeemOption)
            return false
        return super.isCountTypeLimited(ticket)
    }

    /**
     * Unlike calculateUsedPoints this always multiplies by the unit measure and rounds via
     * Configuration.roundDecimal.
     */
    protected double calculateRequiredPoints(RedeemOption redeemOption, RedeemWithOptionBenefitApply benefitApply){
        double amount = getQtyUnitMeasure(redeemOption, benefitApply)
        return Configuration.roundDecimal(redeemOption.requiredPoints * benefitApply.percentage * amount )
    }

    /**
     * Adds each apply's required points and returns true as soon as the running total is within
     * customerPoints, e.g. 100 against 250 on the first apply; an empty list gives false.
     */
    boolean requiredPointsApplies(List<BenefitApply> benefitApplies, double customerPoints, RedeemOption redeemOption) {
        double sum = 0
        boolean rtn = false
        for (BenefitApply ba in benefitApplies) {
            sum += calculateRequiredPoints( redeemOption, ba as RedeemWithOptionBenefitApply)
            if (sum <= customerPoints) {
                rtn = true
                break
            }
        }
        return rtn
    }

    /**
     * Drops applies with zero value and zero points value unless their selected option is the
     * empty string; a null selection is dropped as well.
     */
    List<BenefitApply> filterApplies(List<BenefitApply> res) {
        List rtn = []
        res.each { BenefitApply ba ->
            RedeemWithOptionBenefitApply rba = (ba as RedeemWithOptionBenefitApply)
            if (!(rba.value == 0 && rba.valueInPoints == 0 && rba.redeemSelectedOption != "")) {
                rtn.add(ba)
            }
        }
        return (List<BenefitApply>) rtn
    }

    /**
     * Checks the ticket-level customer's points against the apply's usePoints and deducts them
     * only when enough remain.
     */
    boolean updateCustomerPoints(RedeemWithOptionBenefitApply redeemWithOptionBenefitApply, Ticket ticket) {
        Customer customer = TicketHelper.getCustomer(ticket)
        if (customer?.points < redeemWithOptionBenefitApply.usePoints ) {
            if (log.isLoggable(Level.INFO))
                log.info("-------- no aplica, puntos insuficientes " + redeemWithOptionBenefitApply.usePoints)
            if (log.isLoggable(Level.FINE))
                log.fine("NOT APPLY on RedeemWithOptionsBenefit, need:${redeemWithOptionBenefitApply.usePoints}" +
                        "but has: ${customer?.points}")
            return false
        }
        customer.points = substractPoints(customer.points, redeemWithOptionBenefitApply.usePoints)
        return true
    }

    /**
     * Plain subtraction with no floor at zero; both deduction paths in this class go through here.
     */
    double substractPoints(double points, double usedPoints){
        return points - usedPoints
    }

    /**
     * Five-argument form that delegates with a null staggered step value, which the six-argument
     * version does not read.
     */
    @Override
    BenefitApply createBenefitApply(String uid, Item item, double xpToUse, Ticket ticket, double xpSum ) {
        return createBenefitApply(uid, item, xpToUse, ticket, xpSum, null)
    }

}

/*
 * Describes a benefit whose eligibility depends on how the ticket is paid. fixNaming must run
 * first: it turns the comma-separated additional attributes into filter sets and parses
 * limitAmount and percent into numbers. matches then tests a Payment against those sets.
 * responseArgs adds the type, the percent and the total paid amount to the report arguments.
 */
package engine.benefit

import cache.Configuration

import catalog.Payment

import engine.response.BenefitApply

import java.util.logging.Logger

class PaymentPlanBenefit extends BenefitBase {
    Set<String> paymentPlanIds = null
    Set<String> types = null
    Set<String> tenders = null
    Set<String> banks = null
    Set<String> installments = null
    Set<String> prefixes = null
    Set<String> pockets = null
    private static final transient Logger log = Logger.getLogger(PaymentPlanBenefit.class.name)
    String percenttype
    double limitAmount = 0
    double percentNumber = 0
    String percent

    PaymentPlanBenefit() {
        // planId and limitAmount, the target names here, are the keys that fixNaming later reads
        // from the additional attributes.
        renames = [paymentplanid: "planId", limitamount : "limitAmount"]
        benefitType = 'PaymentPlanBenefit'
    }

    @Override
    void fixNaming() {
        super.fixNaming()
        // Apply formatter to limit amount
        if (getAdditionalAttributes().limitAmount) {
            getAdditionalAttributes().limitAmount = Configuration.formatCountable(Double.parseDouble(getAdditionalAttributes().limitAmount.toString()))
            limitAmount = getAdditionalAttributes().limitAmount.toString().toDouble()
        }
        // Add type name to the attributes if it exists
        if (getType()) {
            getAdditionalAttributes().type = getType()
        }

        // Build sets from the comma-separated additional attributes
        types = makeList('type')
        // A set is null when its attribute is absent, and checkInList treats a null set as no
        // restriction. Entries are split on commas and are not trimmed.
        tenders = makeList('tender')
        banks = makeList('bank')
        installments = makeList('installments')
        paymentPlanIds = makeList('planId')
        prefixes = makeList('prefixes')
        pockets = makeList('pocket')
        // Prepare the percent value; a surcharge is stored as a negative percent
        percenttype = getAdditionalAttributes().percenttype
        if (percent)
            percentNumber = Double.parseDouble(percent)
        if (percenttype == 'surcharge')
            // Example: percent '5' with percenttype 'surcharge' gives percentNumber -5.0. With no
            // percent, percentNumber keeps its current value, which defaults to 0.
            percentNumber = -percentNumber
    }

    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        if (getType())
            args.put("type", getType())
        if (percent)
            args.put("percent", percent)
        // Sums xprice over the applied elements, starting from 0.0, so an empty list reports zero.
        args.put("paymentAmount", Configuration.format(benefitAppliedElements.sum(0.0d) { it.xprice }))
        args
    }

    Set<String> makeList(String attr) {
        if (getAdditionalAttributes().containsKey(attr))
            return new HashSet<String>(getAdditionalAttributes()[attr].split(',').toList())
        else
            return null
    }


    boolean matches(Payment payment) {
        // All seven checks must pass, and the first failure skips the rest.
        checkInList(payment.installments, installments) &&
                checkInList(payment.bank, banks) &&
                checkInList(payment.id, tenders) &&
                checkInList(payment.type, types) &&
                checkInList(payment.plan, paymentPlanIds) &&
                checkInList(payment.prefix, prefixes) &&
                checkInList(payment.pocket, pockets)
    }

    // A value of '-' or a missing list matches anything
    private static boolean checkInList(String value, Set<String> list) {
        value == '-' ||
                list == null ||
                list.any { it.equalsIgnoreCase(value) }
    }

}

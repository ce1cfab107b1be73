/*
 * A benefit the terminal sends on the ticket (benefit-add), applied by an ExternalBenefit of the
 * same type: "desc" takes the value as an amount over the items, other types as a percentage.
 */
package catalog

import engine.benefit.ExternalBenefit
import engine.response.BenefitApply

class Benefit extends CatalogBase {

    String id
    String type
    String benefitType
    double value

    String getTagName() {
        return "benefit"
    }

    protected Map<String, String> getAliases() {
        return [seq: "sequence", benefit_id: "id", 'benefit-type': "benefitType", benefit_type: "benefitType"]
    }

    Benefit getExternalBenefitType() {
        return this
    }

    /** Applies this ticket benefit to the items, answered as its own copy of the map's benefit. */
    List<BenefitApply> evaluate(Collection<Item> items, ExternalBenefit base) {
        ExternalBenefit benefit = new ExternalBenefit(base, this)
        benefit.discountExternalBenefit = value
        double total = items.sum(0d) { Item it -> it.xprice } as double
        boolean amount = "desc".equalsIgnoreCase(benefitType)
        return items.collect { Item item ->
            double discount = amount ? (total ? value * item.xprice / total : 0d) : item.xprice * value / 100
            new BenefitApply(seq: item.sequence, seqOriginal: item.seqOriginal, qty: item.qty,
                magnitude: item.magnitude, xprice: item.xprice, value: discount, valueWithTaxes: discount, benefit: benefit)
        }
    }
}

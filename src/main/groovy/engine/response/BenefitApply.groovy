/*
 * One benefit applied to one ticket line: the covered quantity, magnitude and price, and the
 * discount (value) or points it gives.
 */
package engine.response

import engine.benefit.BenefitBase

class BenefitApply implements Cloneable, Serializable {

    String group
    Integer seq
    Integer seqOriginal
    double qty
    double magnitude
    double xprice
    double value
    double valueWithTaxes
    double points
    Double staggeredValue
    BenefitBase benefit
    boolean performApply = true
    boolean balanceApplied
    String subTicketIdentifier
    String minimumApplied

    void setValue(Number value) {
        this.value = value.doubleValue()
    }

    void setValueWithTaxes(Number value) {
        this.valueWithTaxes = value.doubleValue()
    }

    boolean isDummy() {
        return false
    }

    @groovy.transform.CompileStatic
    @Override
    BenefitApply clone() {
        return (BenefitApply) super.clone()
    }
}

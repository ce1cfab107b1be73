/*
 * A placeholder apply that keeps a line's place in a prorated benefit without giving anything.
 */
package engine.response

class DummyBenefitApply extends BenefitApply {

    @Override
    boolean isDummy() {
        return true
    }
}

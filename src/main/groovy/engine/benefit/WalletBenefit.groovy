/*
 * Benefit that carries wallet, limit amount and percent text values and adds each one to the
 * response arguments when it is set.
 */
package engine.benefit

import engine.response.BenefitApply

import java.util.logging.Logger

class WalletBenefit extends BenefitWithOptionalApplies {

	String wallet
	String limitAmount
	String percent
	private static final transient Logger log = Logger.getLogger( WalletBenefit.class.getName() )

	

    WalletBenefit() {
        benefitType = "WalletBenefit"
    }
	
	@Override
	public Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
		Map ret = super.responseArgs(index, benefitAppliedElements)
		// Groovy truth skips null and empty strings, so unset values leave their key out of the
		// map.
		if ( wallet ) {
			ret[ 'wallet' ] = wallet
		}
		if ( limitAmount ) {
			ret[ 'limitAmount' ] = limitAmount
		}
		if ( percent ) {
			ret[ 'percent' ] = percent
		}
		
		return ret
	}
}

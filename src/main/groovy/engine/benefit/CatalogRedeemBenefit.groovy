/*
 * Prices catalog redemptions by looking up each item's code in the ticket's redeem list and
 * checking that the cards hold enough points. The money value comes from a percentage,
 * fixed-discount or new-price benefit, chosen by the entry's discount type. process loads the
 * redeem list and resets the per-ticket state before running the inherited process, and the
 * per-item calculation depends on that state. Points for items that end up with a positive value
 * are added to usedPoints, charged to the cards, and reported in the response args and additional
 * data.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Level
import java.util.logging.Logger

import redeem.CatalogRedeemItem
import redeem.CatalogRedeemList

public class CatalogRedeemBenefit extends MonetaryBenefitBase {

CatalogRedeemList catalogRedeemList=null
/**
 * These delegates are shared across items, so unit and value are set on them again before every
 * call.
 */
NewPriceBenefit newPriceBenefit= new NewPriceBenefit()
PercentageDiscountBenefit percentageDiscountBenefit=new PercentageDiscountBenefit()
FixedDiscountBenefit fixedDiscountBenefit = new FixedDiscountBenefit()
 
Ticket ticket
 
double usedPoints=0

 
private static final transient Logger log = Logger.getLogger("engine.benefit.CatalogRedeemBenefit")
 
CatalogRedeemBenefit()
{
  isProrrateable = false
  benefitType = "CatalogRedeemBenefit"

}
 
@Override
List<BenefitApply> process(Ticket ticket)
{
  catalogRedeemList = CacheDataManager.getCatalogRedeemBuffer().get(ticket.getKeyTicket())

  // Reset per ticket so points from an earlier ticket on this instance are not reported again.
  usedPoints=0
  this.ticket=ticket
  return super.process(ticket) 
}
 

 
@Override
void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement,Item item,double xpToUse,double xpSum, double xpPartial,Ticket ticket) 
{

 CatalogRedeemItem cRI = getCatalogRedeemItem(item.getCode())   
 benefitAppliedElement.setValue(0)
 
 double requiredPoints = 0

 // Uses the cached ticket when there is one, so the available points come from its cards;
 // otherwise it uses the ticket passed in.
 Ticket originalTicket = CacheDataManager.getTickets()?.get(ticket.getKeyTicket()) ?: ticket
 double availPoints  = RedeemPointsBenefit.getAvailAmountForGivenCards(originalTicket,getType())

 String unit=''
 // A positive magnitude switches pricing to magnitude; any other case prices by quantity.
 if (benefitAppliedElement.getMagnitude() > 0)
   unit = 'magnitude'
 else
   unit = 'qty'
              
 if (cRI)
 {	     
   String discountValue = cRI.getDiscountValue().toString()
	 
   if (unit == 'qty')
     // For example, 50 points per unit and a quantity of 3 require 150 points.
     requiredPoints = cRI.getPoints() * item.getQty()
   else if (unit == 'magnitude')
   {
	 requiredPoints =  cRI.getPoints() * item.getMagnitude()
   }
   else
   {     
     requiredPoints = Configuration.roundDecimal( cRI.getPoints() * (xpPartial+xpToUse)/xpSum) - Configuration.roundDecimal( cRI.getPoints() * xpPartial/xpSum)
   }

   // Equal balances qualify: with 150 points available and 150 required, the discount is applied.
   if (!(availPoints<requiredPoints )) 
   {
     String discountType = cRI.getDiscountType()
     switch (discountType) {
       case 'perc': //Busca el porcentaje y aplica el descuento
	 percentageDiscountBenefit.setUnit(unit)
         percentageDiscountBenefit.setPercent(discountValue)
         percentageDiscountBenefit.calculateProportionalAppliedValue( benefitAppliedElement,  item,  xpToUse,  xpSum,xpPartial,  ticket)
         break
       
       case 'fix': //Le aplica un descuento fijo
	 fixedDiscountBenefit.setUnit(unit)
         fixedDiscountBenefit.setAmount(discountValue)
         fixedDiscountBenefit.calculateProportionalAppliedValue( benefitAppliedElement,  item,  xpToUse,  xpSum,xpPartial,ticket)
         break
       case 'nprice': //Modifica el precio al nuevo valor
	 newPriceBenefit.setUnit(unit)
         newPriceBenefit.setNewprice(discountValue)
         newPriceBenefit.calculateProportionalAppliedValue( benefitAppliedElement,  item,  xpToUse,  xpSum,xpPartial,ticket)            
         break
       default:
	 if (log.isLoggable(Level.WARNING))	  
	   log.warning("${benefitType}->discountType unknown ${cRI.getDiscountType()}")
         benefitAppliedElement.setValue(0)
       }
   }
   else
   {
     if (log.isLoggable(Level.FINE))
       // This logs the per-unit points from the entry, not the total that was required.
       log.fine("not enough points: "+ availPoints + "/"+ cRI.getPoints() )
   }
  }
  else
  {
   if (log.isLoggable(Level.WARNING))
     log.warning("${benefitType}->No redeem Table element for ${item.getCode()}")
  }

  // Points are charged only when the delegate produced a positive value, so an unknown type or a
  // zero discount spends nothing.
  if (benefitAppliedElement.getValue()>0)
  {
    usedPoints += requiredPoints
    RedeemPointsBenefit.updateUsedCardAmount(originalTicket,getType(),requiredPoints)
	updateTicketCustomerBalances(benefitAppliedElement, ticket)

  }

} 

java.util.Map responseArgs(Integer index,List<BenefitApply> benefitAppliedElements)
{
   Map args=super.responseArgs(index, benefitAppliedElements)
   // Each value is rounded before summing, and the sum starts at 0.0, so an empty list reports
   // zero.
   args['discountAmount'] = Configuration.format(benefitAppliedElements.sum(0.0d) { BenefitApply it -> Configuration.roundDecimal(it.getValue())})
   
   if (unit != null)
	   args.put("unit", unit)  
   if (type != null)
	 args.put("type", type)
   
   args.put("usedPoints", Configuration.format(usedPoints))
   return args
}

void addAdditionalData(List<BenefitApply> benefitAppliedElements,Map<String,String> additionalData )
{
    super.addAdditionalData(benefitAppliedElements,additionalData )
   additionalData['usedPoints'] = Configuration.format(usedPoints)

  }

private CatalogRedeemItem getCatalogRedeemItem(String sku)
{
  HashMap<String,CatalogRedeemItem> catalogRedeemItemsList = catalogRedeemList?.getItems()	 
  // This returns null when there is no redeem list or it has no item map.
  return	catalogRedeemItemsList ? catalogRedeemItemsList.get(sku) : null
}

}

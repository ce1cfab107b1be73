/*
 * The example promotion map: 10% off product 1001, or 15 off two or more of product 2002 (one
 * alone gets a suggestion);
 * 5 points a unit of product 3003, product 4004 at 8 a unit,
 * points worth 2% of product 5005, twice the price in points on product 6006; a coupon of 20 on
 * product 7007, a gift on product 8008 and 5% to wallet W9 on product 9009; on product 1010 the
 * benefits of type "partner" the terminal sends, a payment plan with a 5% surcharge on product
 * 1111, 20% off product 1212 within the customer's contract limit "12", a coupon "cc13" worth 10%
 * of product 1313, product 1414 paid with the ticket's "cc13" coupons, and product 1515 redeemed
 * for "points" cards' points as the console's redeem table prices it, and product 1616 paid with
 * "points" cards' points at 10 points a unit of money, and option "A" on product 1717: 50% off
 * for 100 of the customer's points; the best combination of the promotions is applied. The map uses limits: the 10% off is
 * limited by the customer's limit of the same id as the benefit number ("1"), kept by the console.
 */
import catalog.Item
import engine.benefit.CalculatedCouponApplicationBenefit
import engine.benefit.CalculatedCouponBenefit
import engine.benefit.CatalogRedeemBenefit
import engine.benefit.ContractPercentageDiscountBenefit
import engine.benefit.CouponBenefit
import engine.benefit.ExternalBenefit
import engine.benefit.FactorLoyaltyBenefit
import engine.benefit.FixedDiscountBenefit
import engine.benefit.GiftBenefit
import engine.benefit.LoyaltyBenefit
import engine.benefit.NewPriceBenefit
import engine.benefit.OrderCriteria
import engine.benefit.PaymentPlanBenefit
import engine.benefit.PercentLoyaltyBenefit
import engine.benefit.PercentageDiscountBenefit
import engine.benefit.RedeemOption
import engine.benefit.RedeemPointsBenefit
import engine.benefit.RedeemWithOptionsBenefit
import engine.benefit.WalletBenefit
import engine.evaluation.MaxDiscountCombined
import engine.evaluation.Simple
import engine.promotion.ModularPromotion
import maps.MapBase

// A promotion pairs a condition closure that tests each Item with the benefits it grants. Here
// both the condition and the benefited set pick code "1001", so the line that triggers the
// promotion is the same line that gets discounted.
ModularPromotion tenOff = new ModularPromotion(name: "TEN_OFF", code: "P1", nro: "1",
    conditionItemsSet: { Item it -> it.code == "1001" })
// With hasLimit set, CacheDataManager.prepareInfoLimitsByBenefit copies the customers' LimitStatus
// for benefit number "1" onto the ticket. verifyBenefitPartialLimited then cuts the apply to the
// smallest remaining balance. For example, with max 50 and current 45, a discount of 8 becomes 5,
// limitApplied is set, and current rises to 50.
PercentageDiscountBenefit percent = new PercentageDiscountBenefit(benefitNumber: "1", type: "discount", hasLimit: true,
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1001" })
percent.setPercent("10")
// The benefit is appended to the promotion with <<, so this relies on a new ModularPromotion
// already holding a benefits collection.
tenOff.benefits << percent

// CacheDataManager.evaluateBase asks every promotion of the map for suggestion(ticket) and keeps
// whatever is returned under that promotion. That is where minQty and this descriptor come into
// play.
ModularPromotion twoFor = new ModularPromotion(name: "TWO_FOR", code: "P2", nro: "2", minQty: 2, descriptorForSuggestion: "Take two for 15 off",
    conditionItemsSet: { Item it -> it.code == "2002" })
FixedDiscountBenefit fixed = new FixedDiscountBenefit(benefitNumber: "2", type: "discount",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "2002" })
fixed.setAmount("15")
twoFor.benefits << fixed

ModularPromotion fivePoints = new ModularPromotion(name: "FIVE_POINTS", code: "P3", nro: "3",
    conditionItemsSet: { Item it -> it.code == "3003" })
// The type name LoyaltyBenefit is listed in CacheDataManager.pointsTypeBenefits, the benefit types
// whose applies give points.
LoyaltyBenefit points = new LoyaltyBenefit(benefitNumber: "3", type: "points", value: "5", unit: "qty",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "3003" })
// fixNaming is called after construction for several benefits here, always before the benefit is
// added to its promotion.
points.fixNaming()
fivePoints.benefits << points

ModularPromotion newPrice = new ModularPromotion(name: "NEW_PRICE", code: "P4", nro: "4",
    conditionItemsSet: { Item it -> it.code == "4004" })
NewPriceBenefit price = new NewPriceBenefit(benefitNumber: "4", type: "discount", unit: "qty",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "4004" })
price.setNewprice("8")
newPrice.benefits << price

ModularPromotion percentPoints = new ModularPromotion(name: "PERCENT_POINTS", code: "P5", nro: "5",
    conditionItemsSet: { Item it -> it.code == "5005" })
// PercentLoyaltyBenefit and the FactorLoyaltyBenefit below are the other two names in
// pointsTypeBenefits. Benefits 15, 16 and 17 also use type "points", but their classes are not in
// that list.
PercentLoyaltyBenefit percentLoyalty = new PercentLoyaltyBenefit(benefitNumber: "5", type: "points",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "5005" })
percentLoyalty.setPercent("2")
percentPoints.benefits << percentLoyalty

ModularPromotion factorPoints = new ModularPromotion(name: "FACTOR_POINTS", code: "P6", nro: "6",
    conditionItemsSet: { Item it -> it.code == "6006" })
FactorLoyaltyBenefit factor = new FactorLoyaltyBenefit(benefitNumber: "6", type: "points", factor: "2",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "6006" })
factorPoints.benefits << factor

ModularPromotion coupon = new ModularPromotion(name: "COUPON", code: "P7", nro: "7",
    conditionItemsSet: { Item it -> it.code == "7007" })
// additionalAttributes carry the coupon id as text next to the typed amount.
CouponBenefit couponBenefit = new CouponBenefit(benefitNumber: "7", type: "coupon", amount: "20",
    additionalAttributes: [couponid: "C7"], benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "7007" })
couponBenefit.fixNaming()
coupon.benefits << couponBenefit

ModularPromotion gift = new ModularPromotion(name: "GIFT", code: "P8", nro: "8",
    conditionItemsSet: { Item it -> it.code == "8008" })
// The gift is described only through additionalAttributes: its id and its gift type.
GiftBenefit giftBenefit = new GiftBenefit(benefitNumber: "8", type: "gift", qty: "1",
    additionalAttributes: [giftid: "G8", gifttype: "product"], benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "8008" })
giftBenefit.fixNaming()
gift.benefits << giftBenefit

ModularPromotion wallet = new ModularPromotion(name: "WALLET", code: "P9", nro: "9",
    conditionItemsSet: { Item it -> it.code == "9009" })
WalletBenefit walletBenefit = new WalletBenefit(benefitNumber: "9", type: "wallet", wallet: "W9", percent: "5",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "9009" })
wallet.benefits << walletBenefit

ModularPromotion external = new ModularPromotion(name: "EXTERNAL", code: "P10", nro: "10",
    conditionItemsSet: { Item it -> it.code == "1010" })
ExternalBenefit externalBenefit = new ExternalBenefit(benefitNumber: "10", type: "partner",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1010" })
external.benefits << externalBenefit

ModularPromotion paymentPlan = new ModularPromotion(name: "PAYMENT_PLAN", code: "P11", nro: "11",
    conditionItemsSet: { Item it -> it.code == "1111" })
// The same percent field reads as a surcharge here because of the percenttype attribute, not
// because of the class.
PaymentPlanBenefit planBenefit = new PaymentPlanBenefit(benefitNumber: "11", type: "credit", percent: "5",
    additionalAttributes: [paymentplanid: "PLAN11", percenttype: "surcharge"], benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1111" })
planBenefit.fixNaming()
paymentPlan.benefits << planBenefit

ModularPromotion contract = new ModularPromotion(name: "CONTRACT", code: "P12", nro: "12",
    conditionItemsSet: { Item it -> it.code == "1212" })
// Limits are looked up by benefitNumber in CacheDataManager, so the number "12" is also the id of
// the customer limit this discount draws on. Changing the number changes which limit applies.
ContractPercentageDiscountBenefit contractBenefit = new ContractPercentageDiscountBenefit(benefitNumber: "12", type: "discount", hasLimit: true,
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1212" })
contractBenefit.setPercent("20")
contract.benefits << contractBenefit

ModularPromotion calculatedCoupon = new ModularPromotion(name: "CALCULATED_COUPON", code: "P13", nro: "13",
    conditionItemsSet: { Item it -> it.code == "1313" })
// The coupon id "cc13" is the only link between this benefit and benefit 14 below. Renaming it in
// one place without the other breaks the pairing.
CalculatedCouponBenefit calculatedBenefit = new CalculatedCouponBenefit(benefitNumber: "13", type: "coupon", qty: "1",
    additionalAttributes: [couponid: "cc13", amountApplicationType: "percentage", calculatedCouponValue: "10"],
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1313" })
calculatedBenefit.fixNaming()
calculatedCoupon.benefits << calculatedBenefit

ModularPromotion couponApplication = new ModularPromotion(name: "COUPON_APPLICATION", code: "P14", nro: "14",
    conditionItemsSet: { Item it -> it.code == "1414" })
// This benefit carries no value of its own. Only couponid ties it to the coupons created by
// benefit 13.
CalculatedCouponApplicationBenefit applicationBenefit = new CalculatedCouponApplicationBenefit(benefitNumber: "14", type: "discount",
    additionalAttributes: [couponid: "cc13"], benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1414" })
applicationBenefit.fixNaming()
couponApplication.benefits << applicationBenefit

ModularPromotion catalogRedeem = new ModularPromotion(name: "CATALOG_REDEEM", code: "P15", nro: "15",
    conditionItemsSet: { Item it -> it.code == "1515" })
// No price is set here. CacheDataManager keeps console redeem tables in catalogRedeemBuffer, keyed
// by text.
CatalogRedeemBenefit catalogBenefit = new CatalogRedeemBenefit(benefitNumber: "15", type: "points",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1515" })
catalogRedeem.benefits << catalogBenefit

ModularPromotion redeemPoints = new ModularPromotion(name: "REDEEM_POINTS", code: "P16", nro: "16",
    conditionItemsSet: { Item it -> it.code == "1616" })
RedeemPointsBenefit redeemBenefit = new RedeemPointsBenefit(benefitNumber: "16", type: "points",
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1616" })
// The factor is given as text through its setter, like the percents and the new price above.
redeemBenefit.setFactor("10")
redeemPoints.benefits << redeemBenefit

ModularPromotion redeemWithOptions = new ModularPromotion(name: "REDEEM_OPTIONS", code: "P17", nro: "17",
    conditionItemsSet: { Item it -> it.code == "1717" })
// The map key repeats the option's id "A". The option sets both the points required and the value
// applied.
RedeemWithOptionsBenefit optionsBenefit = new RedeemWithOptionsBenefit(benefitNumber: "17", type: "points",
    redeemOptions: [A: new RedeemOption(id: "A", order: 1, requiredPoints: 100, applyValue: 50)],
    benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1717" })
redeemWithOptions.benefits << optionsBenefit

// CacheDataManager.loadMaps evaluates this script and casts its result to MapBase. With no name
// set, the map takes the file name, "default", which getTicketMap uses for any ticket whose keyMap
// matches no map. evaluateBase copies version onto ticket.mapVersion, runs function over a clone
// of the ticket, and collects suggestions only from promotions. A new promotion therefore belongs
// both in the list and, wrapped in Simple, in the function.
return new MapBase(version: 1, useLimits: true, promotions: [tenOff, twoFor, fivePoints, newPrice, percentPoints, factorPoints, coupon, gift, wallet, external, paymentPlan, contract,
    calculatedCoupon, couponApplication, catalogRedeem, redeemPoints, redeemWithOptions],
    function: new MaxDiscountCombined(new Simple(tenOff), new Simple(twoFor), new Simple(fivePoints), new Simple(newPrice),
        new Simple(percentPoints), new Simple(factorPoints), new Simple(coupon), new Simple(gift), new Simple(wallet),
        new Simple(external), new Simple(paymentPlan), new Simple(contract),
        new Simple(calculatedCoupon), new Simple(couponApplication), new Simple(catalogRedeem),
        new Simple(redeemPoints), new Simple(redeemWithOptions)))

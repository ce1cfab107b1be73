/*
 * Chooses, for each optional apply, the set of promotions that gives the largest benefit on its
 * ticket by repeatedly consuming the best-ranked promotion. evaluate snapshots step applies and
 * the ticket, relaxes limits and balances, and runs the child functions in order. It then records
 * per-promotion quantity caps in benefitMax and loops: getMaxBenefitPromotion re-evaluates every
 * candidate against the partly consumed ticket, removeFromContext consumes the winner,
 * checkForMaxApply advances its cap and addStepPromotionApply merges it. Afterwards limits and
 * balances are enforced again, benefits are merged by sequence, step applies are combined and the
 * original ticket is restored.
 */
package engine.evaluation

import cache.CacheDataManager
import cache.Configuration

import catalog.Coupon
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase

import engine.benefit.CalculatedCouponApplicationBenefit
import engine.benefit.ContractPercentageDiscountBenefit
import engine.benefit.NewPriceBenefit
import engine.benefit.RedeemWithOptionsBenefit
import engine.evaluation.maxDiscountCombined.TopBenefit
import engine.promotion.ModularPromotion
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply
import engine.response.RedeemWithOptionBenefitApply

import maps.MapBase

import groovy.transform.PackageScope
import groovy.transform.Synchronized
import groovy.util.logging.Log

/**
 * Es una función de composición. Se usa para ordenar un grupo de promociones cada una de las cuales contienen varios beneficios distintos.
 * Determina el grupo promocional que genere mayor beneficio sobre una transacción.
 * Si los items que componen a una promoción combo estan incluidos en una promoción de precio o cantidad, se evaluan las combos y las cantidad-precio por separado.
 */
@Log
class MaxDiscountCombined extends FunctionBase {
    /** Version de MaxDiscountCombined que se informa en el log */
    static String version = "1.0.0.5"

    /**
     * Respositorio con los topes a aplicar
     */
    Map<String, TopBenefit> benefitMax = [:]

    /**
     * Constructor
     * @param children
     */
    MaxDiscountCombined(FunctionBase... children) {
        // Children keep the order given here; evaluate runs them in that order, feeding each one
        // the list returned by the previous one.
        this.children.addAll(children)
    }

    /**
     * {inheritDocs}
     */
    @Override
    @Synchronized
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map) {
        //---------------------------------------------------------------------------------------------------------------------------------------------
        try {
            log.info("Evaluando con la v de MaxDiscountCombined Nro: " + version)

            //Valido items negativos y deshabilito el descuento en caso de que hallan
            optionalApplies.each { option ->
                option.ticket.items.each { item ->
                    if (item.value.qty < 0 || item.value.magnitude < 0 || item.value.unitprice < 0) {
                        // Any negative quantity, magnitude or unit price marks the item as not
                        // discountable, using the string 'false'. For example, a line with qty -1
                        // stays in the ticket but is left out of the evaluation.
                        item.value.discountable = 'false'
                        log.severe("el item secuencia ${item.value.sequence} tiene valores negativos, se excluye de evaluacion MDC")
                    }
                }
            }

            //1ero- Guardo los stepPromotionApplies de cada opcional
            optionalApplies.each { it.saveStepPromotionApplies() }

            //2do- Guardo el ticket original en consume ticket
            optionalApplies.each { it.saveConsumeOriginalTicket() }

            //3ro - Seteo hasToIgnoreLimits, forceTotalPayment, ignoreBalances = true
            optionalApplies.each {
                // Limits, total payment and balances are relaxed so the children produce every
                // candidate benefit unconstrained. checkForLimits and checkForBalances switch
                // limits and balances back on per promotion, and forceTotalPayment is reset before
                // the consume loop.
                it.ticket.hasToIgnoreLimits = true
                it.ticket.forceTotalPayment = true
                it.ticket.ignoreBalances = true
            }

            //4to- Evaluo a los hijos
            children.each { child ->
                //prepara los redeem options del hijo
                prepareRedeemOptions(child)

                //evalua el hijo
                optionalApplies = child.evaluate(optionalApplies, map)
            }

            //Limpiando los redeem options con beneficios negativos.
            cleanNegativeRedeemOptions(optionalApplies)

            //5to- listo el top de beneficio para cada nro promocional.
            fillBenefitMaxMap(optionalApplies)

            //6to- Paso los stepPromotionApplies al maxDiscountAllApply.
            optionalApplies.each { OptionalApply apply ->
                apply.ticket.forceTotalPayment = false
                apply.ticket.skipPointsInMdc = true
                // This fills maxDiscountAllApply, the list of ModularPromotion candidates that
                // getMaxBenefitPromotion re-evaluates on every round of the loop below.
                apply.saveStepPromotionAppliesInMaxDiscountAllApply()
            }

            Boolean canConsume = true

            //7mo- Consumo la promocion de mayor beneficio mientras haya alguna aplicable
            while (canConsume) {
                // Each round resets the flag, and it is raised again only if some optional apply
                // still got a winner. The loop therefore stops once every apply's candidates
                // return an empty list, because items are consumed, caps are reached or candidates
                // are dropped.
                canConsume = false

                optionalApplies.each { OptionalApply apply ->
                    List maxPromotionList = getMaxBenefitPromotion(apply, map)
                    if (maxPromotionList != null && maxPromotionList.size() > 0) {
                        canConsume = true
                        // A single winner is consumed directly: its items leave the working
                        // ticket, its quantity is added to its cap, and it is merged into the step
                        // applies.
                        if (maxPromotionList.size() == 1) {
                            PromotionApply promotionApply = maxPromotionList[0]
                            removeFromContext(promotionApply, apply.ticket)
                            checkForMaxApply(promotionApply)
                            addStepPromotionApply(apply, promotionApply)
                        } else {
                            // Two entries come back only when both top candidates are non-combo.
                            // Every sequence they share is kept by just one of them, so the first
                            // may end up with no benefits at all.
                            compareSequencesAndExcludeMinDiscount(maxPromotionList[0], maxPromotionList[1])
                            // If the first candidate lost every sequence, the second one moves to
                            // index 0. Only one promotion is consumed per round; the other one is
                            // evaluated again next round.
                            if (maxPromotionList[0].benefitAppliedElements.size() == 0) maxPromotionList.remove(0)

                            if (maxPromotionList[0].benefitAppliedElements.size() > 0) {
                                removeFromContext(maxPromotionList[0],apply.ticket)
                                checkForMaxApply(maxPromotionList[0])
                                addStepPromotionApply(apply, maxPromotionList[0])
                                if (anyBenefitHasLimitApplied(maxPromotionList[0].benefitAppliedElements))
                                {
                                    // When a benefit reports that its limit was hit, the promotion
                                    // is dropped from the candidates by name so later rounds do
                                    // not offer it again.
                                    apply.maxDiscountAllApply.removeAll { mp -> mp.name == maxPromotionList[0].promotionBase.name }
                                }
                            }
                        }
                    }
                }
            }

            //8vo - Verifico limites y balances de cada promocion aplicada.
            optionalApplies.each { checkForApplyInRedeemWithOptionsAndCheckLimits(it) }

            // Merging by sequence runs after limits and balances, so it sums the values those
            // checks left in place.
            optionalApplies.each { groupBenefitApplyBySeq(it) }

            //9no - Combino todos los stepPromotion con un for en un mismo PromotionApply. (actualiza el promotionApply)
            optionalApplies.each { it.combineStepPromotionApplies() }

            //10mo - Restauro el ticket original en optionalApply.ticket.
            optionalApplies.each { OptionalApply op -> op.restoreConsumeTicket() }

            return optionalApplies
        } catch (Exception e) {
            log.severe("MaxDiscountCombined.evaluate->${e.message}")
            // The exception is logged with its message and rethrown unchanged, so the caller still
            // sees the failure.
            throw e
        }
    }

    /**
     * Activa las opciones no aplicadas de los RedeemWithOptionsBenefit y verifica limites y balances de cada promocion.
     * @param oa
     */
    @PackageScope final void checkForApplyInRedeemWithOptionsAndCheckLimits(OptionalApply oa) {
        // Balances recorded during the consume loop are cleared so the final balance checks start
        // from an empty map.
        oa.ticket.limitBalances = [:]
        oa.promotionApplies.each { PromotionApply pa ->
            if (pa.isRedeemWithOptions) {
                pa.benefitAppliedElements.each { BenefitApply ba ->
                    ((RedeemWithOptionsBenefit) ba.benefit).redeemOptions.each { entry ->
                        if (!entry.value.apply) {
                            // For redeem-with-options promotions, every option still switched off
                            // is turned on before limits and balances are checked.
                            entry.value.apply = true
                        }
                    }
                }
            }

            //compruebo si hay limites de usos.
            checkForLimits(pa, oa.ticket, oa.original.items)

            //compruebo si hay limites de balance.
            checkForBalances(pa, oa.ticket, oa.original.items)
            // Order matters: limits prune benefits first, then the ticket balances and customer
            // balances are updated only for the benefits that remain.
            checkCustomerBalance(pa, oa.ticket)
        }
    }

    /**
     * Chequea si la cantidad a consumir puede consumirse de acuerdo a lo tope
     * @param maxPromotionApply
     */
    @PackageScope final void checkForMaxApply(PromotionApply maxPromotionApply)
    {
        // Only promotions that have a cap entry are counted. All of the apply's benefit quantities
        // are summed; on an empty list the sum is null and counts as 0. For example, with actual 1
        // and benefits of qty 1 and 0.5, actual becomes 2.5.
        if(benefitMax.containsKey(maxPromotionApply.promotionBase.nro)){
            def sumQty = maxPromotionApply.benefitAppliedElements.sum { BenefitApply be -> be.qty }
            double benefitedQty = sumQty ? sumQty as double : 0
            benefitMax[maxPromotionApply.promotionBase.nro].actual += benefitedQty
        }
    }

    /**
     * Verifica los usos o consumos de una promocion
     * @param promotionApply
     * @param ticket
     * @param items
     */
    @PackageScope final void checkForLimits(PromotionApply promotionApply, Ticket ticket, Map<Integer, Item> items){
        Set notApplyBenefits = []
        // Limits were switched off in step 3 of evaluate and are switched back on here for this
        // ticket.
        ticket.hasToIgnoreLimits=false
        // Count-type limits are checked once per benefit number using the group's first apply. If
        // that benefit is limited, that first apply is put in the removal set.
        promotionApply.benefitAppliedElements.groupBy{ BenefitApply it -> it.benefit.benefitNumber }.each { entry ->
            BenefitApply itApply = entry.value[0]
            CacheDataManager.prepareInfoLimitsByBenefit(itApply.benefit,ticket)
            if (itApply.benefit.hasCountTypeLimit && itApply.benefit.isCountTypeLimited(ticket))
            {
                notApplyBenefits.add(itApply)
            }
        }

        promotionApply.benefitAppliedElements.each { BenefitApply it ->
            if( it.benefit.hasLimit){
                CacheDataManager.prepareInfoLimitsByBenefit(it.benefit,ticket)
                double valueBeforeLimits = it.value
                // A partial limit may lower the apply's value. When it changes, the tax-inclusive
                // value is recomputed from the matching item in the original ticket.
                CacheDataManager.verifyBenefitPartialLimited(it, it.benefit, ticket)
                if (it.value != valueBeforeLimits) {
                    //necesito actualizar en precios de items el nuevo valor limitado.
                    it.benefit.calculateValueWithTaxes(items.get(it.seq), it)
                }
                // Applies that the limit check marks as not to be performed are also queued for
                // removal.
                if (!it.isPerformApply()) notApplyBenefits.add(it)
            }
        }
        // Removal waits until both passes are done so the list is not changed while it is being
        // iterated. Using a Set keeps an apply queued by both passes from being counted twice.
        notApplyBenefits.each {
            promotionApply.benefitAppliedElements.remove(it)
        }
    }

    /**
     * Agrega una promocion a promoApply
     * @param apply
     * @param maxPromotion
     */
    @PackageScope final void addStepPromotionApply(OptionalApply apply, PromotionApply maxPromotion)
    {
        PromotionApply promotionApply
        // In compatibility mode, each combo consumption is kept as its own step apply. Otherwise
        // it is merged into the first step apply with the same promotion nro, and both benefits
        // and condition tickets are copied over.
        if(maxPromotion.isCombo)
        {
            if(Configuration.isCompatibilityMode()){apply.stepPromotionApplies.add(maxPromotion)}
            else {
                promotionApply = apply.stepPromotionApplies.find {it.promotionBase.nro == maxPromotion.promotionBase.nro}
                if (promotionApply) {
                    maxPromotion.benefitAppliedElements.each { BenefitApply ba -> promotionApply.benefitAppliedElements.add(ba) }
                    maxPromotion.conditionAppliedElements.each { Ticket t -> promotionApply.conditionAppliedElements.add(t) }
                } else apply.stepPromotionApplies.add(maxPromotion)
            }
        } else {
            // For non-combo promotions, only the benefit applies are merged into an existing step
            // apply with the same nro; a new nro is added as a new step apply.
            promotionApply = apply.stepPromotionApplies.find {it.promotionBase.nro == maxPromotion.promotionBase.nro}
            if (promotionApply) maxPromotion.benefitAppliedElements.each { BenefitApply ba -> promotionApply.benefitAppliedElements.add(ba) }
            else apply.stepPromotionApplies.add(maxPromotion)
        }
    }

    /**
     * Obtiene la o las promociones de mayor beneficio para un optionalApply.
     * @param apply
     * @param map
     * @return
     */
    List<PromotionApply> getMaxBenefitPromotion(OptionalApply apply, MapBase map){
        PromotionApply maxPromotionApply, pa1, pa2, paClone, pa1prev
        OptionalApply oa
        List applies = [], indexToRemove = []
        int maxDiscount
        ModularPromotion mp

        // Every candidate is re-evaluated against the working ticket, which shrinks as promotions
        // are consumed, so the results reflect only what is still available.
        apply.maxDiscountAllApply.eachWithIndex { ModularPromotion it, Integer idx ->
            apply.ticket.limitBalances = [:]
            pa1 = it.evaluate(apply, map)
            pa1.setIsRedeemWithOptions()
            pa1.removeItemsFromRedeemWithOptions(apply.ticket)
            pa1.setIsMDC(true)
            if (pa1 != null && pa1.benefitAppliedElements.size() > 0 ) {
                // A promotion with no cap entry is always a candidate. Inside this closure, return
                // acts as a skip to the next candidate.
                if (!benefitMax.containsKey(pa1.promotionBase.nro)) {
                    pa1.setRelevance()
                    applies.add(pa1)
                    return
                }
                double benefitedQty = pa1.benefitAppliedElements[0].qty
                if (benefitedQty > 0.00001) {
                    // Only the first benefit's quantity is checked against the cap. For example,
                    // with max 4 and actual 3, qty 1 passes (4 ≤ 4) but qty 2 is rejected (5 > 4).
                    // A quantity of 0.00001 or less is skipped.
                    if(benefitMax[pa1.promotionBase.nro].actual + (benefitedQty as Double) <= benefitMax[pa1.promotionBase.nro].max){
                        pa1.setRelevance()   //setea la relevancia del descuento del beneficio a aplicar.
                        applies.add(pa1)
                        return
                    } else return
                } else return
            } else {
                // Candidates whose evaluation yields no benefits are collected here for removal
                // from the candidate list.
                indexToRemove.add(idx)
            }
        }
        if(indexToRemove.size() > 0){
            apply.maxDiscountAllApply.removeAll(indexToRemove)
        }
        // The candidates are sorted by relevance in descending order, so indexes 0 and 1 are the
        // top two.
        applies = applies.sort{ a, b ->
            b.relevance <=> a.relevance
        }
        if(applies.size() > 0){
            if(applies.size() == 1){
                return applies
            }
            // On a tie in both relevance and total discount, a candidate that is not
            // redeem-with-options beats one that is.
            if(applies[0].relevance == applies[1].relevance && applies[0].totalDiscount == applies[1].totalDiscount){
                if(!applies[0].isRedeemWithOptions && applies[1].isRedeemWithOptions){
                    return [applies[0]]
                }
                if(!applies[1].isRedeemWithOptions && applies[0].isRedeemWithOptions){
                    return [applies[1]]
                }
                // If that does not decide it, the winner is the candidate with the highest
                // recoveryValue among all those tied with the first. The scan starts from 0, so
                // when no recovery value is positive, index 0 wins.
                Integer maxIndex = 0
                Double maxRecoveryValue = 0.0
                Double relevance = applies[0].relevance
                Double totalDiscount = applies[0].totalDiscount
                applies.eachWithIndex { PromotionApply pa, int index ->
                    if(pa.relevance == relevance && pa.totalDiscount == totalDiscount){
                        double recoveryValue = pa.recoveryValue
                        if(recoveryValue > maxRecoveryValue){
                            maxIndex = index
                            maxRecoveryValue = recoveryValue
                        }
                    }
                }
                return [applies[maxIndex]]
            }
            applies = applies.sort{ a, b ->
                b.relevance <=> a.relevance
            }
            pa1 = applies[0]
            pa2 = applies[1]
            // A cloned ticket in a temporary OptionalApply lets a candidate be re-evaluated on a
            // subset of items without touching the working ticket.
            oa = new OptionalApply()
            oa.ticket = apply.ticket.cloneTicket()
            // When neither top candidate is a combo, both are returned so evaluate can split their
            // shared sequences.
            if(!pa1.isCombo && !pa2.isCombo){
                return [pa1, pa2]
            }

            if(pa1.isCombo){
                paClone = pa2.clone()
                // When the first is a combo, the second is re-evaluated only on the items of the
                // combo's first condition group, to see what it would give on those same items.
                // paClone keeps its full original result, which is what wins if it is better.
                oa.ticket.items = pa1.conditionAppliedElements[0].items
                mp = pa2.promotionBase as ModularPromotion
                //NuevoPrecio - verifica si el beneficio de la promocion es tipo NewprecioBeneft, para extraer el qty de item por encima del bloque/cantidad que se necesita en validate.
                mp.benefits.each {
                    if (it instanceof NewPriceBenefit){
                        oa.ticket.items.each { itm ->
                            Collection items = []
                            pa1.conditionAppliedElements.each { tkt ->
                                items.addAll(tkt.items.values())
                            }
                            // For NewPriceBenefit, mdcQty records for each item key a quantity
                            // computed from all of the combo's condition items before the second
                            // promotion is re-evaluated.
                            double mdcQty = NewPriceBenefit.calculateTotalItemQty(items, itm.value)
                            it.mdcQty.put(itm.key, mdcQty)
                        }
                    }
                }
                pa2 = mp.evaluate(oa, map)
                pa2.isCombo = false
                // compare returns 1 when the combo is at least as good, in which case the combo
                // wins; otherwise the clone of the other promotion wins.
                maxDiscount = compare(pa1, pa2)
                if(maxDiscount == 1){
                    maxPromotionApply = pa1
                } else {
                    maxPromotionApply = paClone
                }
            } else if(!pa1.isCombo && pa2.isCombo){
                paClone = pa1.clone()
                pa1prev = pa1
                // This is the mirrored case: the non-combo first candidate is re-evaluated on the
                // items of the combo's first condition group.
                oa.ticket.items = pa2.conditionAppliedElements[0].items
                mp = pa1.promotionBase as ModularPromotion
                pa1 = mp.evaluate(oa, map)
                pa1.isCombo = false
                // For a NewPriceBenefit promotion, the combo is compared as non-combo. If the
                // restricted evaluation produced fewer benefit applies than the original, the
                // original result is used for the comparison.
                if(pa1prev.benefitAppliedElements[0].benefit instanceof NewPriceBenefit){
                    pa2.isCombo = false
                    if(pa1.benefitAppliedElements.size() < pa1prev.benefitAppliedElements.size()){
                        pa1 = pa1prev
                    }
                }
                maxDiscount = compare(pa1, pa2)
                if(maxDiscount == 1){
                    // If the non-combo promotion wins, its full original result, saved as paClone,
                    // is returned.
                    maxPromotionApply = paClone
                } else {
                    maxPromotionApply = pa2
                }
            }

            log.info(maxPromotionApply.promotionBase.name)
        }
        // If no single winner was chosen, an empty list is returned, which counts as nothing left
        // to consume in evaluate.
        return maxPromotionApply? [maxPromotionApply] : []
    }

    /**
     * Compara dos promociones
     * @param p1
     * @param p2
     * @return
     */
    int compare(PromotionApply p1, PromotionApply p2){
        //en las combos sumo el descuento total del grupo del ticket.
        p1.isCombo? p1.sumTotalDiscount(p1.conditionAppliedElements[0].benefitGroup) : p1.sumTotalDiscount('')
        // sumTotalDiscount recomputes totalDiscount before comparing; a combo is summed over its
        // first condition group only. For example, totals 12 and 10 give 1; totals 10 and 10 with
        // recovery values 2 and 3 give 2.
        p2.isCombo? p2.sumTotalDiscount(p2.conditionAppliedElements[0].benefitGroup) : p2.sumTotalDiscount('')
        return p1.totalDiscount < p2.totalDiscount? 2 : p1.totalDiscount == p2.totalDiscount? p1.recoveryValue < p2.recoveryValue? 2 : 1 : 1
    }

    /**
     * Actualiza las aplicaciones a los consumos
     * @param pa
     * @param ticket
     */
    protected void removeFromContext(PromotionApply pa,Ticket ticket){

        // For combos, only the first condition ticket is consumed from the working ticket. The
        // condition and benefit lists are narrowed to that group, so one group is taken per round
        // and the other groups are re-evaluated in the next round.
        if(pa.promotionBase instanceof ModularPromotion && ((ModularPromotion)pa.promotionBase).hasCombo){
            if(pa.conditionAppliedElements.size() > 0) {
                //filtro para obtener los elementos del grupo seleccionado
                Ticket c = pa.conditionAppliedElements[0]
                String g = c.benefitGroup
                ticket.consume(c)
                pa.conditionAppliedElements = pa.conditionAppliedElements.findAll { condition -> condition.benefitGroup == g }
                pa.benefitAppliedElements = pa.benefitAppliedElements.findAll { ba -> ba.group == g }

            }
        } else {
            // Non-combo benefits are sorted by value in descending order so that index 0 holds the
            // largest benefit.
            pa.benefitAppliedElements = pa.benefitAppliedElements.sort{ a, b -> b.value <=> a.value}

            if(pa.promotionBase instanceof ModularPromotion){

                Boolean hasBaseAmountOrQtyCondition = ((ModularPromotion) pa.promotionBase).hasBaseAmountOrQtyAsSimpleConditionClosure.call()
                Boolean hasExternalAmount = false

                if (pa.benefitAppliedElements[0].benefit instanceof NewPriceBenefit) {
                    NewPriceBenefit newPriceBenefit = pa.benefitAppliedElements[0].benefit as NewPriceBenefit
                    if (newPriceBenefit.isExternalAmount()) hasExternalAmount = true
                }
                boolean hasLimits = pa.benefitAppliedElements[0].benefit.hasLimit
                boolean hasUnionAppliedElements = false

                final ModularPromotion mp = (ModularPromotion) pa?.promotionBase
                if (mp && mp.hasUnionBenefitAppliedElementClosure) {
                    hasUnionAppliedElements = mp?.hasUnionBenefitAppliedElementClosure?.call()
                }

                // When the promotion has no base amount or quantity condition, no max ("-1"), no
                // external amount, no limit and no union closure, only the largest benefit is
                // consumed this round. For example, with values 5, 3 and 2, only the item worth 5
                // is consumed.
                if(!hasBaseAmountOrQtyCondition && pa.benefitAppliedElements[0].benefit.max == "-1" && !hasExternalAmount && !hasLimits && !hasUnionAppliedElements){
                    pa.benefitAppliedElements = [ pa.benefitAppliedElements[0] ]   //dejo solo el primer beneficio aplicado.
                }

                // Coupons are tracked by id, with the remaining amount starting at the coupon's
                // amount. For example, a coupon of 10 with two applies of 6: the first leaves 4
                // and lowers the ticket coupon to 4; the second no longer fits, so its value
                // becomes 0 and the coupon sequence is removed.
                if(pa.benefitAppliedElements[0].benefit instanceof CalculatedCouponApplicationBenefit) {
                    LinkedHashMap mapCoupon = [:]
                    List couponsToRemove = []
                    pa.benefitAppliedElements.each { BenefitApply ba ->
                        CalculatedCouponApplicationBenefit cp = ba.benefit as CalculatedCouponApplicationBenefit
                        cp.usedCoupons.each { Coupon usedCoupon ->
                            if (mapCoupon[usedCoupon.id] == null) {
                                mapCoupon[usedCoupon.id] = usedCoupon.amount
                            }
                            if (mapCoupon[usedCoupon.id] >= ba.value) {
                                mapCoupon[usedCoupon.id] -= ba.value
                                ticket.coupons[usedCoupon.sequence].amount -= ba.value
                                return
                            }
                            ba.value = 0
                            couponsToRemove.add(usedCoupon.sequence)
                        }
                    }

                    couponsToRemove.each {
                        ticket.coupons.remove(it)
                    }
                }
            }

            // Each benefit consumes its item's xprice. If the benefit covers the whole xprice, the
            // item leaves the ticket; otherwise the remainder is kept. For example, an item at 3
            // with a benefit of 2 keeps 1.
            pa.benefitAppliedElements.each{
                Item item = ticket.items[it.seq]
                if(item != null) {
                    if (!(it.xprice < item.xprice)) {
                        ticket.items.remove(item.sequence)
                    } else {
                        item.setNumericValue(ItemBase.XPRICE, item.xprice - it.xprice)
                    }
                }
            }
        }
    }

    /**
     * Genera los maximoes contra los cuales se evaluaran las transacciones
     * @param optionalApplies
     */
    protected void fillBenefitMaxMap(List<OptionalApply> optionalApplies){
        // The caps are rebuilt on every evaluate. Each promotion nro is capped at the total
        // benefit quantity its step apply had after the children ran.
        benefitMax.clear()
        optionalApplies.each { OptionalApply oa ->
            for (PromotionApply pa : oa.stepPromotionApplies) {
                def benefitedItemsQty = pa.benefitAppliedElements.sum { BenefitApply ba -> ba.qty }
                if(benefitedItemsQty != null){
                    // putIfAbsent means the first step apply found for a given nro, across all
                    // optional applies, sets the cap; later ones are ignored. A step apply with no
                    // benefits sums to null and gets no cap.
                    benefitMax.putIfAbsent(pa.promotionBase.nro, new TopBenefit(actual: 0.toDouble(), max: benefitedItemsQty as Double))
                }
            }
        }
    }

    /**
     * Compara the two promotion applies to exclude the min discount (%).
     * @param p1
     * @param p2
     */
    protected void compareSequencesAndExcludeMinDiscount(PromotionApply p1, PromotionApply p2) {
        // Values are computed per benefit sequence through getBenefitValue with an empty group, so
        // both promotions are measured the same way.
        LinkedHashMap seqP1 = [:], seqP2 = [:]
        p1.benefitAppliedElements.each{BenefitApply ba ->
            seqP1.put(ba.seq, p1.getBenefitValue(ba, ''))
        }
        p2.benefitAppliedElements.each{BenefitApply ba ->
            seqP2.put(ba.seq, p2.getBenefitValue(ba, ''))
        }
        //Retrieves all the benefit'seq equals
        List seqToDeleteInP1 = []
        List seqToDeleteInP2 = []
        Double p1RecoveryValue = p1.recoveryValue
        Double p2RecoveryValue = p2.recoveryValue
        // For each sequence both promotions share, the lower value loses it. On a tie, the apply
        // with the higher recoveryValue keeps it, and if those are equal too, p2 keeps it. For
        // example, seq 7 at 4.0 in p1 and 5.0 in p2 is removed from p1.
        seqP1.each {Map.Entry<Integer, Double> d1 ->
            if(seqP2.containsKey(d1.key)) {
                if(d1.value > seqP2[d1.key]){
                    seqToDeleteInP2.add(d1.key)
                } else if(d1.value == seqP2[d1.key]){
                    if(p1RecoveryValue > p2RecoveryValue){
                        seqToDeleteInP2.add(d1.key)
                    } else {
                        seqToDeleteInP1.add(d1.key)
                    }
                } else {
                    seqToDeleteInP1.add(d1.key)
                }
            }
        }

        //Removes the benefitApply elements with min discount
        if(seqToDeleteInP1.size() > 0){
            // Both lists are changed in place, so the caller sees the trimmed promotions directly.
            p1.benefitAppliedElements.removeIf {
                seqToDeleteInP1.contains(it.seq)
            }
        }
        if(seqToDeleteInP2.size() > 0){
            p2.benefitAppliedElements.removeIf {
                seqToDeleteInP2.contains(it.seq)
            }
        }
    }

    /**
     * Groups by seq benefitApply.
     * @param oa
     */
    void groupBenefitApplyBySeq(OptionalApply oa){
        oa.promotionApplies?.each {PromotionApply pa ->
            Boolean mustToDelete = false
            LinkedHashMap benefitBySeq = [:]
            // The key is the sequence plus the staggered value. The map is shared across all
            // benefit numbers of one promotion, so matching keys under different benefit numbers
            // are also merged.
            Map<String, List<BenefitApply>> benefits = pa.benefitAppliedElements?.groupBy{ BenefitApply it -> it.benefit.benefitNumber }
            benefits?.each{ p ->
                List<BenefitApply> benefitApplies = p.value
                BenefitApply actualBenefitApply
                for(BenefitApply benefitApply : benefitApplies){
                    String key = "${benefitApply.seq}_${benefitApply.staggeredValue}"
                    if(benefitBySeq.containsKey(key)){
                        actualBenefitApply = benefitBySeq.get(key)
                        // The first apply for a key absorbs the later ones: its price, value,
                        // tax-inclusive value, quantity, magnitude and points all grow by theirs.
                        actualBenefitApply.xprice += benefitApply.xprice
                        actualBenefitApply.value += benefitApply.value
                        actualBenefitApply.valueWithTaxes += benefitApply.valueWithTaxes
                        actualBenefitApply.qty += benefitApply.qty
                        actualBenefitApply.magnitude += benefitApply.magnitude
                        actualBenefitApply.points += benefitApply.points
                        benefitBySeq.put(key, actualBenefitApply)
                        mustToDelete = true
                    } else {
                        benefitBySeq.put(key, benefitApply)
                    }
                }
            }
            // The list is replaced only when something was merged; the map keeps each key in the
            // order it first appeared.
            if(mustToDelete){
                pa.benefitAppliedElements = benefitBySeq.values() as List
            }
        }
    }

    public boolean anyBenefitHasLimitApplied(List<BenefitApply> benefitAppliedElements) {
        // True when at least one benefit has a limit and reports that limit as applied; an empty
        // list gives false.
        return benefitAppliedElements.any { benefitApply -> benefitApply.benefit.hasLimit && benefitApply.benefit.limitApplied }
    }

    /**
     * Prepara a los redeem with options, colacando la variable removeEmptyApply a true.
     * @param function
     * @return
     */
    public prepareRedeemOptions(FunctionBase function){
        // Only Simple children are prepared: every RedeemWithOptionsBenefit of their promotion
        // gets removeEmptyApply set. Other function types are left untouched.
        if (function instanceof Simple) {
            return ((Simple)function).promotion.benefits.each { it -> it instanceof RedeemWithOptionsBenefit? ((RedeemWithOptionsBenefit)it).removeEmptyApply = true : null }
        }
    }

    /**
     * Elimina de los stepPromotionApplies los beneficios RedeemWithOptions con valor negativo.
     * @param optionalApplies
     */
    public void cleanNegativeRedeemOptions(List<OptionalApply> optionalApplies){
        optionalApplies.each { oa ->
            oa.stepPromotionApplies.each { sp ->
                List negativeRedeem = []
                for(BenefitApply baElement : sp.benefitAppliedElements){
                    // RedeemWithOptions applies with a negative value are dropped before
                    // fillBenefitMaxMap runs, so they do not add to any cap.
                    if(baElement.benefit instanceof RedeemWithOptionsBenefit && baElement.value < 0){
                        negativeRedeem.add(baElement)
                    }
                }
                if(negativeRedeem.size() > 0){
                    sp.benefitAppliedElements.removeAll(negativeRedeem)
                }
            }
        }
    }

    /**
     * Compruebo si hay limites de balance.
     * @param promotionApply
     * @param ticket
     * @param items
     */
    public void checkForBalances(PromotionApply promotionApply, Ticket ticket, Map<Integer, Item> items){
        // Balances were ignored since step 3 of evaluate and are switched back on before each
        // benefit updates the ticket's customer balances.
        ticket.ignoreBalances = false
        promotionApply.benefitAppliedElements.each { BenefitApply it ->
            it.benefit.updateTicketCustomerBalances(it, ticket)
        }
    }

    /**
     * Verifica si se debe aplicar el los puntos del cliente en el ticket.
     * @param promotionApply
     * @param ticket
     */
    @PackageScope final void checkCustomerBalance(PromotionApply promotionApply, Ticket ticket){

        List toRemove = []
        // Contract percentage discounts process their balances one apply at a time; an apply they
        // do not grant is removed.
        promotionApply.benefitAppliedElements.each { BenefitApply it ->
            if(it.benefit instanceof ContractPercentageDiscountBenefit){
                if(!((ContractPercentageDiscountBenefit)it.benefit).processBalances([it], ticket)){
                    toRemove.add (it)
                }
            }
            if(it.benefit instanceof RedeemWithOptionsBenefit){
                RedeemWithOptionBenefitApply redeemWithOptionBenefitApply = it as RedeemWithOptionBenefitApply
                // A RedeemWithOptions apply whose customer points cannot be updated is queued for
                // removal, and removal happens after the loop so the list is not changed while
                // iterating.
                boolean updated = ((RedeemWithOptionsBenefit)it.benefit).updateCustomerPoints(redeemWithOptionBenefitApply, ticket)
                if(!updated){
                    toRemove.add (it)
                }
            }
        }
        if(toRemove.size() > 0){
            promotionApply.benefitAppliedElements.removeAll(toRemove)
        }
    }
}

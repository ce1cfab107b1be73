/*
 * Makes the transaction of each console job.
 */
package transactions.model

import catalog.Ticket
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

/**
 * Every method builds a Transaction through its constructor, which takes ids, store and ticket
 * snapshot from the ticket. The types differ only in the type string, and only finish and
 * returnFinish carry benefits.
 */
class TransactionFactory {

    /**
     * Flattens option, promotion and applied benefit into one map per BenefitApply. For example,
     * one option with two promotions of one apply each gives two entries. A null list leaves
     * benefits empty, and a missing promotionBase or benefit gives null fields instead of failing.
     */
    private static Transaction withBenefits(Transaction transaction, List optionalApplies) {
        optionalApplies?.each { OptionalApply oa ->
            oa.promotionApplies.each { PromotionApply pa ->
                pa.benefitAppliedElements.each { BenefitApply ba ->
                    transaction.benefits << [promotion: pa.promotionBase?.name, benefit: ba.benefit?.benefitNumber,
                        type: ba.benefit?.type, seq: ba.seq, value: ba.value, points: ba.points]
                }
            }
        }
        // This is the same transaction the caller passed, now with its benefits appended.
        return transaction
    }

    static Transaction makeTransactionFinish(Ticket ticket, List optionalApplies) {
        return withBenefits(new Transaction(ticket, "finish"), optionalApplies)
    }

    static Transaction makeTransactionReturnFinish(Ticket ticket, List optionalApplies) {
        return withBenefits(new Transaction(ticket, "returnFinish"), optionalApplies)
    }

    static Transaction makeTransactionCommit(Ticket ticket) {
        return new Transaction(ticket, "commit")
    }

    static Transaction makeTransactionRollback(Ticket ticket) {
        return new Transaction(ticket, "rollback")
    }

    static Transaction makeTransactionRequest(Ticket ticket) {
        return new Transaction(ticket, "transactionRequest")
    }

    static Transaction makeTransactionLoyaltyValidation(Ticket ticket) {
        return new Transaction(ticket, "loyaltyValidation")
    }

    static Transaction makeTransactionLoyaltyActivation(Ticket ticket) {
        return new Transaction(ticket, "loyaltyActivation")
    }

    static Transaction makeTransactionLoyaltyAssign(Ticket ticket) {
        return new Transaction(ticket, "loyaltyAssign")
    }

    static Transaction makeTransactionLoyaltyTransfer(Ticket ticket) {
        return new Transaction(ticket, "loyaltyTransfer")
    }

    static Transaction makeTransactionLoyaltyVoid(Ticket ticket) {
        return new Transaction(ticket, "loyaltyVoid")
    }
}

/*
 * The states of a transaction sent to the console.
 */
package transactions.model

enum TransactionStatus {
    OPEN, COMMIT_PENDING, COMMIT, ROLLBACK
}

/*
 * One job sent to the console: its type, the ticket and, for the finishing jobs, the benefits
 * the engine applied.
 */
package transactions.model

import catalog.Ticket

class Transaction implements Serializable {

    String transactionId
    String type
    String transactionStatus = TransactionStatus.OPEN.toString()
    boolean offline
    boolean autoCommit
    String companyId
    String store
    String terminal
    String originalTransaction
    TransactionTicket transactionTicket
    List<Map> benefits = []

    Transaction(Ticket ticket, String type) {
        this.type = type
        this.transactionId = "${ticket.store}_${ticket.terminal}_${ticket.messageid ?: System.currentTimeMillis()}"
        this.companyId = ticket.companyId
        this.store = ticket.store
        this.terminal = ticket.terminal
        this.originalTransaction = ticket.originalTransaction
        this.autoCommit = ticket.autoCommit
        this.transactionTicket = TransactionTicket.newFromTicket(ticket)
    }
}

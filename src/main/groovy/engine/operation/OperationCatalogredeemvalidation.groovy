/*
 * Sends the current ticket to a remote console for catalog redeem validation and caches the redeem
 * data from the reply. remoteEvaluation builds a committed transaction from the ticket, sends it
 * as JSON and parses the console's XML reply before returning the raw string. evaluate and
 * evaluateBase both go through remoteEvaluation, and any exception becomes a LOYALTY_ERROR
 * response. The parsed redeemTable rows are merged into a shared cache buffer keyed by the
 * ticket's key. validation only checks that the ticket has items.
 */
package engine.operation

import cache.CacheDataManager

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.XmlSlurper
import groovy.util.logging.Log
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild

import java.util.logging.Level

import redeem.CatalogRedeemItem
import redeem.CatalogRedeemList

import transactions.model.Transaction
import transactions.model.TransactionStatus
import transactions.model.TransactionTicket

@Log
class OperationCatalogredeemvalidation extends Operation implements ConsoleInteraction {

    static final String OPERATION_NAME = "catalogRedeemValidation"

    @Override
    String evaluate() {
        try {
            return remoteEvaluation()
        } catch (Exception ex) {
            log.severe("Error en _$OPERATION_NAME: ${ex.getMessage()}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            // The console reply string is wrapped into a structured response; a send or parse
            // failure lands in the catch and yields an error response instead.
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (Exception ex) {
            log.severe("Error en _$OPERATION_NAME: ${ex.getMessage()}")
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    String remoteEvaluation() {
        final String METHODNAME = "OperationCatalogRedeemValidation:remoteEvaluation"
        long startTime = 0
        // startTime stays 0 when INFO is off, and the stop call is guarded by the same check.
        if (log.isLoggable(Level.INFO)) startTime = loggerTimeStart(METHODNAME)
        Transaction transaction = new Transaction(ticket, "CATALOG_REDEEM_VALIDATION")
        transaction.transactionStatus = TransactionStatus.COMMIT.toString()
        transaction.transactionTicket = TransactionTicket.newWithOnlyItems(ticket)
        final String rsp = sendMessageToConsole(new JsonBuilder(transaction).toString(), OPERATION_NAME)
        // Parsing happens before the reply is returned, so a reply that is not valid XML throws
        // here and the caller gets an error response rather than the raw string.
        preProcessCatalogRedeemResponse(ticket,rsp)
        if (log.isLoggable(Level.INFO)) loggerTimeStop(METHODNAME, startTime)
        return rsp
    }

    Integer validation() {
        log.info("Se valida que el cuerpo del mensaje no este vacio en $OPERATION_NAME")
        // Only a ticket with zero items fails; one or more items pass.
        if (ticket.getItems().values().size() == 0) return ResponseCodes.LOYALTY_MESSAGE_EMPTY
        return ResponseCodes.OPERATION_OK
    }

    // Stores the redeem table entries of the console response in the ticket's catalog redeem buffer
    void preProcessCatalogRedeemResponse(final Ticket ticket, final String remoteResponse) {
        CatalogRedeemItem catalogRedeemItem = null
        String sku = null
        Map rtItm = null
        GPathResult c = new XmlSlurper().parseText(remoteResponse)

        // An existing list for this ticket is reused, so rows from earlier replies are kept and a
        // repeated SKU is replaced by the later row.
        CatalogRedeemList catalogRedeemList = CacheDataManager.catalogRedeemBuffer.get(ticket.keyTicket)

        catalogRedeemList = catalogRedeemList ?: new CatalogRedeemList()

        c.children()?.each { tags ->
            GPathResult tag = tags as GPathResult
            if (tag.name() == 'loyalty') {
                tag.children()?.each { loyaltyTags ->
                    GPathResult child = loyaltyTags as GPathResult
                    // For a String, in compares by equality, so only children named exactly
                    // redeemTable match.
                    if (child.name() == 'redeemTable') {
                        child.children()?.each {
                            rtItm = (it as NodeChild).attributes()
                            // Rows without a code attribute default to '-' and are skipped.
                            sku = rtItm.get('code', '-')

                            if ('-' != sku) {
                                catalogRedeemItem = new CatalogRedeemItem()

                                // Missing points or discountValue default to "0", giving 0.0; a
                                // non-numeric value throws and aborts the rest of the parse.
                                catalogRedeemItem.points = Double.parseDouble(rtItm.get('points', '0'))
                                catalogRedeemItem.discountValue = Double.parseDouble(rtItm.get('discountValue', '0'))
                                catalogRedeemItem.discountType = rtItm.get('discountType', '-')

                                catalogRedeemList.items.put(sku, catalogRedeemItem)
                            }
                        }
                    }

                }
            }
        }
        // The list is written back even when no rows matched, so the ticket always has a buffer
        // entry afterwards.
        CacheDataManager.catalogRedeemBuffer.put(ticket.keyTicket, catalogRedeemList)
    }
}

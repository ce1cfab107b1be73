/*
 * Turns an XML request into an Operation. A root named control yields a control operation built
 * from the root's attributes and its first child's attributes. Any other root loads or creates a
 * Ticket from the root attributes, then applies each child as an element add or void keyed by seq.
 * It then builds an Operation from the status attribute. Before the ticket is saved back through
 * CacheDataManager, keyless tickets get their keys resolved, and new tickets get limits, prices
 * and a cleared redeem list.
 */
package engine.interpreter

import cache.CacheDataManager
import cache.Configuration

import catalog.CatalogBase
import catalog.Ticket

import engine.operation.Operation
import engine.operation.OperationControl

import groovy.json.JsonOutput
import groovy.transform.PackageScope
import groovy.transform.ToString
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild

import java.util.logging.Level
import java.util.logging.Logger

import maps.MapBase

import prices.PriceListManager

import redeem.CatalogRedeemList

import transactions.ProcessorAsyncBlackList

@ToString
class RequestInterpreter
{
// Set on every getTicket and saveTicket call, so it holds the ticket of the latest cache access by
// this instance.
Ticket lastTicket

private transient final static Logger log = Logger.getLogger('engine.interpreter.RequestInterpreter')

//---------------------------------------------------------------------------------------------------------------
Ticket getTicket(Map<String, String> msg, boolean initTck)
//---------------------------------------------------------------------------------------------------------------
{
  Ticket ticket = CacheDataManager.getTicket(msg, initTck)
  lastTicket = ticket
  return ticket
}
//---------------------------------------------------------------------------------------------------------------
void saveTicket(Ticket ticket)
//---------------------------------------------------------------------------------------------------------------
{
  lastTicket = ticket
  // Stored under keyTicket, so the key must already be set; interpret(Ticket, ...) fills it in
  // when it is missing.
  CacheDataManager.saveTicket(ticket.keyTicket, ticket)
}

//----------------------------------------------------------------------------
// First dump's node has the operation packet params: table,operation,user_id, dev_id, etc
// child dump's nodes have relevant info for operation 
// 1:
//<message operation="sale" dev_id="3000" trx_id="33" table="1">
//<product-add seq="2" product_id="2649" product_qty="1" comment="a" price="4700" tax_id="1" tax_factor="0.12" description="AJO     NACIONAL  x   25Kg" partition="2"/>
//<payment-add seq="3" paym_id="2" authcode="" amount="625.60" tip="0" paym_qty="0" deviceref="43259421"/>
//</message>
//
//2:
//<message operation="sale" dev_id="3000" trx_id="33" table="1">
//<payment-del seq="4" amount="625.60"/>
//</message>
//----------------------------------------------------------------------------
Operation interpret(String msgText)
{
  // Analyze msgText and check Ticket existence, if not exists then create one
  if (!msgText)
    // Null or empty text produces no operation.
    return null
  // no DOCTYPE declarations, so no external entities get resolved
  GPathResult msg = new XmlSlurper(false, true, false).parseText(msgText)
  // Only the root's attributes are read here, all as strings.
  Map<String,Object> map = nodeChild2Map(msg as NodeChild)
  if (msg.name() == 'control')
  {
    // A control message needs at least one child, whose attributes become the command arguments.
    Map<String,String> attrs = nodeChild2Map(msg.children().first() as NodeChild)
    return interpretControl(map, attrs)
  } 
  // A missing init-tck counts as false, so an existing ticket is reused.
  boolean initTck = map['init-tck']?map['init-tck'].toBoolean():false
  Ticket ticket = getTicket(map, initTck)
  ticket.loadValues(map)
  //----- Process elements
  msg.children().each { actionObj ->
      Map<String,String> attrs = nodeChild2Map(actionObj as NodeChild)
      String elemAndOp = (actionObj as GPathResult).name()
      // Child names have the form element-operation, e.g. product-add gives element product and
      // operation add; void and del remove the element.
      String[] pair = elemAndOp.split('-')
      String element = pair[0]
      String operation = pair[1]
      // Every child must carry a numeric seq attribute.
      Integer seq = attrs['seq'].toInteger()
      if (operation == 'void' || operation == 'del')
      {
        ticket.removeElement(element, seq)
      }
      else
      {
        ticket.addElement(element, seq, attrs)
      }
  }
  // A missing status defaults to sale; otherwise it is lowercased, e.g. SALE becomes sale.
  String status = map['status']?map['status'].toLowerCase():"sale"
  // Groovy's get with a default also stores 'false' into the map when evaluate is absent.
  boolean evaluate = map.get('evaluate', 'false').toBoolean()
  interpret(ticket, status, evaluate, initTck)
}
//----------------------------------------------------------------------------
Operation interpret(Ticket ticket, String status, boolean evaluate, boolean initTck)
//----------------------------------------------------------------------------
{
  if (log.isLoggable(Level.INFO)) log.info('-->evaluate: '+status)
  
  if (!ticket) return null

  // Ticket without key: take key and map from the ticket its values resolve to
  if (!ticket.keyTicket || ticket.keyTicket?.size() <=  0)
  {
      Map msg = ticket.valuesAsMap
      // Looking up by the ticket's own values finds or creates the cached ticket whose keys are
      // copied over; each element then reruns afterLoadValues.
      Ticket lt = getTicket(msg, initTck)
      ticket.keyTicket = lt.keyTicket
      ticket.keyMap = lt.keyMap
      ticket.allElements?.each {CatalogBase element ->
          element.afterLoadValues()
      }
  }
      if (log.isLoggable(Level.FINE))
      {
          try
          {
              // Serialization errors are swallowed so debug logging never stops processing.
              if (log.isLoggable(Level.FINE)) log.fine('esvr:processed ticket:' + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
          }
          catch(Throwable e)
          {
          }
      }
  // The status string selects which kind of Operation is created.
  Operation ret = Operation.makeOperationFromStatus(status)
  ret.ticket = ticket
  initializeLimits(ticket, initTck)
  if (initTck && !Configuration.isPricesDisabled)
      PriceListManager.instance.fillPriceListTicket(ticket, true)
  if (initTck)
  {
      // The redeem buffer is keyed by keyTicket, so a freshly initialized ticket drops redeem
      // items left under that key.
      CatalogRedeemList catalogRedeemList = CacheDataManager.catalogRedeemBuffer.get(ticket.keyTicket)
      if (catalogRedeemList && catalogRedeemList.items != null)
          catalogRedeemList.items.clear()
  }
  // Saving comes last so the cache holds the ticket after limits and prices have been applied.
  saveTicket(ticket)
  if (log.isLoggable(Level.INFO)) log.info('-->evaluate: '+status)
  ret
}

@PackageScope
//----------------------------------------------------------------------------
static Map<String,String> nodeChild2Map(NodeChild node)
{
  // Only attributes are copied; child nodes and text content are ignored.
  Map<String,String> map = [:]
  node.attributes().each { Map.Entry entry ->
      map[entry.key as String] = entry.value as String
  }
  map    
}

void initializeLimits(Ticket ticket, boolean initTck)
{
    // Limits are fetched only for a new ticket, only when loyalty is enabled and only when the
    // ticket's map uses limits.
    if (initTck && !Configuration.isLoyaltyDisabled)
    {
        MapBase ticketMap = CacheDataManager.getTicketMap(ticket)
        boolean mapUsesLimits = ticketMap!=null?ticketMap.isMapUseLimits():false
        if (mapUsesLimits)
        {
            // In sync mode the processor finishes before interpret continues; otherwise it runs on
            // a new thread and may still be running after the ticket is saved.
            if (Configuration.fetchLimitsSync)
            {
                ProcessorAsyncBlackList pabl = new ProcessorAsyncBlackList()
                pabl.ticket = ticket
                pabl.run()
            }
            else
                Thread.start {
                    ProcessorAsyncBlackList pabl = new ProcessorAsyncBlackList()
                    pabl.ticket = ticket
                    pabl.run()
                }
        }
    }
}

Operation interpretControl(Map<String, String> msg, Map<String, String> args)
{
    // The ticket comes from the message attributes rather than the cache, so control requests
    // leave lastTicket unchanged.
    return interpretControl(OperationControl.ticketFromMap(msg), args)
}

Operation interpretControl(Ticket ticket, Map<String, String> args)
{
    String status = 'control'
    // The cast relies on the control status producing an OperationControl.
    OperationControl opControl = Operation.makeOperationFromStatus(status) as OperationControl
    opControl.commandArgs = args
    opControl.ticket = ticket
    opControl
}

}

/*
 * A promotion the ticket almost reaches: what to tell the terminal and the items involved.
 */
package engine.promotion

import catalog.Ticket

class Suggestion implements Serializable {

    String descriptorForSuggestion
    Ticket ticket
}

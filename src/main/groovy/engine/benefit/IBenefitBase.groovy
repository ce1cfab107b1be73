/*
 * What every benefit of a promotion does: turn a ticket into applies.
 */
package engine.benefit

import catalog.Ticket
import engine.response.BenefitApply

interface IBenefitBase {

    List<BenefitApply> process(Ticket ticket)
}

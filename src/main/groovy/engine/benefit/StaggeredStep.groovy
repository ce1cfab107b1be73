/*
 * One step of a staggered benefit: the value that applies when the total lies in [min, max]
 * (max -1 has no top).
 */
package engine.benefit

import catalog.Ticket

class StaggeredStep implements Serializable {

    int nro
    double min
    double max = -1
    double applyValue

    boolean isOnRange(double total) {
        return total >= min && (max < 0 || total <= max)
    }

    /** The total the steps are checked with: a benefit max caps it. */
    static double adjustValueIfLimited(double total, BenefitBase benefit, Ticket ticket) {
        double max = benefit.max ? benefit.max.toDouble() : -1d
        return max >= 0 && total > max ? max : total
    }
}

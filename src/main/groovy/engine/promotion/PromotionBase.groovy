/*
 * What every promotion of a map has: its name, code and number, and its evaluation.
 */
package engine.promotion

import engine.response.OptionalApply
import engine.response.PromotionApply
import maps.MapBase

abstract class PromotionBase implements Serializable {

    String name
    String code
    String nro
    boolean reportParticipants

    abstract PromotionApply evaluate(OptionalApply apply, MapBase map)
}

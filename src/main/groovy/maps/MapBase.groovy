/*
 * A promotion map: its version, its promotions and the evaluation tree that applies them.
 * Maps are Groovy scripts in the maps folder that return a MapBase.
 */
package maps

import engine.evaluation.FunctionBase
import engine.promotion.ModularPromotion

class MapBase implements Serializable {

    String name
    int version
    FunctionBase function
    List<ModularPromotion> promotions = []
    /** Whether the customers' limits are fetched for the tickets of this map. */
    boolean useLimits

    boolean isMapUseLimits() {
        return useLimits
    }
}

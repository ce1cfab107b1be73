/*
 * A node of a map's evaluation tree: it takes the optional applies and returns them with the
 * promotions of its subtree applied.
 */
package engine.evaluation

import engine.response.OptionalApply
import groovy.util.logging.Log
import maps.MapBase

@Log
abstract class FunctionBase implements Serializable {

    List<FunctionBase> children = []

    abstract List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
}

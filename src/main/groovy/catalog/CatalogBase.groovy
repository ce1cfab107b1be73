/*
 * Base of every ticket element (items, customers, coupons, payments, cards, events): it keeps
 * the attributes as the terminal sent them and copies them onto the typed properties.
 */
package catalog

import helpers.XMLWriteHelper

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

abstract class CatalogBase implements Serializable, Cloneable {

    Map<String, String> values = [:]
    Integer sequence

    /** The XML tag of the element in the answers. */
    abstract String getTagName()

    /** Attribute names that stand for another property name. */
    protected Map<String, String> getAliases() {
        return [:]
    }

    void loadValues(Map attributes) {
        attributes?.each { key, value ->
            values[key.toString()] = value?.toString()
            setValue(key.toString(), value)
        }
    }

    protected void setValue(String name, Object value) {
        String property = aliases[name] ?: name.replaceAll(/[-_]([a-z])/) { all, c -> c.toUpperCase() }
        MetaProperty mp = this.metaClass.getMetaProperty(property)
        if (mp == null || value == null) {
            return
        }
        String text = value.toString()
        Class type = mp.type
        Object converted
        if (type == double || type == Double) {
            converted = text ? text.toDouble() : 0d
        } else if (type == int || type == Integer) {
            converted = text ? text.toDouble().intValue() : 0
        } else if (type == boolean || type == Boolean) {
            converted = text.toBoolean()
        } else if (type == String[]) {
            converted = text ? text.split(',') : new String[0]
        } else {
            converted = value
        }
        mp.setProperty(this, converted)
    }

    /** Called once all the values of the ticket are loaded. */
    void afterLoadValues() {
    }

    Map<String, String> getOriginalValues(String keyTicket) {
        return values
    }

    Element buildXml(Document doc, Node parent) {
        return XMLWriteHelper.createElement(doc, parent, tagName, values)
    }

    @groovy.transform.CompileStatic
    @Override
    CatalogBase clone() {
        CatalogBase copy = (CatalogBase) super.clone()
        copy.values = new LinkedHashMap<String, String>(values)
        return copy
    }
}

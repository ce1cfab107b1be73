/*
 * Builds the XML answers: a new DOM document, elements with string attributes, and the text.
 */
package helpers

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class XMLWriteHelper {

    /**
     * A new factory is built on each call, and the document starts empty.
     */
    static Document createDocument() {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    }

    static Element createElement(Document doc, Node parent, String name) {
        return createElement(doc, parent, name, null)
    }

    /**
     * Null attribute values are left out.
     */
    static Element createElement(Document doc, Node parent, String name, Map attributes) {
        // The element is made by doc and appended as the last child of parent, so parent must
        // belong to doc or the DOM refuses it.
        Element element = doc.createElement(name)
        attributes?.each { key, value ->
            if (value != null) {
                // Values are written with toString, e.g. 2.5 as "2.5".
                element.setAttribute(key.toString(), value.toString())
            }
        }
        parent.appendChild(element)
        return element
    }

    static String docToString(Document doc) {
        // The transformer has no stylesheet, so it copies the document unchanged into the text.
        def transformer = TransformerFactory.newInstance().newTransformer()
        // Without the declaration the answer starts at the root element; no indentation is asked
        // for.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        StringWriter sw = new StringWriter()
        transformer.transform(new DOMSource(doc), new StreamResult(sw))
        return sw.toString()
    }
}

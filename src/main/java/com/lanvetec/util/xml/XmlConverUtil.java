/*
 * Converts a string map to XML and back with the JDK DOM parser and identity transformer, using
 * fresh factories on each call. maptoXml wraps failures in IllegalStateException, and xmltoMap
 * wraps them in IllegalArgumentException.
 */
package com.lanvetec.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Map和XML互转：每一项是一个item元素，键放在key属性中（"1"这样的键不能做元素名）。
 */
public class XmlConverUtil {
	private static final String ROOT = "map";
	private static final String ITEM = "item";
	private static final String KEY = "key";

	public static String maptoXml(Map<String, String> map) {
		try {
			Document document = newDocumentBuilder().newDocument();
			Element root = document.createElement(ROOT);
			document.appendChild(root);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				Element item = document.createElement(ITEM);
				// The transformer escapes the attribute and the text, so {"1": "a&b"} is written
				// as <map><item key="1">a&amp;b</item></map> with no XML declaration. Items follow
				// the map's iteration order, and an empty map gives a root with no items.
				item.setAttribute(KEY, entry.getKey());
				item.setTextContent(entry.getValue());
				root.appendChild(item);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Map<String, String> xmltoMap(String xml) {
		try {
			Document document = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// Matches item elements at any depth in document order. A key seen twice keeps the
			// later text, and the result is a HashMap, so the written order is lost.
			NodeList items = document.getElementsByTagName(ITEM);
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				map.put(item.getAttribute(KEY), item.getTextContent());
			}
			return map;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}

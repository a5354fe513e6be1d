/*
 * Reads property-list XML into plain Java collections: dict becomes a HashMap, array an ArrayList,
 * and any other element the String of its text. parse builds a DOM, takes the first dict element
 * in document order as the root, and fills the map through the two recursive parsePList overloads,
 * which call each other for nested dicts and arrays. getPListValue instead scans raw plist text
 * for one key's value without parsing it.
 */
package app.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PListParser {

	public static Map<String, Object> parse(InputStream inputStream){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the document where the parser allows it
			try {
				dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dbbuilder = dbfactory.newDocumentBuilder();
			Document doc = dbbuilder.parse(inputStream);
			Element rootElement = doc.getDocumentElement();

			// getElementsByTagName searches all descendants, so this finds the outermost dict of a
			// normal plist; no dict at all, like any parse error, makes parse return null.
			NodeList rootChildren = rootElement.getElementsByTagName("dict");
			if (rootChildren.getLength() == 0) {
				result = null;
			} else {
				Node rootChild = rootChildren.item(0);
				parsePList(rootChild, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Array children are appended in document order, and text and other non-element nodes between
	 * them are skipped.
	 */
	protected static void parsePList(Node parentNode, ArrayList<Object> list){
		Node node = parentNode.getFirstChild();
		
		while( node != null ){
			if( node.getNodeType() == Node.ELEMENT_NODE){
				if( node.getNodeName().equals("dict") ){
					Map<String, Object> temp = new HashMap<String, Object>();
					parsePList( node, temp );
					list.add( temp );
				}else if( node.getNodeName().equals("array") ){
					ArrayList<Object> temp = new ArrayList<Object>();
					parsePList( node, temp );
					list.add( temp );
				}else{
					String value = getNodeValue(node);
					list.add( value );
				}
			}
		
			node = node.getNextSibling();
		}
	}
	
	/**
	 * Each key element names the next value element, so a value with no key before it goes under
	 * "", and a repeated key keeps its last value. An empty <key/> has no child, so reading its
	 * text throws and parse returns null.
	 */
	protected static void parsePList(Node parentNode, Map<String, Object> dict){
		String keyName = "";
		
		Node node = parentNode.getFirstChild();
		
		while( node != null ){
			if( node.getNodeType() == Node.ELEMENT_NODE){
				if( node.getNodeName().equals("key") ){
					keyName = node.getFirstChild().getNodeValue();
				}else if( node.getNodeName().equals("dict") ){
					Map<String, Object> temp = new HashMap<String, Object>();
					parsePList( node, temp );
					dict.put(keyName, temp);
				}else if( node.getNodeName().equals("array") ){
					ArrayList<Object> temp = new ArrayList<Object>();
					parsePList( node, temp );
					dict.put(keyName, temp);
				}else{
					// Scalars keep only their text: <integer>5</integer> gives "5", and <true/>
					// and <false/> both give "".
					String value = getNodeValue(node);
					dict.put(keyName, value);
				}
			}
		
			node = node.getNextSibling();
		}
	}

	/**
	 * Joins the values of all child nodes, covering text the parser split into several nodes; an
	 * element with no children gives "".
	 */
	public static String getNodeValue(Node node){
		
		Node childNode = node.getFirstChild();
		
		String s = "";
		
		while( childNode != null ){
			
			s += childNode.getNodeValue();

			childNode = childNode.getNextSibling();

			if( childNode != null ) node = childNode;
		}
		
		return s;
	}

	/**
	 * For "<key>name</key> <string>Tom &amp; Jerry</string>" and "name", it skips past the next
	 * '>', reads up to the following '<', then trims and unescapes to "Tom & Jerry"; a missing key
	 * or truncated text gives "".
	 */
	public static String getPListValue(String plistStr, String tagName){
		
		String openTag = "<key>" + tagName + "</key>";
		
		int tagStart = plistStr.indexOf(openTag);
		if( tagStart == -1 ) return "";
		
		tagStart += openTag.length();
		tagStart = plistStr.indexOf('>', tagStart);
		if( tagStart == -1 ) return "";
		
		tagStart ++;
		
		int tagEnd = plistStr.indexOf('<', tagStart);
		if( tagEnd == -1 ) return "";

		String value = plistStr.substring(tagStart, tagEnd);

		value = value.trim();

		if( value.indexOf('&') != -1 ){
		 
			// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
			value = value
						.replaceAll("&gt;", ">")
						.replaceAll("&lt;", "<")
						.replaceAll("&quot;", "\"")
						.replaceAll("&apos;", "'")
						.replaceAll("&amp;", "&");				 
		}
		
		return value;
	}
}

/*
 * Reads the one predicate child of an element, passes its type attribute back through the caller's
 * buffer, and parses that predicate's single child into an AttributeNode or an and/or OperatorNode
 * tree.
 */
package com.lanvebex.fcs.syncserver;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Parsing tools for predicates in XML
 *
 */
public class PredicateParser {

	public static final String predicateStr = "predicate";
	public static final String typeStr = "type";
	/**
	 * Holds the same attribute name as typeStr.
	 */
	public static final String bustypeStr = "type";


	public static final String orOperStr = "or";	
	public static final String andOperStr = "and";	
	public static final String attributeStr = "attribute";

	public static PredicateNode doParse(Element aPredicateNode, StringBuffer business) {
		// Cleared first, so the buffer holds only this predicate's type and stays empty when
		// parsing fails before the type is read.
		business.setLength(0);
		List<Element> lPredicateNodes = FcsXMLUtils.getChildren(aPredicateNode,
				predicateStr);
		// Exactly one predicate child is accepted; zero or two both throw.
		if ( lPredicateNodes.size() == 0 || lPredicateNodes.size() > 1) {
			throw new IllegalArgumentException("No predicate node in query or more than one");
		}
		Element rootPredicate = lPredicateNodes.get(0);
		// The empty check also covers a missing type attribute, because getAttribute returns "".
		String lTypes = rootPredicate.getAttribute(typeStr);
		if ( lTypes.isEmpty() ) {
			throw new IllegalArgumentException("type attribute must be set for predicate node");
		}
		business.append(lTypes);
		List<Element>  lRootQueryNodes = FcsXMLUtils.getChildren(rootPredicate);
		if ( lRootQueryNodes.size() == 0 || lRootQueryNodes.size() > 1) {
			throw new IllegalArgumentException("predicate can only have one root query element");
		}
		Element lDocumentElement = lRootQueryNodes.get(0);
		String nodeName = lDocumentElement.getNodeName();
		// Only attribute, and and or roots are accepted; any other root element, including one for
		// ExpandNode, throws.
		if ( attributeStr.equals(nodeName) ) {
			return new AttributeNode(lDocumentElement);
		} else if ( andOperStr.equals(nodeName) ) {
			return new OperatorNode(lDocumentElement,nodeName);
		} else if ( orOperStr.equals(nodeName) ) {
			return new OperatorNode(lDocumentElement,nodeName);
		} else {
			throw new IllegalArgumentException("Invalid node "+nodeName+" in predciate node");
		}
	}

}

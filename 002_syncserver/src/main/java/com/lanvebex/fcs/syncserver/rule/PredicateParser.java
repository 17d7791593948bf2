package com.lanvebex.fcs.syncserver.rule;

import com.matrixone.jsystem.util.MxPattern;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.ParseException;

/**
 * 
 *         class that parse XML sub tree matching predicate parsing build the
 *         predicate tree
 */
public class PredicateParser {
	public final static String predicateStr = "predicate";
	/**
	 * typeStr and bustypeStr hold the same value.
	 */
	public final static String typeStr = "type";
	public final static String bustypeStr = "type";
	/**
	 * Element names are matched case-sensitively with equals.
	 */
	public final static String orOperStr = "or";
	public final static String andOperStr = "and";
	public final static String attributeStr = "attribute";

	static MxPattern nullValPattern = MxPattern.compile("=\\s*''''\\s*"); 
	static MxPattern tripleSQuotePattern = MxPattern.compile("'''"); 
	static MxPattern tripleSQuoteEndPattern = MxPattern.compile("'''\\s");
	static MxPattern tripleSQuoteEndPattern2 = MxPattern.compile("'''\\)");
	static MxPattern doubleSQuoteJPattern = MxPattern.compile("''([^\\s])");
	static MxPattern doubleQuotePattern = MxPattern.compile("\"\"");

	/**
	 * protection string (suffix) for escaping 2 quote
	 */
	public final static String mql_escape = "escape ";

	/**
	 * parse a predicate node at a certain depth, used for recursive parsing
	 * 
	 * @param aReader
	 *            source of the XML parsing
	 * 
	 * @return root predicate node of the predicate
	 * 
	 * @throws ReaderException
	 *             unexpected errors from the XML reader
	 * @throws ParseException
	 *             unexpected errors in the XML structure
	 */
	public static PredicateNode doParse(IReader aReader)
			throws ReaderException, ParseException {

		// 1 is the reader's start element token
		int token = aReader.current();
		// The reader has to be positioned on a start element before the call.
		if (token != 1) {
			throw new IllegalArgumentException(
					"PredicateParser no start element node");
		}

		String tname = null;
		/*
		 * check the start node type=i.e. the predicate is for document or
		 * cad..., then skip to go through each of the sub predicates and
		 * parsing them by predicate type
		 */
		int AttrNum = aReader.getAttributeCount();

		// At most one attribute is allowed, and it has to be "type"; without it the type name
		// passed to the children stays null.
		if (AttrNum > 1) {
			throw new IllegalArgumentException(
					"too many attributes for predicate node");
		}
		if (AttrNum == 1) {
			String AttrName = aReader.getAttributeName(0);
			if (!typeStr.equals(AttrName)) {
				throw new IllegalArgumentException("Invalid attribute name <"
						+ AttrName + "> for predicate node");
			}
			tname = aReader.getAttributeValue(0);
		}
		String NodeName = aReader.getName();
		// The token part is already guaranteed by the check above; only the name check can fail
		// here.
		if (token != 1 || !predicateStr.equals(NodeName)) {
			throw new IllegalArgumentException(
					"Query predicate parse error, no predicate start node");
		}

		// Skips text and other non-element tokens up to the first child start tag; reaching the
		// predicate end first means the predicate is empty.
		do {
			token = aReader.next();
			if (FCSSyncRuleParser.IsNodeEnd(aReader, predicateStr)) {
				throw new IllegalArgumentException(
						"PredicateParse empty predicate node");
			}
		} while (token != 1);

		/*
		 * Create the predicate node
		 */
		if (token != 1) {
			throw new IllegalArgumentException(
					"Query predicate parse error, un expectected node after predicate start");
		}

		// Exactly one root child is parsed; any further siblings inside predicate are not read
		// here.
		NodeName = aReader.getName();

		if (attributeStr.equals(NodeName)) {
			// another single attribute node
			return new AttributeNode(aReader, tname);
		}
		if (andOperStr.equals(NodeName)) {
			return new ANDNode(aReader, tname);
		}
		if (orOperStr.equals(NodeName)) {
			return new ORNode(aReader, tname);
		}

		throw new IllegalArgumentException("Invalid node " + NodeName
				+ " in predciate node");
	}

}

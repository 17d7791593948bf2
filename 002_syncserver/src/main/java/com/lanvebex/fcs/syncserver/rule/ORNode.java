package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;
import com.matrixone.fcs.common.plugins.IMappingPlugin;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.ParseException;
import java.util.Vector;

/**
 *         OR operator query predicate node
 */
public class ORNode implements PredicateNode {
	/**
	 * Element type passed down to every child node, and mapped by getM1Type.
	 */
	private String _type;

	private Vector<PredicateNode> _subPredicates = new Vector<PredicateNode>(7);

	/**
	 * parse a predicate node at a certain depth, used for recursive parsing
	 * 
	 * @param aReader
	 *            source of the XML parsing
	 * @param aType
	 *            Element type
	 * 
	 * @throws ReaderException
	 *             unexpected errors from the XML reader
	 * @throws ParseException
	 *             unexpected errors in the XML structure
	 */
	public ORNode(IReader aReader, String aType) throws ReaderException,
			ParseException {
		_type = aType;

		int token = aReader.current();
		if (!FCSSyncRuleParser.IsNodeStart(aReader,
				PredicateParser.orOperStr)) {
			throw new IllegalArgumentException(
					"PredicateParser, not an OR node");
		}

		// After a child the reader rests on that child's own end, which for a nested "or" would
		// match the end test, so that test waits for the next event.
		do {
			// Reads forward until the matching end tag; the start tag check above consumed
			// nothing.
			token = aReader.next();
			// 1 is the reader's start element token
			if (token == 1) {
				/*
				 * parse child node
				 */
				String NodeName = aReader.getName();
				if (PredicateParser.attributeStr.equals(NodeName)) {
					// Each child constructor reads its own subtree, so the loop carries on after
					// that child's end.
					AttributeNode AttPred = new AttributeNode(aReader, _type);
					_subPredicates.add(AttPred);
				} else if (PredicateParser.andOperStr.equals(NodeName)) {
					ANDNode AndPred = new ANDNode(aReader, _type);
					_subPredicates.add(AndPred);
				} else if (PredicateParser.orOperStr.equals(NodeName)) {
					ORNode OrPred = new ORNode(aReader, _type);
					_subPredicates.add(OrPred);
				} else {
					// Only attribute, and, or children are allowed; other start tags abort the
					// whole parse.
					throw new IllegalArgumentException(
							"PredicateParser: Unexpected element found in OR node!");
				}
			}
		} while (token == 1 || !FCSSyncRuleParser.IsNodeEnd(aReader,
				PredicateParser.orOperStr));

		// Checked only after all children are read, so a one-child OR fails even when that child
		// parsed correctly.
		if (_subPredicates.size() < 2) {
			throw new IllegalArgumentException(
					"OR relationnal operator needs at least 2 subpredicates");
		}
	}

	/**
	 * dump the query preidcate for aType type to a string
	 * 
	 * @param langage
	 *            Query langage to produce
	 * @return the query predicate as a string
	 */
	public String toString(QueryLangage langage) throws Exception {
		StringBuffer strb = new StringBuffer(30);
		// Parenthesised so the OR keeps its grouping when nested inside an AND. Example with two
		// children: "( a OR b )".
		strb.append("( ");
		for (int i = 0; i < _subPredicates.size(); i++) {
			PredicateNode subPredicate = _subPredicates.elementAt(i);
			strb.append(subPredicate.toString(langage));

			// Separator goes between children only, never after the last one.
			if (i != (_subPredicates.size() - 1)) {
				strb.append(" OR ");
			}
		}
		strb.append(" )");

		return strb.toString();
	}

	/**
	 * get the Matrix One type that this predicate tree applies (search in)
	 * 
	 * @return Matrix one type (Matrix left name not alias)
	 */
	public String getM1Type() throws Exception {
		String mxtype = null;
		// Null until PluginsFactory.doInit has run.
		IMappingPlugin fmp = PluginsFactory.getMappingPlugin();

		try {
			mxtype = fmp.mapToMXType(_type);
		} catch (Exception e) {
			// A failed mapping is logged and the raw type name is used, so the query still gets
			// built.
			FCSSyncLogger.log(FCSSyncLogger.INFO, "Type " + _type
					+ " not found in Mapping : Use it directly");
			mxtype = _type;
		}

		return mxtype;
	}
}

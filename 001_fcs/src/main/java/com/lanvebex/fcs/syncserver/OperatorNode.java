/*
 * Parses an "and" or "or" XML element into its operator name and child predicates, recursing into
 * nested and/or elements and building AttributeNode leaves. toString() renders the tree in
 * parentheses, for example ( 'a'=='1'  AND 'b'!='2'  ).
 */
package com.lanvebex.fcs.syncserver;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

public class OperatorNode  implements PredicateNode {
	private String _operator;
	private ArrayList<PredicateNode> _subPredicates;
	
	public OperatorNode(Element anXMLData, String nodeName) {
		_operator = nodeName;
		_subPredicates = new ArrayList<PredicateNode>(7);
		List<Element> lChilds = FcsXMLUtils.getChildren(anXMLData);
		for (Iterator<Element> iterator = lChilds.iterator(); iterator.hasNext();) {
			Element element = iterator.next();
			// The parameter is reused for each child's tag name; _operator already holds the
			// original.
			nodeName = element.getNodeName();
			if (PredicateParser.attributeStr.equals(nodeName)) {
				_subPredicates.add( new AttributeNode(element) );
			} else if (PredicateParser.andOperStr.equals(nodeName) ) {
				_subPredicates.add( new OperatorNode(element,nodeName) );
			} else if (PredicateParser.orOperStr.equals(nodeName)) {
				_subPredicates.add( new OperatorNode(element,nodeName) );
			} else {
				throw new IllegalArgumentException(
						  "PredicateParser: Unexpected element "
						+ nodeName+ "found in "+_operator+" node!");
			}
		
		}
		// Checked after all the children have parsed, so an and/or with a single child fails here.
		if ( _subPredicates.size() < 2) {
			throw new IllegalArgumentException(_operator+ " relationnal operator needs at least 2 subpredicates");
		}
	}

	
	public String toString() {
		StringBuffer lTextified  = new StringBuffer(30);
		lTextified.append("( ");		
		for (int i=0; i<_subPredicates.size(); i++) {
			lTextified.append(_subPredicates.get(i).toString());
			if ( i != _subPredicates.size()-1) {
				// Locale.ENGLISH keeps the uppercasing independent of the default locale.
				lTextified.append(" "+_operator.toUpperCase(Locale.ENGLISH)+" ");
			}
		}
		lTextified.append(" )");
		return lTextified.toString();
	}
}

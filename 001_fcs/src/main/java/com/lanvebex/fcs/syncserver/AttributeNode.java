/*
 * Parses one XML attribute comparison into a name, an operator and a value, and renders it as text
 * such as 'name'=='value'. It is the leaf node that PredicateParser and OperatorNode build inside
 * a predicate tree.
 */
package com.lanvebex.fcs.syncserver;

import org.w3c.dom.Element;

public class AttributeNode implements PredicateNode {
	enum Operator {
		Eq,
		NEq,
		Lt,
		Gt,
		Leq,
		Geq,
		Like
	}
	private String _attributeName;  
	private Operator _operator;
	private String _attributeValue;
	public static final String attrValStr = "value";	
	public static final String attrNameStr = "name";	
	public static final String operatorStr = "operator";
	public AttributeNode(Element anXMLData) {
		String nodeName = anXMLData.getNodeName();
		// Any other element leaves every field null.
		if (!nodeName.equals("attribute")) {
			return;
		}
		_attributeName = anXMLData.getAttribute(attrNameStr);			
		// getAttribute returns "" for a missing attribute, so this check rejects both absent and
		// empty names; a missing value stays "".
		if (_attributeName.isEmpty()) {
			throw new IllegalArgumentException("Empty attribute name");
		}
		_attributeValue = anXMLData.getAttribute(attrValStr);
		String operator = anXMLData.getAttribute(operatorStr);
		// Both <> and != map to NEq, only LIKE is matched case-insensitively, and an absent
		// operator ("") is rejected.
		if (operator.equals("=")) {
			_operator = Operator.Eq;
		} else if (operator.equals("<>")) {
			_operator = Operator.NEq;
		} else if (operator.equals("!=")) {
			_operator = Operator.NEq;
		} else if (operator.equals("<")) {
			_operator = Operator.Lt;
		} else if (operator.equals(">")) {
			_operator = Operator.Gt;
		} else if (operator.equals(">=")) {
			_operator = Operator.Geq;
		} else if (operator.equals("<=")) {
			_operator = Operator.Leq;
		} else if (operator.equalsIgnoreCase("LIKE")) {
			_operator = Operator.Like;
		}  else {
			throw new IllegalArgumentException("Invalid operator " + operator);
		}
	}

	public String toString() {
		StringBuffer lTextified  = new StringBuffer(25);
		String attrName = _attributeName;
		lTextified.append("'");
		lTextified.append(attrName);
		lTextified.append("'");
		switch (_operator) {
		case Eq:
			lTextified.append("==");
			break;
		case NEq:
			lTextified.append("!=");
			break;
		case  Gt:
			lTextified.append(">");
			break;
		case Lt:
			lTextified.append("<");
			break;
		case Leq:
			lTextified.append("<=");
			break;
		case Geq:
			lTextified.append(">=");
			break;
		case Like:
			// Like is rendered with surrounding spaces, for example 'desc' ~= 'abc*' followed by
			// the closing space.
			lTextified.append(" ~= ");
			break;			
		}
		lTextified.append("'");
		lTextified.append(_attributeValue);
		lTextified.append("' ");		
		return lTextified.toString();
	}		
}

/*
 * Parses a "predicate" XML element into a PredicateNode tree, and reports its optional type
 * attribute through a buffer supplied by the caller. The first child element decides the root: an
 * attribute element becomes an AttributeNode, and an and/or element becomes an OperatorNode that
 * parses its own children.
 */
package com.lanvebex.fcs.syncserver.xml;

import com.matrixone.jsystem.util.MxPattern;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.ParseException;

public class PredicateParser {
	static public final String predicateStr = "predicate";
	static public final String typeStr = "type";
	static public final String bustypeStr = "type";
	static public final String orOperStr = "or";
	static public final String andOperStr = "and";
	static public final String attributeStr = "attribute";
	static MxPattern nullValPattern = MxPattern.compile("=\\s*''''\\s*");
	static MxPattern tripleSQuotePattern = MxPattern.compile("'''");
	static MxPattern tripleSQuoteEndPattern = MxPattern.compile("'''\\s");
	static MxPattern tripleSQuoteEndPattern2 = MxPattern.compile("'''\\)");
	static MxPattern doubleSQuoteJPattern = MxPattern.compile("''([^\\s])");
	static MxPattern doubleQuotePattern = MxPattern.compile("\"\"");
	static public final String mql_escape = "escape ";
	
	public static PredicateNode doParse(IReader reader, StringBuffer typeName) 
	throws ReaderException, ParseException {
		
		 //the predicate node must be at the start
		 if(!FCSRuleParser.IsNodeStart(reader, predicateStr))
             throw new IllegalArgumentException("PredicateParser, not start of predicate node");
		 
		 //get the predicate node and check there is only one type of attribute
		 int tag = reader.current();
		 int countAttr = reader.getAttributeCount();
		 // Zero or one attribute is allowed; when there is one, it must be "type".
		 if(countAttr > 1)
			 throw new IllegalArgumentException("too many attributes for predicate node");
		 //put the value of the type attribute. empty if no type attribute.
		 typeName.setLength(0);
		 if(countAttr == 1) {
			 String attrName = reader.getAttributeName(0);
			 if(!typeStr.equals(attrName))
				 throw new IllegalArgumentException("Invalid attribute name <" + attrName + "> for predicate node");
			 // The buffer was cleared above, so on return it holds the type value, or stays empty
			 // when the element had none.
			 typeName.append(reader.getAttributeValue(0));			 
		 }
		 //try to parse the subPredicates
		 PredicateNode parsedPredicate = null;
		 // Steps past events that are not start elements until the first child start element is
		 // found; reaching the predicate's end first means the element has no child, and it is
		 // rejected.
		 do {
			 tag = reader.next();
			 if(FCSRuleParser.IsNodeEnd(reader, predicateStr))
				 throw new IllegalArgumentException("PredicateParse empty predicate node");
			 if(tag == 1) {
				 String nodeName = reader.getName();
				 if(attributeStr.equals(nodeName)){
					 parsedPredicate = new AttributeNode(reader);
				 } else if(andOperStr.equals(nodeName)) {
					 parsedPredicate = new OperatorNode(reader, nodeName);
				 } else if(orOperStr.equals(nodeName)) {
					 parsedPredicate = new OperatorNode(reader, nodeName);
				 } else {
					 throw new IllegalArgumentException("Invalid node " + nodeName + " in predciate node");
				 }
				 // Only the first child is parsed; anything that follows it inside the predicate
				 // is not read here.
				 break;
			 }
		 } while(true);
		 // Never null here, because the loop exits only through the break after an assignment, or
		 // by an exception.
		 return parsedPredicate;
	}
}

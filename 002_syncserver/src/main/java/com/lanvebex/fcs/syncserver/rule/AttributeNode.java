/*
 * Represents one attribute comparison inside a sync rule predicate, such as an attribute equal to
 * or like a value. It is built either directly from a name, an operator and a value, or from an
 * XML "attribute" element that carries exactly those three attributes. toString renders the
 * comparison as MQL or IPML condition text. getM1Type maps the type given at parse time through
 * the mapping plugin and falls back to the type itself.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;
import com.matrixone.fcs.common.plugins.IMappingPlugin;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.ParseException;

public class AttributeNode
    implements PredicateNode
{
    private String _typeName;
    private String _attributeName;
    private Operator _operator;
    private String _attributeValue;
    public static final String attrValStr = "value";
    public static final String attrNameStr = "name";
    public static final String operatorStr = "operator";

    /**
     * Leaves the type name unset; only the XML constructor records one.
     */
    public AttributeNode(String attName, Operator op, String attValue)
    {
        this._attributeName = attName;
        this._operator = op;
        this._attributeValue = attValue;
    }

    public AttributeNode(IReader xmlReader, String type)
        throws ReaderException, ParseException
    {
        // Skips events until a start element is reached; reaching the end of the enclosing
        // "predicate" element first throws.
        while (xmlReader.current() != 1) {
            if (FCSSyncRuleParser.IsNodeEnd(xmlReader, "predicate")) {
                throw new IllegalArgumentException("PredicateParser, No Attribute node found!!");
            }
            xmlReader.next();
        }

        this._typeName = type;
        String name = xmlReader.getName();
        // A start element with any other name leaves all fields unset and only advances the
        // reader.
        if ((xmlReader.current() == 1) && (name.equals("attribute")))
        {
            // Exactly three attributes are required, in any order; a repeated name overwrites the
            // value read before it.
            if (xmlReader.getAttributeCount() != 3) {
                throw new IllegalArgumentException("Invalid attribute number for attribute node");
            }
            for (int i = 0; i < 3; i++) {
                String attName = xmlReader.getAttributeName(i);
                String attValue = xmlReader.getAttributeValue(i);
                if ("name".equals(attName))
                    this._attributeName = attValue;
                else if ("value".equals(attName))
                    this._attributeValue = attValue;
                else if ("operator".equals(attName)) {
                    // The symbols are matched exactly, except LIKE, which ignores case; "<>"
                    // becomes NEq.
                    if (null != attValue)
                        if (attValue.equals("=")) {
                            this._operator = AttributeNode.Operator.Eq;
                        } else if (attValue.equals("<>")) {
                            this._operator = AttributeNode.Operator.NEq;
                        } else if (attValue.equals("<")) {
                            this._operator = AttributeNode.Operator.Lt;
                        } else if (attValue.equals(">")) {
                            this._operator = AttributeNode.Operator.Gt;
                        } else if (attValue.equals(">=")) {
                            this._operator = AttributeNode.Operator.Geq;
                        } else if (attValue.equals("<=")) {
                            this._operator = AttributeNode.Operator.Leq;
                        }
                        else if (attValue.equalsIgnoreCase("LIKE"))
                            this._operator = AttributeNode.Operator.Like;
                }
            }
        }
        // Moves the reader one event past the attribute start tag.
        xmlReader.next();
    }

    /**
     * The attribute name is wrapped in single quotes in MQL and in double quotes in IPML. The
     * value is always wrapped in single quotes and followed by a space. For name weight, operator
     * Gt and value 10, MQL gives 'weight'>'10' and IPML gives "weight">'10', each with a trailing
     * space.
     */
    public String toString(PredicateNode.QueryLangage queryLang)
        throws Exception
    {
    	StringBuffer buf = new StringBuffer(25);
    	String m1Type;
    	switch (queryLang) {
    	case MQL:
    		buf.append("'");
    		buf.append(this._attributeName);
    		buf.append("'");
           switch (this._operator) {
    		case Eq:
    			buf.append("=");
    		break;
    		// Both languages write NEq as !=, not as the <> form accepted when parsing.
    		case NEq:
    			buf.append("!=");
    		break;
    		case Gt:
    			buf.append(">");
    		break;
    		case Lt:
    			buf.append("<");
    		break;
    		case Leq:
    			buf.append("<=");
    		break;
    		case Geq:
    			buf.append(">=");
    		break;
    		case Like:
    			buf.append("~=");
    		break;
    		}
    		buf.append("'");
    		buf.append(this._attributeValue);
    		buf.append("' ");
    	break;
    	// IPML quotes the attribute name on the left side; the type is only looked up in the
    	// mapping, and a type missing from it is logged.
    	case IPML:
    		IMappingPlugin mapPlugin = PluginsFactory.getMappingPlugin();
    		try
    		{
    			m1Type = mapPlugin.mapToMXType(this._typeName);
    		} catch (Exception e) {
    			FCSSyncLogger.log(FCSSyncLogger.INFO, "Type " + this._typeName + " not found in Mapping : Use Attribute " + this._attributeName + " directly");
    			m1Type = this._attributeName;
    		}
    		buf.append("\"");
    		buf.append(this._attributeName);
    		buf.append("\"");
    		switch (this._operator) {
    		case Eq:
    			buf.append("=");
    		break;
    		case NEq:
    			buf.append("!=");
    		break;
    		case Gt:
    			buf.append(">");
    		break;
    		case Lt:
    			buf.append("<");
    		break;
    		case Leq:
    			buf.append("<=");
    		break;
    		case Geq:
    			buf.append(">=");
    		break;
    		// For name n and value a*, Like renders "n" LIKE 'a*' followed by a space.
    		case Like:
    			buf.append(" LIKE ");
    		break;
    		}
    		buf.append("'");
    		buf.append(this._attributeValue);
    		buf.append("' ");
    	break;
    	}
    	return buf.toString();
    }

    /**
     * Looks up the type given to the XML constructor; a type missing from the mapping is logged
     * and returned unchanged.
     */
    public String getM1Type()
        throws Exception
    {
        IMappingPlugin mapPlugin = PluginsFactory.getMappingPlugin();
        String m1Type;
        try
        {
            m1Type = mapPlugin.mapToMXType(this._typeName);
        } catch (Exception e) {
            FCSSyncLogger.log(FCSSyncLogger.INFO, "Type " + this._typeName + " not found in Mapping : Use it directly");
            m1Type = this._typeName; } return m1Type; }

    /**
     * The seven comparisons a node can hold; parsing maps each one from its XML symbol.
     */
    static enum Operator
    {
        Eq, NEq, Lt, Gt, Leq, Geq, Like;
    }
}

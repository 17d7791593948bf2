/*
 * Builds one attribute comparison from an XML "attribute" element read through an IReader, and
 * renders it as query text. The constructor reads the element's name, value and operator
 * attributes, maps the operator text onto the Operator enum, and leaves the reader one event
 * further on. toString then writes the three parts back out, using the query spelling of the
 * operator. Parsing must succeed before toString is called, because toString switches on the
 * operator.
 */
package com.lanvebex.fcs.syncserver.xml;

import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

public class AttributeNode extends PredicateNode {
    /**
     * name of the attribute
     */
    private String _attributeName;
    /**
     * relationnal operator to be applied
     */
    private Operator _operator;
    /**
     * value of the attribute
     */
    private String _attributeValue;

    /**
     * Relationnal operator usable by an attribute node
     *
     */
    static enum Operator {

        /**
         * Each accepted operator text maps to one constant; both "<>" and "!=" map to NEq, so the
         * original spelling is not kept.
         */
        Eq, NEq, Lt, Gt, Leq, Geq, Like

    }

    static public final String attrValStr = "value";
    static public final String attrNameStr = "name";
    static public final String operatorStr = "operator";

    /**
     * creates an attribute node from the reader
     *
     * @param reader
     */
    public AttributeNode(IReader reader) throws ReaderException {
        if (!FCSRuleParser.IsNodeStart(reader, PredicateParser.attributeStr))
            throw new IllegalArgumentException("PredicateParser, not an Attribute node");

        String tag = reader.getName();
        // only a start element named "attribute" is parsed
        if (reader.current() == 1 && tag.equals(PredicateParser.attributeStr)) {
            // make sure all attributes are ok
            final int nbattr = reader.getAttributeCount();
            // Exactly three attributes are required; "name" given twice leaves no operator, which
            // is rejected after the loop.
            if (nbattr != 3)
                throw new IllegalArgumentException("Invalid attribute number for attribute node");
            // Attribute names other than name, value and operator have no effect here; since only
            // three slots exist, such a name leaves one of the three fields null, and that is
            // rejected only when it is the operator.
            for (int i = 0; i < nbattr; i++) {
                String attName = reader.getAttributeName(i);
                String attValue = reader.getAttributeValue(i);
                if (attrNameStr.equals(attName)) {
                    _attributeName = attValue;
                    continue;
                }
                if (attrValStr.equals(attName)) {
                    _attributeValue = attValue;
                    continue;
                }
                // An operator attribute with a null value is skipped here, leaving _operator unset,
                // and rejected after the loop.
                if (operatorStr.equals(attName) && null != attValue) {
                    if (attValue.equals("=")) {
                        _operator = Operator.Eq;
                        continue;
                    }
                    if (attValue.equals("<>")) {
                        _operator = Operator.NEq;
                        continue;
                    }
                    if (attValue.equals("!=")) {
                        _operator = Operator.NEq;
                        continue;
                    }
                    if (attValue.equals("<")) {
                        _operator = Operator.Lt;
                        continue;
                    }
                    if (attValue.equals(">")) {
                        _operator = Operator.Gt;
                        continue;
                    }
                    if (attValue.equals(">=")) {
                        _operator = Operator.Geq;
                        continue;
                    }
                    if (attValue.equals("<=")) {
                        _operator = Operator.Leq;
                        continue;
                    }
                    // Only LIKE is matched regardless of case, so "like" is accepted, while the
                    // symbolic operators must match exactly.
                    if (attValue.equalsIgnoreCase("LIKE")) {
                        _operator = Operator.Like;
                        continue;
                    }
                    // Any other operator text, such as "==", fails the whole node.
                    throw new IllegalArgumentException("Invalid operator " + attValue);
                }
            }
            if (_operator == null)
                throw new IllegalArgumentException("Missing operator for attribute node");
        }

        // Advances the reader by one event even when the start-element check above was false, so
        // the caller continues after this element's start.
        reader.next();
    }

    /**
     * Ignores both arguments and wraps the name and the value in single quotes around the
     * operator. With name Owner, operator "=" and value x, the result is 'Owner'=='x' followed by
     * a space; LIKE gives 'Owner' ~= 'x' with spaces around the operator.
     */
    @Override
    public String toString(QueryLangage langage, String options) {
        StringBuffer buff = new StringBuffer(25);
        buff.append("'").append(_attributeName).append("'");
        switch (_operator) {
            case Eq:
                buff.append("==");
                break;
            case NEq:
                buff.append("!=");
                break;
            case Gt:
                buff.append(">");
                break;
            case Lt:
                buff.append("<");
                break;
            case Leq:
                buff.append("<=");
                break;
            case Geq:
                buff.append(">=");
                break;
            case Like:
                buff.append(" ~= ");
                break;
        }
        buff.append("'").append(_attributeValue).append("' ");
        return buff.toString();
    }
}

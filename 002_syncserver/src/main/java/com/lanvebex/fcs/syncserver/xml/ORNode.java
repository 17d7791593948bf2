/*
 * Reads an or element of a rule predicate into child predicate nodes and renders them as a
 * parenthesised OR expression. The reader must be on the or start tag when the constructor runs.
 * Attribute children become AttributeNode leaves, and nested and/or children are parsed
 * recursively with the same type until the closing or tag. Fewer than two children is an error.
 * getM1Type maps the stored type through the mapping plugin and falls back to the raw type.
 */
package com.lanvebex.fcs.syncserver.xml;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;
import com.matrixone.fcs.common.plugins.IMappingPlugin;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.ParseException;
import java.util.Vector;

public class ORNode extends PredicateNode {
    public ORNode(IReader xml, String type) throws ReaderException, ParseException {
        super();
        // The vector can grow past MAX_SUB_PREDICATES, which is only its starting capacity.
        _subPredicates = new Vector<PredicateNode>(MAX_SUB_PREDICATES);
        _type = type;
        xml.current();
        if (!FCSRuleParser.IsNodeStart(xml, "or")) {
            throw new IllegalArgumentException("PredicateParser, not an OR node");
        }
        // After a child the reader rests on that child's own end, which for a nested "or" would
        // match the end test, so that test waits for the next event.
        int token;
        do {
            // 1: start of an element
            token = xml.next();
            if (token == 1) {
                String name = xml.getName();
                if ("attribute".equals(name)) {
                    _subPredicates.add(new AttributeNode(xml));
                } else if ("and".equals(name)) {
                    _subPredicates.add(new ANDNode(xml, type));
                } else if ("or".equals(name)) {
                    _subPredicates.add(new ORNode(xml, type));
                } else {
                    // Any element name other than attribute, and or or stops parsing with an
                    // exception.
                    throw new IllegalArgumentException("PredicateParser: Unexpected element found in OR node!");
                }
            }
        } while (token == 1 || !FCSRuleParser.IsNodeEnd(xml, "or"));

        if (_subPredicates.size() < 2) {
            throw new IllegalArgumentException("OR relationnal operator needs at least 2 subpredicates");
        }
    }

    @Override
    public String toString(QueryLangage ql, String optionnal) {
        StringBuffer ret = new StringBuffer(30);
        ret.append("( ");
        // Two children x and y give "( x OR y )"; nested nodes add their own parentheses.
        for (int i = 0; i < _subPredicates.size(); i++) {
            PredicateNode p = _subPredicates.elementAt(i);
            ret.append(p.toString(ql, optionnal));
            if (i != _subPredicates.size() - 1) {
                ret.append(" OR ");
            }
        }
        ret.append(" )");
        return ret.toString();
    }

    public String getM1Type() throws Exception {
        final IMappingPlugin plugin = PluginsFactory.getMappingPlugin();
        String type = null;
        try {
            // A type missing from the mapping is logged at INFO level and returned unchanged.
            type = plugin.mapToMXType(_type);
        } catch (Exception e) {
            FCSSyncLogger.log(FCSSyncLogger.INFO, "Type " + _type + " not found in Mapping : Use it directly");
            type = _type;
        }

        return type;
    }

    private Vector<PredicateNode> _subPredicates;
    private String _type;

    private static final int MAX_SUB_PREDICATES = 7;

}

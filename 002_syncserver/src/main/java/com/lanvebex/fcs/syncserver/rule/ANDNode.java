/*
 * Parses an XML "and" element into a conjunction of predicate children and renders it as query
 * text. The constructor reads "attribute", "and" and "or" start elements as children. Each child
 * is built by its own node class from the same reader and given the same type, so nested groups
 * recurse through this constructor and ORNode. toString asks each child to render itself in the
 * requested query language and joins the results. getM1Type maps the stored type through the
 * mapping plugin.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;
import com.matrixone.fcs.common.plugins.IMappingPlugin;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.ParseException;
import java.util.Vector;

public class ANDNode
    implements PredicateNode
{
    private Vector<PredicateNode> _subPredicates;
    private String _type;

    /**
     * The reader must already be positioned on the opening "and" tag; otherwise
     * IllegalArgumentException is thrown before anything is read.
     */
    public ANDNode(IReader xmlReader, String type)
        throws ReaderException, ParseException
    {
        if (!FCSSyncRuleParser.IsNodeStart(xmlReader, "and")) {
            throw new IllegalArgumentException("PredicateParser, not an AND node");
        }
        this._subPredicates = new Vector<PredicateNode>(7);
        this._type = type;
        // Loops until the closing "and" tag. Only start elements (event 1) add a child, and other
        // events are skipped. After a child the reader rests on that child's own end, so the end
        // test waits for the next event; a nested "and" does not close this one.
        int token;
        do {
            token = xmlReader.next();
            if (token == 1) {
                String nodeName = xmlReader.getName();
                if ("attribute".equals(nodeName)) {
                    this._subPredicates.add(new AttributeNode(xmlReader, type));
                } else if ("and".equals(nodeName)) {
                    this._subPredicates.add(new ANDNode(xmlReader, type));
                } else {
                    if (!"or".equals(nodeName)) {
                        throw new IllegalArgumentException("PredicateParser: Unexpected element found in OR node!");
                    }
                    this._subPredicates.add(new ORNode(xmlReader, type));
                }
            }
        } while (token == 1 || !FCSSyncRuleParser.IsNodeEnd(xmlReader, "and"));
        // Any element other than the three accepted names throws inside the loop, and an empty
        // group or a single child is rejected here, so a constructed node holds two or more
        // children.
        if (this._subPredicates.size() < 2) {
            throw new IllegalArgumentException("AND relationnal operator needs at least 2 subpredicates");
        }
    }

    /**
     * Children render in parse order, so two children that render as A and B give "( A AND B )".
     */
    public String toString(PredicateNode.QueryLangage queryLang)
        throws Exception
    {
        StringBuffer buf = new StringBuffer(30);

        buf.append("( ");
        for (int i = 0; i < this._subPredicates.size(); i++) {
            buf.append(this._subPredicates.elementAt(i).toString(queryLang));
            if (i != this._subPredicates.size() - 1) {
                buf.append(" AND ");
            }
        }
        buf.append(" )");
        return buf.toString();
    }

    /**
     * A type that the mapping plugin cannot map is logged at INFO level and returned unchanged.
     */
    public String getM1Type()
        throws Exception
    {
        IMappingPlugin mapPlugin = PluginsFactory.getMappingPlugin();
        String m1Type;
        try
        {
            m1Type = mapPlugin.mapToMXType(this._type);
        } catch (Exception e) {
            FCSSyncLogger.log(FCSSyncLogger.INFO, "Type " + this._type + " not found in Mapping : Use it directly");
            m1Type = this._type; } return m1Type; }
}

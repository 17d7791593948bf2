package com.lanvebex.fcs.syncserver.xml;

import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * And/or node whose children are attribute, and or or nodes, nested to any depth.
 */
public class OperatorNode extends PredicateNode {
	
    private String _operator;
    private ArrayList<PredicateNode> _subPredicates;

    public OperatorNode(IReader reader, String type) throws ReaderException
    {
        //check if we are at the start of a boolean operator node
        if(!FCSRuleParser.IsNodeStart(reader, type))
            throw new IllegalArgumentException("PredicateParser, not an " + type + " node");
        
        //type is the name of the current node ie "or" or "and"
        _operator = type;
        // The loop ends only when IsNodeEnd matches the closing tag of this type, read as the next
        // event. A nested node of the same name parses its own end first, so the outer loop continues.
        _subPredicates = new  ArrayList<PredicateNode>(7);
        //parse the subPredicates
        while(true)
        {
            //move to the next element and parse it if it is a start element
            if(reader.next() == 1)
            {
                String localName =  reader.getName();
                if(PredicateParser.attributeStr.equals(localName))
                    _subPredicates.add(new AttributeNode(reader));
                else
                    if(PredicateParser.andOperStr.equals(localName))
                        _subPredicates.add(new OperatorNode(reader, localName));
                    else
                        if(PredicateParser.orOperStr.equals(localName))
                            _subPredicates.add(new OperatorNode(reader, localName));
                        else
                            //we found a new type of node
                            throw new IllegalArgumentException("PredicateParser: Unexpected element "+
                                    localName + "found in " + type + " node!");
            }
            //are we at the end of the boolean operator node
            //if yes, exit the loop
            else if(FCSRuleParser.IsNodeEnd(reader, type))
                break;
        }

        // A single child is rejected, so "and" or "or" always joins at least two predicates.
        if(_subPredicates.size() < 2)
            throw new IllegalArgumentException(type + " relationnal operator needs at least 2 subpredicates");
    }
    
    @Override
    public String toString(QueryLangage langage, String optionnal) {

        StringBuffer buff = new StringBuffer(30);
        buff.append("( ");
        for(int i = 0; i < _subPredicates.size(); i++)
        {
            //put the separator after all but the last result
            buff.append(_subPredicates.get(i).toString(langage, optionnal));
            // With children A, B, C and "and" this gives "( A AND B AND C )".
            if(i != (_subPredicates.size() - 1))
                buff.append(" " + _operator.toUpperCase(Locale.ENGLISH) + " ");
        }
        buff.append(" )");
        return buff.toString();
    }
}

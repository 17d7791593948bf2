package com.lanvebex.fcs.syncserver;

import com.matrixone.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * PredicateNode that holds the value FcsXMLUtils reads from the tag under the name root;
 * toString() returns it unchanged.
 */
public class ExpandNode implements PredicateNode {
	private String root;
	public static final String ROOT = "root";

	public ExpandNode(Element tag) {
		root = FcsXMLUtils.getElementValue(tag, ROOT);
	}

	public String toString() {
		return root;
	}
}

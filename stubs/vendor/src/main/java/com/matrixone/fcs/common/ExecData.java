// Stand-in for the vendor FCS client library: a request to invoke a method on an FCS.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;
import com.matrixone.fcs.fcs.ExecParams;

import java.util.List;

import org.w3c.dom.Element;

public class ExecData extends RequestData {
	private final String[] constructArgs;
	private final String[] methodArgs;

	public ExecData(String location, String store, String className, String[] constructArgs, String methodName,
			String[] methodArgs) {
		super(location, store);
		set("className", className);
		set("methodName", methodName);
		this.constructArgs = constructArgs;
		this.methodArgs = methodArgs;
	}

	public String getStoreName() {
		return get("store");
	}

	public String getLocationName() {
		return get("location");
	}

	@Override
	protected void exportMore(Element e) {
		args(e, "constructArgs", constructArgs);
		args(e, "methodArgs", methodArgs);
	}

	private static void args(Element e, String name, String[] args) {
		if (args != null) {
			Element list = e.getOwnerDocument().createElement(name);
			for (String a : args) {
				FcsXMLUtils.setElementValue(list, "arg", a);
			}
			e.appendChild(list);
		}
	}

	/** The invocation as the exported request describes it. */
	public ExecParams getInvocationParamsFromXML() {
		Element holder = FcsXMLUtils.newDocument().createElement("exec");
		export(holder);
		Element e = FcsXMLUtils.getChildren(holder).get(0);
		return new ExecParams(FcsXMLUtils.getElementValue(e, "className"), readArgs(e, "constructArgs"),
				FcsXMLUtils.getElementValue(e, "methodName"), readArgs(e, "methodArgs"));
	}

	private static String[] readArgs(Element e, String name) {
		List<Element> lists = FcsXMLUtils.getChildren(e, name);
		if (lists.isEmpty()) {
			return null;
		}
		return FcsXMLUtils.getChildren(lists.get(0), "arg").stream().map(Element::getTextContent).toArray(String[]::new);
	}
}

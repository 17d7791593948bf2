// Stand-in for the vendor FCS client library: what a remote exec request invokes.
package com.matrixone.fcs.fcs;

public class ExecParams {
	private final String className;
	private final String[] constructArgs;
	private final String methodName;
	private final String[] methodArgs;

	public ExecParams(String className, String[] constructArgs, String methodName, String[] methodArgs) {
		this.className = className;
		this.constructArgs = constructArgs;
		this.methodName = methodName;
		this.methodArgs = methodArgs;
	}

	public String getClassName() {
		return className;
	}

	public String[] getConstructArgs() {
		return constructArgs;
	}

	public String getMethodName() {
		return methodName;
	}

	public String[] getMethodArgs() {
		return methodArgs;
	}
}

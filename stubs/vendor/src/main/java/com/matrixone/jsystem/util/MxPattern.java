// Stand-in for the vendor FCS client library: a compiled regular expression.
package com.matrixone.jsystem.util;

import java.util.regex.Pattern;

public final class MxPattern {
	private final Pattern _pattern;

	private MxPattern(Pattern pattern) {
		_pattern = pattern;
	}

	/** Fails with PatternSyntaxException on a malformed expression. */
	public static MxPattern compile(String regex) {
		return new MxPattern(Pattern.compile(regex));
	}
}

// Stand-in for the host's metadata backend: the query filter on business object attributes.
package stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text a sync rule predicate prints, e.g. {@code ( 'current'=='Released' AND 'owner' ~= 'eng*' )}:
 * comparisons {@code == != < > <= >=} (numeric when both sides are numbers), {@code ~=} glob with
 * {@code *} and {@code ?}, AND, OR (AND binds tighter) and parentheses. On an object without the
 * attribute only {@code !=} holds.
 */
final class Filter {
	private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|==|!=|<=|>=|~=|<|>|\\(|\\)|[^\\s()'<>=!~]+)");
	private final List<String> tokens = new ArrayList<>();
	private int pos;

	static Predicate<Map<String, String>> parse(String text) {
		Filter f = new Filter();
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.lookingAt()) {
			f.tokens.add(m.group(1));
			end = m.end();
			m.region(end, text.length());
		}
		if (!text.substring(end).isBlank()) {
			throw new IllegalArgumentException("Unreadable filter at: " + text.substring(end));
		}
		Predicate<Map<String, String>> p = f.or();
		if (f.pos != f.tokens.size()) {
			throw new IllegalArgumentException("Unexpected " + f.tokens.get(f.pos) + " in filter " + text);
		}
		return p;
	}

	private boolean take(String word) {
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Filter ends too early");
		}
		String t = tokens.get(pos++);
		return t.startsWith("'") ? t.substring(1, t.length() - 1) : t;
	}

	private Predicate<Map<String, String>> or() {
		Predicate<Map<String, String>> p = and();
		while (take("OR")) {
			p = p.or(and());
		}
		return p;
	}

	private Predicate<Map<String, String>> and() {
		Predicate<Map<String, String>> p = term();
		while (take("AND")) {
			p = p.and(term());
		}
		return p;
	}

	private Predicate<Map<String, String>> term() {
		if (take("(")) {
			Predicate<Map<String, String>> p = or();
			if (!take(")")) {
				throw new IllegalArgumentException("Missing )");
			}
			return p;
		}
		String name = next(), op = next(), value = next();
		if (op.equals("~=")) {
			Pattern glob = Pattern.compile(("\\Q" + value.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E"));
			return a -> a.containsKey(name) && glob.matcher(a.get(name)).matches();
		}
		if (!List.of("==", "!=", "<", ">", "<=", ">=").contains(op)) {
			throw new IllegalArgumentException("Unknown operator " + op);
		}
		return a -> {
			if (!a.containsKey(name)) {
				return op.equals("!=");
			}
			int c = compare(a.get(name), value);
			switch (op) {
			case "==": return c == 0;
			case "!=": return c != 0;
			case "<": return c < 0;
			case ">": return c > 0;
			case "<=": return c <= 0;
			default: return c >= 0;
			}
		};
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}

/*
 * Parses rule XML from strings and checks the rules it builds: names, triggers, flows and options,
 * and the decorators that wrap rules with a query, buslist or formats element. It also checks the
 * messages for bad rules. Weekday names depend on the locale, taken from the file or otherwise
 * from the default, so the default is pinned to US.
 */
package com.lanvebex.fcs.syncserver.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.rule.BusListRuleDecorator;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;
import com.lanvebex.fcs.syncserver.rule.FormatFilterRuleDecorator;
import com.lanvebex.fcs.syncserver.rule.QueryRuleDecorator;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class FCSRuleParserTest {
	/**
	 * Rule d has two dest elements and expands into two rules; syncsize is given as 5.
	 */
	static final String RULES = """
			<syncrules locale="en_US">
			  <syncrule name="d"><store>S</store><source>A</source><dest>B</dest><dest>C</dest>
			    <daily><synctime>10:00</synctime></daily><concurrency>2</concurrency><zip/><retard>5</retard>
			    <query><predicate type="Part"><and><attribute name="current" operator="=" value="Released"/>
			      <or><attribute name="owner" operator="like" value="eng*"/><attribute name="rev" operator="&gt;" value="B"/></or>
			    </and></predicate></query></syncrule>
			  <syncrule name="w"><store>S</store><source>A</source><dest>B</dest><weekly><synctime>Monday 08:30</synctime></weekly>
			    <buslist><class>x.It</class><param name="file" value="l.txt"/></buslist></syncrule>
			  <syncrule name="m"><store>S</store><source>A</source><dest>B</dest><monthly><synctime>15 23:00</synctime></monthly>
			    <formats>generic, ,pdf</formats></syncrule>
			  <syncrule name="y"><store>S</store><source>B</source><dest>A</dest><delay><syncdelay>01:30</syncdelay></delay></syncrule>
			  <syncrule name="s"><store>S</store><source>A</source><dest>B</dest><size><syncsize>5</syncsize></size></syncrule>
			</syncrules>""";

	@BeforeAll
	static void english() {
		Locale.setDefault(Locale.US);
	}

	static ArrayList<FCSSyncRule> parse(String xml) throws SAXException {
		ArrayList<FCSSyncRule> rules = new ArrayList<>();
		// A fresh list is passed as the second output, and the tests do not read it.
		FCSRuleParser.parse(new InputSource(new StringReader(xml)), 60000, null, rules, new ArrayList<>());
		return rules;
	}

	@Test
	void buildsRulesAndDecorators() throws Exception {
		ArrayList<FCSSyncRule> rules = parse(RULES);
		// Rule d keeps its name for the last dest, C, and the earlier dest B gets a copy named
		// d_B.
		assertEquals(List.of("d", "d_B", "w", "m", "y", "s"), rules.stream().map(FCSSyncRule::getRuleName).toList());
		// A syncsize of 5 becomes 5242880 bytes, which is 5 × 1048576.
		assertEquals(List.of("daily 10:00", "daily 10:00", "weekly Monday 08:30", "monthly 15 23:00", "delay 01:30", "size 5242880"),
				rules.stream().map(r -> r.getTrigger().getType() + " " + r.getTrigger().getValue()).toList());
		assertEquals(new FCSSyncFlow("S", "A", "C"), rules.get(0).getFlow());
		assertEquals(new FCSSyncFlow("S", "A", "B"), rules.get(1).getFlow());
		assertEquals(new FCSSyncFlow("S", "B", "A"), rules.get(4).getFlow());
		// Both copies of d share concurrency 2, and rule w, which has none, reports 0.
		assertEquals(List.of(2, 2, 0), List.of(rules.get(0).getConcurrency(), rules.get(1).getConcurrency(), rules.get(2).getConcurrency()));
		assertEquals(List.of(true, true, false), List.of(rules.get(0).doZipStreams(), rules.get(1).doZipStreams(), rules.get(2).doZipStreams()));
		// The retard of 5 shows on d_B, while d reports 0.
		assertEquals(List.of(0, 5), List.of(rules.get(0).getRetard(), rules.get(1).getRetard()));
		// Each copy gets its own trigger object, so run dates recorded on one do not move the
		// other.
		assertNotSame(rules.get(0).getTrigger(), rules.get(1).getTrigger());
		assertTrue(rules.get(0) instanceof QueryRuleDecorator && rules.get(1) instanceof QueryRuleDecorator);
		assertTrue(rules.get(2) instanceof BusListRuleDecorator);
		assertTrue(rules.get(3) instanceof FormatFilterRuleDecorator);
		// Rules without a query, buslist or formats element stay plain FCSSyncRule, not a
		// decorator.
		assertEquals(FCSSyncRule.class, rules.get(4).getClass());
		assertEquals(FCSSyncRule.class, rules.get(5).getClass());

		Object[] seen = new Object[2];
		// The proxy records the first and last arguments of whatever abstraction method the rule
		// calls, and returns null.
		FcsSyncServerAbstraction abs = (FcsSyncServerAbstraction) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FcsSyncServerAbstraction.class }, (p, m, a) -> {
					seen[0] = a[0];
					seen[1] = a[a.length - 1];
					return null;
				});
		rules.get(0).getIterator(abs);
		// In the printed predicate "=" becomes "==", like becomes "~=", the escaped &gt; becomes
		// ">", and each and or or group is in parentheses.
		String filter = "( 'current'=='Released'  AND ( 'owner' ~= 'eng*'  OR 'rev'>'B'  ) )";
		assertEquals(filter, seen[0].toString());
		assertTrue(seen[0] instanceof com.lanvebex.fcs.syncserver.PredicateNode);
		// The rule's own flow object is passed as the last argument.
		assertSame(rules.get(0).getFlow(), seen[1]);
		assertTrue(rules.get(0).toLogString().endsWith("Query, <" + filter + ">"));
		rules.get(3).getIterator(abs);
		// "generic, ,pdf" is trimmed and the blank entry dropped, leaving the list generic, pdf as
		// the first argument.
		assertEquals(List.of("generic", "pdf"), seen[0]);
	}

	@Test
	void rejectsBadRules() {
		String head = "<syncrules><syncrule name=\"a\"><store>S</store><source>A</source>";
		// Each case is appended to a rule named a that already has store S and source A.
		String[][] cases = {
				{ "<dest>B</dest><delay><syncdelay>01:00</syncdelay></delay></syncrule><syncrule name=\"a\"></syncrule></syncrules>",
						"rule with name a has already been declared" },
				{ "<source>A</source></syncrule></syncrules>", "Multiple occurence of source A for rule a" },
				{ "<dest>B</dest><size><syncsize>1</syncsize></size><buslist><class>x.It</class></buslist></syncrule></syncrules>",
						"Size triggered rule can't have buslist node" },
				{ "<dest>B</dest><daily><synctime>noon</synctime></daily></syncrule></syncrules>", "Invalid date format in daily for rule a" },
				{ "<dest/><size><syncsize>1</syncsize></size></syncrule></syncrules>", "Missing dest value in rule a declaration" } };
		for (String[] c : cases) {
			assertEquals(c[1], assertThrows(SAXException.class, () -> parse(head + c[0])).getMessage());
		}
	}

	@Test
	void nestedOperatorOfTheSameNameKeepsLaterSiblings() throws Exception {
		// An and nested directly inside another and must not swallow the outer one's later sibling
		// c.
		String a = "<attribute name=\"%s\" operator=\"=\" value=\"1\"/>";
		ArrayList<FCSSyncRule> rules = parse("<syncrules><syncrule name=\"q\"><store>S</store><source>A</source><dest>B</dest>"
				+ "<daily><synctime>10:00</synctime></daily><query><predicate><and><and>" + a.formatted("a") + a.formatted("b") + "</and>"
				+ a.formatted("c") + "</and></predicate></query></syncrule></syncrules>");
		assertTrue(rules.get(0).toLogString().endsWith("Query, <( ( 'a'=='1'  AND 'b'=='1'  ) AND 'c'=='1'  )>"), rules.get(0).toLogString());
	}

	@Test
	void localeOfOneFileIsNotKeptForTheNext() throws Exception {
		String rule = "<syncrule name=\"w\"><store>S</store><source>A</source><dest>B</dest><weekly><synctime>%s 10:00</synctime></weekly></syncrule></syncrules>";
		// The French file reads "lundi", and the next file, with no locale, still reads "Monday",
		// so a file's locale does not carry over.
		assertEquals(1, parse("<syncrules locale=\"fr_FR\">" + rule.formatted("lundi")).size());
		assertEquals(1, parse("<syncrules>" + rule.formatted("Monday")).size());
	}
}

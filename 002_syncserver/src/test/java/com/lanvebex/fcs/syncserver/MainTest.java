/*
 * Main refuses arguments that lack either the user and password or the rule files, and throws
 * "wrong arguments" after printing usage text to standard error.
 */
package com.lanvebex.fcs.syncserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void missingUserOrRuleFilesPrintsUsage() {
		PrintStream err = System.err;
		try {
			for (String[] args : new String[][] { { "-ruleFiles", "rules.xml" }, { "-user", "u", "-password", "p" } }) {
				// A fresh buffer for each case makes each usage check see only that case's output.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				System.setErr(new PrintStream(buf, true));
				assertEquals("wrong arguments", assertThrows(Exception.class, () -> Main.main(args)).getMessage());
				assertTrue(buf.toString().contains("-ruleFiles FILE1 [FILE2 [...]]"));
			}
		} finally {
			System.setErr(err);
		}
	}
}

/*
 * Checks three static helpers against fixed inputs: LocationFunctions.isValidHashname,
 * FcsCommonFunctions.isCompressedFile and FcsCommonFunctions.buildURL. The compression check gets
 * a dynamic proxy of FcsAbstraction, and every method of that proxy returns null except the one
 * that lists already-compressed extensions.
 */
package com.lanvebex.fcs.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules the backend jobs rest on: which names orphan deletion may touch, which files copies zip,
 * and how FCS URLs are built.
 */
class FcsRulesTest {

	@Test
	void onlyGeneratedHashnamesAreValid() {
		// The name is the four characters "abcd", then a 36-character run of letters, digits, dash
		// and underscore, then ".bin".
		String name = "abcd" + "0123456789abcdefghijklmnopqrstuvwxyz-_0" + ".bin";
		assertTrue(LocationFunctions.isValidHashname("ab/cd/" + name));
		// A leading prefix and tenant directory ahead of the two hash directories is still
		// accepted.
		assertTrue(LocationFunctions.isValidHashname("prefix/tenant_t1/ab/cd/" + name));
		// the directories must repeat the first four characters of the name
		assertFalse(LocationFunctions.isValidHashname("ab/ce/" + name));
		// Here the directories match but the name is short, so length is checked as well as the
		// prefix.
		assertFalse(LocationFunctions.isValidHashname("ab/cd/abcd-short.bin"));
		assertFalse(LocationFunctions.isValidHashname("store_index.xml"));
	}

	@Test
	void compressedFilesAreKnownByExtension() throws Exception {
		// The proxy answers List.of("step") for getAlreadyCompressedExtensions and null for any
		// other call.
		FcsAbstraction abs = (FcsAbstraction) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FcsAbstraction.class },
				(proxy, method, args) -> method.getName().equals("getAlreadyCompressedExtensions") ? List.of("step")
						: null);
		// ".GZ" counts even though the proxy lists only "step", so some extensions are known
		// without asking the abstraction, and the match ignores case.
		assertTrue(FcsCommonFunctions.isCompressedFile(abs, "dir/a.tar.GZ"));
		assertTrue(FcsCommonFunctions.isCompressedFile(abs, "model.step"));
		assertFalse(FcsCommonFunctions.isCompressedFile(abs, "notes.txt"));
		// A trailing dot, a name with no dot and a null name all give false rather than an
		// exception.
		assertFalse(FcsCommonFunctions.isCompressedFile(abs, "archive."));
		assertFalse(FcsCommonFunctions.isCompressedFile(abs, "zip"));
		assertFalse(FcsCommonFunctions.isCompressedFile(abs, null));
	}

	@Test
	void buildURLJoinsTheServletPath() {
		// With a null hint the location URL is the base: its trailing slashes are dropped and
		// "/servlet/fcs" is appended.
		assertEquals("http://fcs:8080/servlet/fcs", FcsCommonFunctions.buildURL(null, "http://fcs:8080//"));
		// With a hint, the hint is the base and the location URL, here a bare path, sits between
		// it and the servlet path.
		assertEquals("http://mcs:1/fcs2/servlet/fcs", FcsCommonFunctions.buildURL("http://mcs:1", "/fcs2"));
		// A relative location URL with no hint, or a null location URL, gives null rather than a
		// malformed URL.
		assertNull(FcsCommonFunctions.buildURL(null, "/fcs2"));
		assertNull(FcsCommonFunctions.buildURL("http://mcs:1", null));
	}
}

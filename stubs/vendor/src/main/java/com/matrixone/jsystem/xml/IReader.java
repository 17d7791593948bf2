// Stand-in for the vendor FCS client library: a pull reader over an XML document.
package com.matrixone.jsystem.xml;

/**
 * Event codes: 1 start tag, 2 end tag, 3 text, 7 end of document (then returned again by next).
 * Comments and processing instructions are skipped.
 */
public interface IReader {
	int next() throws ReaderException;

	int current();

	String getName();

	int getAttributeCount();

	String getAttributeName(int index);

	String getAttributeValue(int index);

	String getText();
}

// Stand-in for the vendor FCS client library: creates XML readers, all reading with StAX.
package com.matrixone.jsystem.xml;

import static javax.xml.stream.XMLStreamConstants.*;

import java.util.HashMap;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.InputSource;

public class Factory {
	private final XMLInputFactory _factory;

	private Factory(XMLInputFactory factory) {
		_factory = factory;
	}

	/** The implementation name is not consulted: the JDK's StAX reader does the work. */
	public static Factory createInstance(String implementation) throws ConfigurationException {
		try {
			return new Factory(XMLInputFactory.newFactory());
		} catch (FactoryConfigurationError e) {
			throw new ConfigurationException("No XML reader for " + implementation, e);
		}
	}

	/** Reads the source's character stream, or else its byte stream; properties go to StAX. */
	public IReader createReader(InputSource source, HashMap<String, String> properties) throws ReaderException {
		properties.forEach(_factory::setProperty);
		try {
			XMLStreamReader r = null != source.getCharacterStream() ? _factory.createXMLStreamReader(source.getCharacterStream())
					: _factory.createXMLStreamReader(source.getByteStream());
			return new Reader(r);
		} catch (XMLStreamException e) {
			throw new ReaderException(e.getMessage(), e);
		}
	}

	private static final class Reader implements IReader {
		private final XMLStreamReader _r;
		private int _current;

		Reader(XMLStreamReader r) {
			_r = r;
		}

		public int next() throws ReaderException {
			try {
				do {
					_current = !_r.hasNext() ? 7 : switch (_r.next()) {
						case START_ELEMENT -> 1;
						case END_ELEMENT -> 2;
						case CHARACTERS, CDATA, SPACE -> 3;
						case END_DOCUMENT -> 7;
						default -> 0;
					};
				} while (_current == 0);
				return _current;
			} catch (XMLStreamException e) {
				throw new ReaderException(e.getMessage(), e);
			}
		}

		public int current() {
			return _current;
		}

		public String getName() {
			return _r.getLocalName();
		}

		public int getAttributeCount() {
			return _r.getAttributeCount();
		}

		public String getAttributeName(int index) {
			return _r.getAttributeLocalName(index);
		}

		public String getAttributeValue(int index) {
			return _r.getAttributeValue(index);
		}

		public String getText() {
			return _r.getText();
		}
	}
}

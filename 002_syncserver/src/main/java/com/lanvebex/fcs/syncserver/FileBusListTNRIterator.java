/*
 * Reads type, name and revision triples from a text file, one per line with fields split on '|'.
 * hasNext reads one line ahead into _nextLine and getNext consumes it, though getNext also reads
 * on its own if nothing is buffered. A line with fewer than three fields is consumed and returned
 * as null, and fields beyond the third are ignored.
 */
package com.lanvebex.fcs.syncserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

public class FileBusListTNRIterator implements BusTNRIterator {
    private BufferedReader _reader;
    private String _nextLine = null;

    private static final String PATH = "path";

    public FileBusListTNRIterator(HashMap<String, String> parameters)
    {
        if (null == parameters)
        {
            System.err.println("null param passed to FileBusListTNRIterator");
            throw new IllegalArgumentException("null param passed to FileBusListTNRIterator");
        }

        // Build readers
        String filePath = parameters.get(PATH);
        // If the parameters have no "path" entry, filePath is null and the File constructor throws
        // a NullPointerException.
        File file = new File(filePath);

        if (!file.exists() || !file.canRead()) {
            System.err.println("Invalid file path parameter passed to FileBusListTNRIterator") ;
            throw new IllegalArgumentException("Invalid file path parameter passed to FileBusListTNRIterator");
        }

        // A directory passes the exists and canRead checks but makes FileReader throw, which is
        // reported as an invalid path.
        try {
            _reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            System.err.println("Invalid file path parameter passed to FileBusListTNRIterator") ;
            throw new IllegalArgumentException("Invalid file path parameter passed to FileBusListTNRIterator");
        }
    }

    public BusTNR getNext() throws IOException
    {
        if (null == _nextLine) {
            _nextLine = _reader.readLine();
            if (null == _nextLine)
                return null;

        }

        // The pipe is escaped because split takes a regex; trailing empty fields are dropped, so
        // "T|N|" yields two fields and is rejected.
        String[] linesplit = _nextLine.split("\\|");
        if (linesplit.length < 3) {
            _nextLine = null;
            return null;
        }

        String Type = linesplit[0];
        String Name = linesplit[1];
        String Revision = linesplit[2];

        _nextLine = null;
        return new BusTNR(Type, Name, Revision);
    }

    public boolean hasNext() throws IOException
    {
        if (null != _nextLine)
            return true;


        _nextLine = _reader.readLine();
        // the file is closed at its end; later calls read nothing
        if (null == _nextLine) {
            _reader.close();
            _reader = new BufferedReader(Reader.nullReader());
        }

        return (null != _nextLine);
    }
}

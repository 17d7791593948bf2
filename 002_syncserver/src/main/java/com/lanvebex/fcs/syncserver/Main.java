/*
 * Command-line entry point that turns its options into local strings and checks that a user and at
 * least one rule file were given. It prints usage on -h, or on bad input, before doing anything
 * else. It then builds one FCSSyncControl from the parsed numbers and credentials and starts it on
 * the opened rule files. Values for -user and -role may span several argv entries when quoted;
 * getArgValue joins them and reports through an IntWrap how many extra entries it used, so the
 * loop can skip them. Numbers that don't parse keep their defaults, and proxy options become JVM
 * system properties before the control is built.
 */
package com.lanvebex.fcs.syncserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class Main {
    /**
     * Assigned once main has parsed its arguments; static so other code can reach the running
     * control.
     */
    public static FCSSyncControl syncControl;

    /**
     * Mutable int used as an out-parameter: getArgValue writes into val how many argv entries
     * after the current one it consumed.
     */
    static class IntWrap {
        public int val;
        public IntWrap(int value) {
            val = value;
        }
    }

	private static Thread dogThread = null;

    public static void main(String[] args) throws Exception {
        boolean bOk = true;
        boolean bHelp = false;

        String user = null;
        String password = null;
        String role = null;
        String maxRetries = null;
        String maxSyncRunnerThreads=null;
        String rulesCheckSecondElapse=null;

        String proxyHost = null;
        String proxyPort = null;
        String nonProxyHosts = null;
        ArrayList<String> ruleFiles =new ArrayList<String>();

        boolean novplm=false;

        String authentificationfile=null;

        // Defaults kept when an option is absent or not a number: 5 retries, 0 runner threads
        // passed to startAll, and 300 seconds between rule checks.
        int iMaxRetries=5;
        int iMaxSyncRunnerThreads=0;
        int irulesCheckSecondElapse=300;

        IntWrap jumpcount=new IntWrap(0);
        // The loop stops at the first error or as soon as help is requested, so later arguments
        // are not examined in either case.
        for (int i = 0; i < args.length && bOk && bHelp == false; i++) {
            if (args[i].equals("-h") || args[i].equals("-help")) {
                bHelp = true;
            } else if (args[i].equals("-user")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                    // The returned count is added to i, and the loop's own i++ then moves past the
                    // last consumed entry; for {"-user", "\"a", "b\""} getArgValue returns "a b"
                    // with jump 1, so i goes 1 to 2 and then 3.
                    user = getArgValue(args, i , jumpcount);
                    i = i +  jumpcount.val;
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -user");
                }
            } else if (args[i].equals("-password")) {
                i = i + 1;
                // Unlike -user, an empty string is accepted here, and the value is taken as one
                // entry without quote joining.
                if (i < args.length && (args[i].isEmpty() || args[i].charAt(0) != '-')) {
                    password = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -password");
                }
            } else if (args[i].equals("-role")) {
                i = i + 1;
                // An empty role is accepted here, while a quoted role is joined across entries
                // like -user.
                if (i < args.length && (args[i].isEmpty() || args[i].charAt(0) != '-')) {
                    role = getArgValue(args, i, jumpcount);
                    i = i + jumpcount.val;
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -role");
                }
            } else if (args[i].equals("-maxRetries")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                    maxRetries = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -maxRetries");
                }
            } else if (args[i].equals("-maxSyncRunnerThreads")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                    maxSyncRunnerThreads = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -maxSyncRunnerThreads");
                }
            } else if (args[i].equals("-rulesCheckSecondElapse")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                    rulesCheckSecondElapse = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -rulesCheckSecondElapse");
                }
            }
            else if (args[i].equals("-proxyHost")) {
            	  i = i + 1;
            if (i < args.length && args[i].charAt(0) != '-') {
            	proxyHost = args[i];
            } else {
            	  bOk = false;
            System.err.println("missing argument after option -proxyHost");
            }
            } else if (args[i].equals("-proxyPort")) {
            	  i = i + 1;
            if (i < args.length && args[i].charAt(0) != '-') {
            	proxyPort = args[i];
            } else {
            	  bOk = false;
            System.err.println("missing argument after option -proxyPort");
            }
            } else if (args[i].equals("-nonProxyHosts")) {
            	  i = i + 1;
            if (i < args.length && args[i].charAt(0) != '-') {
            	nonProxyHosts = args[i];
            } else {
            	  bOk = false;
            System.err.println("missing argument after option -nonProxyHosts");
            }
            }
                    else if ( args[i].equals( "-authenticationfile" ) ) {
                        i = i + 1;
                        if ( i < args.length && args[i].charAt( 0 ) != '-' ) {
                            authentificationfile = args[i];
                        } else {
                            bOk = false;
                            System.err.println( "missing argument after debug option -authenticationfile" );
                        }
                    } else if ( args[i].equals( "-novplm" ) ) {
                        novplm=true;

                    } else if ( args[i].equals( "-ruleFiles" ) ) {
                    	// Takes every following entry up to the next one starting with '-' or the
                    	// end of args, advancing i past each; if no file is collected at all, the
                    	// required-option check below rejects the run.
                    	for(int j=i+1;j<args.length && args[j].charAt( 0 ) != '-';j++) {
                    		ruleFiles.add(args[j]);
                    		i++;
                    	}
                    } else if ( args[i].equals( "-url" ) ) {
                        i = i + 1;
                        // The value after -url must still be present and is consumed, but the
                        // notice below is printed even when it is missing and bOk is already
                        // false.
                        if ( i >= args.length || args[i].charAt( 0 ) == '-' ) {
                            bOk = false;
                            System.err.println( "missing argument after option -url" );
                        }
                        // the value itself is ignored
                        System.out.println("Depreciated argument -url. Connection to Database is now done directly via the MATRIX-R file");
                    }
                    else {
                bOk = false;
                System.err.println("unexpected option or argument : " + args[i]);
            }
        }
        // A run without a user or without any rule file is rejected even when every option parsed;
        // help still wins because it is tested first.
        if (user == null || ruleFiles.isEmpty())
        {
            bOk = false;
        }
        
        // Help prints usage to stdout and returns normally, while bad input prints the same text
        // to stderr and throws, ending main with an exception.
        if (bHelp) {
            System.out.println("[-h] "+
                    "\n[-help] "+
                    "\n-user USER "+
                    "\n-password PASSWORD "+
                    "\n[-role ROLE]"+
                    "\n-ruleFiles FILE1 [FILE2 [...]]"+
                    "\n[-maxRetries NNN]"+
                    "\n[-maxSyncRunnerThreads NNN]"+
                    "\n[-rulesCheckSecondElapse NNN]"+
                    "\n[-proxyHost host name of the forward proxy server]"+
                    "\n[-proxyPort port number of the fowrd proxy server]"+
                    "\n[-nonProxyHosts pipe separated list of non proxyed host]"+
                    "\n[-novplm flag argument, SyncServer does not handle VPLM data, no VPLM licence required ]"+
                    "\n");
            return;
        } else if (!bOk) {
            System.err.println("[-h] "+
                    "\n[-help] "+
                    "\n-user USER "+
                    "\n-password PASSWORD "+
                    "\n[-role ROLE]"+
                    "\n-ruleFiles FILE1 [FILE2 [...]]"+
                    "\n[-maxRetries NNN]"+
                    "\n[-maxSyncRunnerThreads NNN]"+
                    "\n[-rulesCheckSecondElapse NNN]"+
                    "\n[-proxyHost host name of the forward proxy server]"+
                    "\n[-proxyPort port number of the fowrd proxy server]"+
                    "\n[-nonProxyHosts pipe separated list of non proxyed host]"+
                    "\n[-novplm flag argument, SyncServer does not handle VPLM data, no VPLM licence required ]"+
        "\n");
            throw new Exception("wrong arguments");
        } 

        // A non-integer value is only reported, and the default from above is kept; the run
        // continues.
        if(maxRetries!=null)
        {
            try
            {
                iMaxRetries=Integer.parseInt(maxRetries);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -maxRetries parameter : "+nfe.getMessage());
            }
        }
        if(maxSyncRunnerThreads!=null)
        {
            try
            {
                iMaxSyncRunnerThreads=Integer.parseInt(maxSyncRunnerThreads);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -maxSyncRunnerThreads parameter : "+nfe.getMessage());
            }
        }
        if(rulesCheckSecondElapse!=null)
        {
            try
            {
                irulesCheckSecondElapse=Integer.parseInt(rulesCheckSecondElapse);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -rulesCheckSecondElapse parameter : "+nfe.getMessage());
            }
        }
        // Proxy settings are set as JVM-wide properties for both http and https before the control
        // is constructed; nonProxyHosts is set only for http.
        if(null != proxyHost)
        {
           System.setProperty("http.proxyHost", proxyHost);
           System.setProperty("https.proxyHost", proxyHost);
        }
        if(null != proxyPort)
        {
           System.setProperty("http.proxyPort", proxyPort);
           System.setProperty("https.proxyPort", proxyPort);
        }        
        if(null != nonProxyHosts)
        {
           System.setProperty("http.nonProxyHosts", nonProxyHosts);
        }
        
        // VPLM handling is passed as true unless -novplm was given; the other fixed arguments are
        // constant for this entry point.
        syncControl = new FCSSyncControl(iMaxRetries, irulesCheckSecondElapse, !novplm, "", user, null, password, authentificationfile, role,false);
        ArrayList<InputStream>streams=new ArrayList<InputStream>(ruleFiles.size());
        // Each rule file is opened before startAll runs; a file that can't be opened makes
        // FileInputStream throw out of main before anything is started.
        for(String file: ruleFiles)
        {
        	streams.add(new FileInputStream(file));
        }
            syncControl.startAll(streams, iMaxSyncRunnerThreads);
    		// The streams are closed only after startAll returns, so any reading of them must have
    		// finished inside that call.
    		for(InputStream stream:streams)
    			stream.close();
    	if(null != dogThread){
    		
    		try {
				dogThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace(System.err);
			}
    	}
    }
    
    /**
     * Returns the option value at args[i]. If it starts with a single or double quote, it joins
     * that entry with the following ones, separated by single spaces, until an entry ends with the
     * same quote, and it drops the opening and closing quotes. jump.val receives the number of
     * entries used after args[i]. Example: {"-role", "'S", "Role.Name'"} with i=1 gives "S
     * Role.Name" and jump 1, and "'abc'" alone gives "abc" and jump 0.
     */
    public static String getArgValue(String[]args,int i, IntWrap jump){
    	if(i > args.length){
    		jump.val = 0;
    		return "";
    	}
    	String _first =args[i];
    	// A null or empty entry has nothing to unquote: empty result, nothing consumed.
    	if(null == _first || _first.length() == 0){
    		jump.val = 0;return ""; 
    	}
    	char _firstchar = _first.charAt(0);
    	char _last = 	_first.charAt(_first.length()-1);
    	char _delimiter = '"';
    	boolean quoted = false;
    	if('\'' == _firstchar){
    		//case -role 'S Role.Name':
    		_delimiter = '\'';
    		quoted = true;
    	}
    	if('"' == _firstchar){
    		//case -role "S Role.Name":
    		quoted = true;
    	}
    	// Unquoted values are returned as is, with no extra entries consumed.
    	if(!quoted){
    		jump.val = 0;
    		return _first;
    	}
    	
    	// _index counts entries from 1, so args[i+_index-1] is the current one. The loop ends when
    	// an entry ends with the delimiter, or when args run out; in that case the text gathered
    	// so far is returned without any closing quote.
    	int _index=1;
    	StringBuffer _value = new StringBuffer(30);
    	do{	
    		String _current = args[i+_index-1];
    		if(_index == 1)
    		{
    			// Only the first entry loses its leading quote; later entries keep any quote that
    			// is not at their end.
    			_current = _current.substring(1);
    		}
    		_last = _current.charAt(_current.length()-1);
    		if(_delimiter == _last)
    		{   //cut extra quote
    			_current = _current.substring(0, _current.length()-1);
    		}
    		if(_index>1)
    		{
    			_value.append(" ");
    		}
    		_value.append(_current);
    		_index++;
    	}while(_delimiter != _last && ((i+_index-1))<args.length);
    	// _index ends two past the last entry read, counted from args[i], so subtracting 2 gives
    	// the entries consumed after args[i]: one entry gives 0, two give 1.
    	jump.val = _index-2;
    	return _value.toString();
    }
}

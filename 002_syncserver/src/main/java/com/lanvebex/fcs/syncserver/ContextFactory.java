/*
 * Holds one process-wide set of login settings and opens database contexts from them. Init stores
 * the user, password or password file, role and VPLM flag, and only the first call has any effect.
 * getInstance returns that instance, or null until Init has run. createContext and
 * CheckCredentials apply the same user, password and role steps to a new context and then connect.
 * The first returns the connected context; the second only reports whether the connection was
 * accepted.
 */
package com.lanvebex.fcs.syncserver;

import com.matrixone.jdl.MatrixSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class ContextFactory {
	
    private String _user;
    private String _passwd;
    private String _passwdFile;
    private boolean _bVPLM;
    private String _role;

    
    private ContextFactory(String user, String passwd, String passwdFile, String role, boolean bVPLM) {
        _user = user; 
        _passwd = passwd;
        _passwdFile = passwdFile;
        _role = role;
        _bVPLM = bVPLM;
    }
    
    /**
     * Set only by the first Init call; later calls keep the first settings.
     */
    private static ContextFactory _instance = null;
    
    public static synchronized void Init(String u, String p, String pf, String role, boolean bVPLM) {
        if (_instance == null)
            _instance = new ContextFactory(u, p, pf, role, bVPLM);
    }

    public static final ContextFactory getInstance() {
        return _instance;
    }
    
    
    public Context createContext() throws MatrixException {
        Context context = null;
        // A non-null password together with a non-empty password file is rejected, while a
        // password with a null or empty file name is allowed.
        if ((_passwd != null) && (_passwdFile != null) && (_passwdFile.length() > 0)) {
            throw new IllegalArgumentException("concurrent argument passed passwd or passwdFile!");
        }
        try {
            MatrixSession session = MatrixSession.create(""); 
            context = new Context(session);
        } catch (Exception e) {
            // If the session cannot be built, the result is null rather than an exception, so
            // callers must check it.
            return null;
        }
        
        context.setUser(_user);
        if (_passwd != null) {
            context.setPassword(_passwd);
        } else if ((_passwdFile != null) && (_passwdFile.length() > 0)) {
            context.connect(_passwdFile);
        }
		if (_role != null)
		{
			String realRole = _role;
			if(_bVPLM)
			{
				realRole = mapToM1Role(_role);
			}
        	context.setRole(realRole);
		}
		if(_bVPLM)
			context.setApplication("VPLM");
        context.connect();
        return context;
        
    }

    /**
     * Adds the ctx:: prefix at most once: Designer gives ctx::Designer, ctx::Designer is returned
     * unchanged, and null stays null.
     */
    private static String mapToM1Role(String role){
    	if ( null == role )
    		return null;
    	
    	if ( role.startsWith("ctx::") )
    		return role;
    	
    	return "ctx::"+role;
    }
    /**
     * @return true if credential ok
     */
    public boolean CheckCredentials() throws MatrixException {
        Context context = null;
        try {
            context = new Context("");
        } catch (Exception e) {
            return false;
        }

        context.setUser(_user);
        // Unlike createContext, this has no check for both settings; when both are set, the
        // password is used and the file is ignored.
        if (_passwd != null) {
            context.setPassword(_passwd);
        } else if ((_passwdFile != null) && (_passwdFile.length() > 0)) {
            context.connect(_passwdFile);
        }
		if (_role != null)
		{
			String realRole = _role;
			if(_bVPLM)
			{
				realRole = mapToM1Role(_role);
			}
        	context.setRole(realRole);
		}

        // Only connecting checks the user and password; a refused connection means bad
        // credentials.
        try {
            context.connect();
        } catch (MatrixException e) {
            return false;
        }
        return true;
    }
}

/*
 * Supplies FcsAbstraction instances, either for a user of an HTTP request or for an admin given
 * connection details.
 */
package com.lanvebex.fcs.backend;

import jakarta.servlet.http.HttpServletRequest;

public interface IFcsAbstractionProvider {
	
	FcsAbstraction getAbstraction(HttpServletRequest request, String user) throws Exception;
	
	FcsAbstraction getAdminAbstraction(String host, String port, String droid, String password, String type) throws Exception;
	
}

/*
 * Holds the six strings a ticket carries (URL, target, processing and error pages, cookies and
 * context connect), filled from constructor arguments, an MCSInfo or an XML element. getRoot and
 * the Element constructor use the same six child names, so values written by one are read back
 * unchanged by the other.
 */
package com.lanvebex.fcs.backend;

import com.matrixone.fcs.common.MCSInfo;
import com.matrixone.fcs.copy.FcsXMLUtils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains all the ticket parameters. Could be both a client and a server object.
 */
public class TicketParam implements Serializable
{
	private String	_url;
	private String	_targetPage;
	private String	_processingPage;
	private String	_errorPage;
	private String	_cookies;
	private String	_contextConnect;

	/**
	 * Only contextConnect is set; the other fields stay null.
	 */
	public TicketParam(String contextConnect)
	{
		_contextConnect = contextConnect;
	}

	/**
	 * contextConnect is given the same value as url.
	 */
	public TicketParam(String url, String targetpage, String processingpage, String errorpage)
	{
		_url = url;
		_contextConnect = url;
		_targetPage = targetpage;
		_processingPage = processingpage;
		_errorPage = errorpage;
	}
	public TicketParam()
	{
		
	}

	/**
	 * @deprecated It does nothing.
	 */
	@Deprecated
	public TicketParam(String qsstenantid, String qssappname)
	{
		// do nothing.
	}

	public String getUrl()
	{
		return _url;
	}

	public String getTargetPage()
	{
		return _targetPage;
	}

	public String getProcessingPage()
	{
		return _processingPage;
	}

	public String getErrorPage()
	{
		return _errorPage;
	}

	public String getCookieString()
	{
		return _cookies;
	}

	public void setCookieString(String cookie )
	{
		this._cookies = cookie;
	}

	public String getContextConnect()
	{
		return _contextConnect;
	}

	/**
	 * @deprecated It does nothing.
	 */
	@Deprecated
	public String getTimestamp()
	{
		return null;
	}

	/**
	 * @deprecated It does nothing.
	 */
	@Deprecated
	public String getId()
	{
		return null;
	}

   /**
    * Creates a new element named rootName in doc with one child per field; createElement does not
    * attach it, so the caller must append it.
    */
   public Element getRoot(Document doc,String rootName) {
	      Element root = doc.createElement(rootName);

	      FcsXMLUtils.setElementValue(root,"url", _url);
	      FcsXMLUtils.setElementValue(root,"targetPage", _targetPage);
	      FcsXMLUtils.setElementValue(root,"processingPage", _processingPage);
	      FcsXMLUtils.setElementValue(root,"errorPage", _errorPage);
	      FcsXMLUtils.setElementValue(root,"cookies", _cookies);
	      FcsXMLUtils.setElementValue(root,"contextConnect",_contextConnect);
	      
	      return root;
	}

    /**
     * Reads the child names written by getRoot; renaming one side breaks the round trip.
     */
    public TicketParam(Element root)
    {
    	_url=FcsXMLUtils.getElementValue(root, "url");
    	_targetPage=FcsXMLUtils.getElementValue(root, "targetPage");
    	_processingPage=FcsXMLUtils.getElementValue(root, "processingPage");
    	_errorPage=FcsXMLUtils.getElementValue(root, "errorPage");
    	_cookies=FcsXMLUtils.getElementValue(root, "cookies");
    	_contextConnect=FcsXMLUtils.getElementValue(root, "contextConnect");
    }
    public TicketParam(MCSInfo mcsInfo) {
    	_url=mcsInfo.getURL();
    	_targetPage=mcsInfo.getTargetPage();
    	_processingPage=mcsInfo.getProcessingPage();
    	_errorPage=mcsInfo.getErrorPage();
    	_cookies=mcsInfo.getCookieString();
    	_contextConnect=mcsInfo.getContextConnect();
    }

}

/*
 * Sends signed HTTP requests for one tenant to the base URL held in that tenant's DOSAccount.
 * sign() turns a relative path, the params map and the body into a URL that carries an HMAC-SHA256
 * signature and an expiry. sendRequest() opens that URL, adds a time-stamped auth header in server
 * mode, writes the body, and stores the status, lowercased headers and response text in public
 * fields. Callers set params, body, servermode and lifespan before sending and read code, msg and
 * responseHeaders afterwards. Every call on an instance shares these fields.
 */
package com.lanvebex.fcs.dos;

import com.matrixone.fcs.common.FcsSecurity;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DosRequest {
	private static final Logger logger = LoggerFactory.getLogger(DosRequest.class.getName());
	
	/**
	 * When true, sendRequest also sends an X-dosserver-auth header signed with the account key.
	 */
	public boolean servermode;
	public String body;
	/**
	 * Query parameters are both signed and sent, always ordered by key.
	 */
	public Map<String,String> params;
	/**
	 * sendRequest lowercases the keys; the entry under the null key is kept as is.
	 */
	public Map<String,List<String>> responseHeaders;
	/**
	 * milliseconds
	 */
	public long lifespan = 10 * 60 * 1000;
	/**
	 * HTTP status of the last sendRequest; a 3xx is seen as is because redirects are not followed.
	 */
	public int code;
	/**
	 * Response text of the last request, read from the error stream for any code outside 2xx.
	 */
	public String msg;
	
	private static final String CLUSTERID = "Cluster";
	protected String tenant;
	protected String clusterid;
	
	
	/**
	 * Resolved once in the constructor; it supplies the base URL, the key id and the base64url key
	 * used for signing.
	 */
	DOSAccount acc;


	public DosRequest(String tenant) throws Exception  {
		this.tenant = tenant;
		// If the tenant is unknown, DOSAccount.get registers it first; acc is whatever that
		// registration added, possibly nothing.
		this.acc = DOSAccount.get(tenant);
		this.params = new HashMap<>();
		this.body = "";
		this.clusterid= FcsSecurity.getExtra(CLUSTERID);
	}
	
	public void sendRequestWithCheck(String method, String url) throws Exception {
		sendRequest(method,url);
		// Accepts 200-399, so an unfollowed redirect passes: a 302 returns normally, while a 404
		// throws with the response text.
		if (code<200 || code>=400) {
			throw new Exception("Unexpected return code " + this.code  + "\n" + msg + " for " + method + " " + url);
		}
	}

	public void sendRequest(String method, String url  ) throws Exception {
		URL signedUrl = sign(method,url);
		logger.trace("Http request " +  method + " " + signedUrl.toString());
		logger.trace("Http body " +  body);

		HttpURLConnection conn = (HttpURLConnection)signedUrl.openConnection();
		conn.setRequestMethod(method);
		// Output is enabled only for a non-empty body, so a request with an empty body sends no
		// Content-Type.
		if (!this.body.isEmpty()) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
		}
		if (servermode) {
			try {
				long now = System.currentTimeMillis();
				// The header value is tenant|keyId|millis followed by |base64url(HMAC-SHA256 of
				// those three fields), keyed with the decoded account key.
				String headerVal = tenant  + "|" + acc.keyId + "|" + Long.toString(now); 
		        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		        SecretKeySpec secret_key = new SecretKeySpec(Base64.getUrlDecoder().decode(acc.keyValue), "HmacSHA256");
		        sha256_HMAC.init(secret_key);
		        byte [] hash = sha256_HMAC.doFinal(headerVal.getBytes(StandardCharsets.UTF_8));
		        conn.setRequestProperty("X-dosserver-auth", headerVal + "|" + new String(Base64.getUrlEncoder().encode(hash)));
	        } catch (NoSuchAlgorithmException e) {
	        	throw new RuntimeException(e);
	        } catch (InvalidKeyException e) {
	        	throw new RuntimeException(e);
			}
		}
		// Like every request property, this must be set before connect(); a redirect is reported
		// through code instead of being followed.
		conn.setInstanceFollowRedirects(false);
        conn.connect();
        
        // The body is written after connect() but before getResponseCode(), which completes the
        // exchange.
        if (!this.body.isEmpty()) {
			final OutputStream out = conn.getOutputStream();

			out.write(this.body.getBytes(StandardCharsets.UTF_8));
		}
		
        this.code = conn.getResponseCode();
        this.responseHeaders = new HashMap<>();
        for (Entry<String,List<String>> entry : conn.getHeaderFields().entrySet()) {
        	// HttpURLConnection reports the status line under a null key, which cannot be
        	// lowercased and is copied unchanged.
        	if ( entry.getKey() ==null) {
        		this.responseHeaders.put(null,entry.getValue());
        	}else {
        		this.responseHeaders.put(entry.getKey().toLowerCase(),entry.getValue());
        	}
        }
        

		InputStream stream = null;
		if (code >= 200 && code < 300) {
			stream = conn.getInputStream();
		} else {
			stream =  conn.getErrorStream();
		}
		byte[] buffer = new byte[2048];
		int size;
		StringBuilder builder = new StringBuilder();
		// If no stream is available, msg keeps the value it had before.
		if (stream != null) {
			while ((size = stream.read(buffer)) > 0) {
				builder.append(new String(buffer, 0, size));
			}
			this.msg = builder.toString();
		}
		logger.trace("Http code " +  this.code);
		logger.trace("Http result  " +  this.msg);
		
	}

	public URL sign(String method, String url) throws UnsupportedEncodingException, MalformedURLException {
		// url is appended to the account base URL unchanged, so it must start with the path.
		URL uri = new URL(acc.dosurl+url);
		String urlpath = uri.getPath();
		// Absolute epoch milliseconds; with the default lifespan, a URL signed at time T expires
		// at T+600000.
		String expiration = Long.toString(System.currentTimeMillis() + this.lifespan);
		String signVersion = "1"; //$NON-NLS-1$

		try {
			String querystring;
			// Only the caller's params enter the signed text; tenant is signed as its own line,
			// and clusterid is not part of the signed text.
			querystring = buildQuery(this.params);

			MessageDigest sha256 =   MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			// An empty body is hashed as well, so every signature includes a body checksum.
			byte[]  b =sha256.digest(this.body.getBytes(StandardCharsets.UTF_8));
			String bodychksum= new String(Base64.getUrlEncoder().encode(b));
			
			// Eight fields, each ended by a newline, in this fixed order; changing the order or
			// the separators changes every signature.
			StringBuilder clientsign = new StringBuilder();
			clientsign.append(method).append('\n');
			clientsign.append(urlpath).append('\n');
			clientsign.append(querystring).append('\n');
			clientsign.append(bodychksum).append('\n');
			clientsign.append(expiration).append('\n');
			clientsign.append(acc.keyId).append('\n');
			clientsign.append(this.tenant).append('\n');
			clientsign.append(signVersion).append('\n');

			logger.trace("Client body " + this.body);
			logger.trace("Client bodycksum " + bodychksum); //$NON-NLS-1$
			logger.trace("Client querystring " + querystring); //$NON-NLS-1$

			Map<String, String> urlparam = new HashMap<String, String>();
			urlparam.putAll(this.params);
			urlparam.put("tenant", this.tenant); //$NON-NLS-1$
			urlparam.put("clusterid", this.clusterid); //$NON-NLS-1$
			// build the signed url
			String newquerystring = buildQuery(urlparam);

	        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");  //$NON-NLS-1$
	        SecretKeySpec secret_key = new SecretKeySpec(Base64.getUrlDecoder().decode(acc.keyValue),"HmacSHA256"); //$NON-NLS-1$
	        sha256_HMAC.init(secret_key);
	        byte [] hash = sha256_HMAC.doFinal(clientsign.toString().getBytes(StandardCharsets.UTF_8));

			String signatureString = "signature=" + new String(Base64.getUrlEncoder().encode(hash)) + //$NON-NLS-1$
					"&expiration=" + expiration + //$NON-NLS-1$
					"&keyID=" + acc.keyId + //$NON-NLS-1$
					"&signVersion=" + signVersion; //$NON-NLS-1$

			// The result has the form base+path?signature=..&expiration=..&keyID=..&signVersion=1&
			// followed by the params plus clusterid and tenant, sorted by key.
			return new URL(uri.toString() + "?" + signatureString + "&" + newquerystring); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sorting the keys makes the string independent of map order: {b=2, a="x y"} becomes
	 * "a=x+y&b=2", and an empty map gives "".
	 */
	private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
		ArrayList<String> keys = new ArrayList<>(params.keySet());
		Collections.sort(keys);
		StringBuilder builder = new StringBuilder();
		for (String key : keys) {
			builder.append(URLEncoder.encode(key, StandardCharsets.UTF_8.name())).append("=").append(URLEncoder.encode(params.get(key), StandardCharsets.UTF_8.name())).append("&"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!keys.isEmpty()) {
			// Drops the '&' left after the last pair.
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

}

// Stand-in for the vendor FCS client library: an FCS answer, one response per request. An FCS
// that fails answers {@code <jobReceipt><error>message</error></jobReceipt>}.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import org.w3c.dom.Element;

public class JobReceipt<T extends RequestResponse> {
	private final String reply;
	private final MCSInfo mcsInfo;
	private final Element responsesElement;
	private final List<T> responses = new ArrayList<>();

	public JobReceipt(String reply, Supplier<T> supplier) throws FcsException {
		this.reply = reply;
		Element root;
		try {
			root = FcsXMLUtils.parse(reply);
		} catch (Exception e) {
			throw new FcsException("Invalid FCS receipt: " + reply);
		}
		String error = FcsXMLUtils.getElementValue(root, "error");
		if (error != null) {
			throw new FcsException(error);
		}
		List<Element> mcs = FcsXMLUtils.getChildren(root, "mcsInfo");
		mcsInfo = new MCSInfo(mcs.isEmpty() ? null : mcs.get(0));
		List<Element> all = FcsXMLUtils.getChildren(root, "responses");
		responsesElement = all.isEmpty() ? null : all.get(0);
		if (responsesElement != null) {
			for (Element e : FcsXMLUtils.getChildren(responsesElement, "response")) {
				T response = supplier.get();
				response.read(e);
				responses.add(response);
			}
		}
	}

	public List<T> getResponses() {
		return responses;
	}

	public MCSInfo getMCSInfo() {
		return mcsInfo;
	}

	/**
	 * The FCS seals its responses with the digest attribute of {@code <responses>}: the Base64
	 * SHA-256 of the responses, each written as XML, one after the other. A receipt changed since
	 * is refused.
	 */
	public void validateImmutable() throws FcsException {
		if (responsesElement == null || !digest(FcsXMLUtils.getChildren(responsesElement, "response"))
				.equals(responsesElement.getAttribute("digest"))) {
			throw new FcsException("The receipt has been modified since the FCS sealed it");
		}
	}

	private static String digest(List<Element> responses) throws FcsException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (Element e : responses) {
				md.update(FcsXMLUtils.toString(e, false).getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(md.digest());
		} catch (Exception e) {
			throw new FcsException(e.toString());
		}
	}

	@Override
	public String toString() {
		return reply;
	}
}

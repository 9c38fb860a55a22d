/*
 * Serializable holder for a dialog fragment tag, the names of the Unity callbacks sent when the
 * web view appears and disappears, and whether non-http links are forwarded to Unity. It has no
 * setters, so values are fixed at construction, and the dialog fragment puts it in its saved state
 * so it survives recreation.
 */
package com.renratia.xwalk;

import java.io.Serializable;

public class UnityWebViewTags implements Serializable {

	/**
	 * Fixed id, so an instance written into a saved Bundle reads back under the same class
	 * version.
	 */
	private static final long serialVersionUID = 8347593487581L;

	private String fragmentTag;
	private String callbackDidAppear;
	private String callbackDidDisappear;
	/**
	 * Stored as given, including null; shouldForwardNonHttpLinks returns it unchanged.
	 */
	private Boolean forwardNonHttpLinks;

	/**
	 * Defaults forwardNonHttpLinks to false. Prefer the constructor that lets the caller decide.
	 */
	@Deprecated
	public UnityWebViewTags(String fragmentTag, String callbackDidAppear, String callbackDidDisappear){
		// Delegates with Boolean.FALSE, so links are never forwarded through this constructor.
		this(fragmentTag, callbackDidAppear, callbackDidDisappear, Boolean.FALSE);
	}

	public UnityWebViewTags(String fragmentTag, String callbackDidAppear, String callbackDidDisappear, Boolean forwardNonHttpLinks){
		this.fragmentTag = fragmentTag;
		this.callbackDidAppear = callbackDidAppear;
		this.callbackDidDisappear = callbackDidDisappear;
		this.forwardNonHttpLinks = forwardNonHttpLinks;
	}

	public String getFragmentTag(){
		return this.fragmentTag;
	}

	public String getCallbackDidAppear(){
		return this.callbackDidAppear;
	}

	public String getCallbackDidDisappear(){
		return this.callbackDidDisappear;
	}

	public Boolean shouldForwardNonHttpLinks(){
		return this.forwardNonHttpLinks;
	}

	@Override
	public String toString() {
		return "UnityWebViewTags [fragmentTag=" + fragmentTag
				+ ", callbackDidAppear=" + callbackDidAppear
				+ ", callbackDidDisappear=" + callbackDidDisappear
				+ ", forwardNonHttpLinks=" + forwardNonHttpLinks
				+ "]";
	}

}

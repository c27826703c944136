package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * Holds the variables associated with an AdState from the Pretio flow.
 */
public class PretioAdState extends AdState {
	
	/**
	 * Final and returned by the getter itself, so callers build the query by changing this one
	 * object.
	 */
	private final EncodedKeyValues adCallQuery = new UrlEncodeQuery();
	/**
	 * A Hashtable is synchronized and rejects null keys and values, so a null target makes
	 * addSubstitution throw.
	 */
	private final Map<String, String> substitutions = new Hashtable<String, String>();
	/**
	 * The JSON starts as null, while the iframe and URL start as empty strings.
	 */
	private String pretioJSON = null;
	private String pretioIFrame = "";
	private String pretioURL = "";
	private File  iframeFile = null;
	private int pretioResponse;

	public PretioAdState(AdLoadRequestEvent aRequestEvent) {
		super(aRequestEvent, "pretio");
	}

	public void addSubstitution(String aTarget, String aReplacement) {
		this.substitutions.put(aTarget, "file://" + aReplacement);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public EncodedKeyValues getAdCallQuery() {
		return this.adCallQuery;
	}

	public File getIFrameFile() {
		return this.iframeFile;
	}

	public String getPretioIFrame() {
		return this.pretioIFrame;
	}

	public String getPretioJSON() {
		return this.pretioJSON;
	}

	public int getPretioResponse() {
		return this.pretioResponse;
	}

	public String getPretioURL() {
		return this.pretioURL;
	}

	@Override
	public String getReplacedHtml() {
		return this.replacedHtml;
	}

	public Map<String, String> getSubstitutions() {
		return this.substitutions;
	}

	public void setIFrameFile(File aFile) {
		this.iframeFile = aFile;
	}

	public void setPretioIFrame(String anIFrameUrl) {
		this.pretioIFrame = anIFrameUrl;
	}

	public void setPretioJSON(String aJSON) {
		this.pretioJSON = aJSON;
	}
	
	public void setPretioResponse(int aResponse) {
		this.pretioResponse = aResponse;
	}

	public void setPretioURL(String aURL) {
		this.pretioURL = aURL;
	}
}

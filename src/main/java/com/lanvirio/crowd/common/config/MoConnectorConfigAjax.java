/*
 * Holds a flat set of SSO connector settings as a mutable bean with no logic of its own. Callers
 * either build it with the 34-argument constructor or start empty and fill it through setters,
 * then read values back through getters. Values pass through unchanged, with no validation,
 * defaulting or copying, so any cross-field rules must live in the calling code, such as requiring
 * a template string when its use flag is true. For each product it pairs a map of IdPs with a
 * domain-mapping flag; every other field is a single scalar setting.
 */
package com.lanvirio.crowd.common.config;

import java.util.HashMap;

public class MoConnectorConfigAjax {

	/**
	 * Boolean wrapper fields here start as null unless set, so unboxing a getter result in a
	 * condition on a partly filled object throws NullPointerException.
	 */
	private Boolean configured;
	private Boolean autoRedirectToIDP;
	private String crowdDomainURL;
	private String baseUrl;
	private String jsdBaseUrl;
	private String ssoButtonText;
	private Boolean backdoorEnabled;
	private Boolean enableAutoRedirectDelay;
	private String redirectionParameter;
	private Boolean useLoginTemplate;
	private String loginTemplate;
	private Boolean useErrorTemplate;
	private String errorTemplate;
	private String defaultRedirectRule;
	private String defaultRedirectURL;
	private Boolean showSSOButton;
	private Boolean showLoginPage;
	private String backdoorKey;
	private String backdoorValue;
	private Boolean enableGlobalSSO;
	private String ssoPath;

	private String platform;
	/**
	 * Each product has a String-to-String map plus a matching flag below. The maps have no
	 * initializer, so they are null until a constructor or setter supplies one.
	 */
	private HashMap<String, String> idpsForJIRASoftware;
	private HashMap<String, String> idpsForJSD;
	/**
	 * Only the six domain-mapping flags start as Boolean.FALSE. An object made with the no-arg
	 * constructor therefore reports false for them, while every other Boolean getter returns null.
	 */
	private Boolean domainMappingForJIRASoftware = Boolean.FALSE;
	private Boolean domainMappinForJSD = Boolean.FALSE;
	private HashMap<String, String> idpsForConfluence;
	private Boolean domainMappingForConfluence = Boolean.FALSE;
	private HashMap<String, String> idpsForfisheye;
	private Boolean domainMappingForfisheye = Boolean.FALSE;
	private HashMap<String, String> idpsForBitbucket;
	private Boolean domainMappingForBitbucket = Boolean.FALSE;
	private HashMap<String, String> idpsForbamboo;
	private Boolean domainMappingForbamboo = Boolean.FALSE;

	/**
	 * Leaves every field at its initial value: null everywhere except the domain-mapping flags,
	 * which are FALSE.
	 */
	public MoConnectorConfigAjax() {
		super();
	}

	/**
	 * Arguments are positional and many share a type, so swapping two Boolean or String arguments
	 * still compiles and silently stores values in the wrong fields. The order also differs from
	 * field declaration order: the product maps and flags come before platform and the template
	 * settings.
	 */
	public MoConnectorConfigAjax(Boolean configured, Boolean autoRedirectToIDP, String crowdDomainURL, String baseUrl,
			String jsdBaseUrl, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay,
			String redirectionParameter, HashMap<String, String> idpsForJIRASoftware,
			HashMap<String, String> idpsForJSD, Boolean domainMappingForJIRASoftware, Boolean domainMappinForJSD,
			HashMap<String, String> idpsForConfluence, Boolean domainMappingForConfluence,
			HashMap<String, String> idpsForfisheye, Boolean domainMappingForfisheye,
			HashMap<String, String> idpsForBitbucket, Boolean domainMappingForBitbucket,
			HashMap<String, String> idpsForbamboo, Boolean domainMappingForbamboo, String platform,
			Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate,
			String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage,
			String backdoorKey, String backdoorValue, Boolean enableGlobalSSO, String ssoPath) {
		super();
		// Each argument is copied to the field of the same name, one to one, so all 34 fields are
		// set, including to null when null is passed.
		this.configured = configured;
		this.autoRedirectToIDP = autoRedirectToIDP;
		this.crowdDomainURL = crowdDomainURL;
		this.baseUrl = baseUrl;
		this.jsdBaseUrl = jsdBaseUrl;
		this.ssoButtonText = ssoButtonText;
		this.backdoorEnabled = backdoorEnabled;
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
		this.redirectionParameter = redirectionParameter;
		// The map is stored by reference, so later changes the caller makes to it show through
		// this object's getter.
		this.idpsForJIRASoftware = idpsForJIRASoftware;
		this.idpsForJSD = idpsForJSD;
		// These assignments replace the FALSE initializers, so passing null here yields null
		// flags, unlike the no-arg constructor.
		this.domainMappingForJIRASoftware = domainMappingForJIRASoftware;
		this.domainMappinForJSD = domainMappinForJSD;
		this.idpsForConfluence = idpsForConfluence;
		this.domainMappingForConfluence = domainMappingForConfluence;
		this.idpsForfisheye = idpsForfisheye;
		this.domainMappingForfisheye = domainMappingForfisheye;
		this.idpsForBitbucket = idpsForBitbucket;
		this.domainMappingForBitbucket = domainMappingForBitbucket;
		this.idpsForbamboo = idpsForbamboo;
		this.domainMappingForbamboo = domainMappingForbamboo;
		this.platform = platform;
		this.useLoginTemplate = useLoginTemplate;
		this.loginTemplate = loginTemplate;
		this.useErrorTemplate = useErrorTemplate;
		this.errorTemplate = errorTemplate;
		this.defaultRedirectRule = defaultRedirectRule;
		this.defaultRedirectURL = defaultRedirectURL;
		this.showSSOButton = showSSOButton;
		this.showLoginPage = showLoginPage;
		this.backdoorKey = backdoorKey;
		this.backdoorValue = backdoorValue;
		this.enableGlobalSSO = enableGlobalSSO;
		this.ssoPath = ssoPath;
	}

	public String getDefaultRedirectRule() {
		return defaultRedirectRule;
	}

	/**
	 * The rule and the URL are stored separately; nothing here checks that a URL accompanies the
	 * rule.
	 */
	public void setDefaultRedirectRule(String defaultRedirectRule) {
		this.defaultRedirectRule = defaultRedirectRule;
	}

	public String getDefaultRedirectURL() {
		return defaultRedirectURL;
	}

	public void setDefaultRedirectURL(String defaultRedirectURL) {
		this.defaultRedirectURL = defaultRedirectURL;
	}

	public Boolean getUseLoginTemplate() {
		return useLoginTemplate;
	}

	public void setUseLoginTemplate(Boolean useLoginTemplate) {
		this.useLoginTemplate = useLoginTemplate;
	}

	public String getLoginTemplate() {
		return loginTemplate;
	}

	public void setLoginTemplate(String loginTemplate) {
		this.loginTemplate = loginTemplate;
	}

	public Boolean getUseErrorTemplate() {
		return useErrorTemplate;
	}

	public void setUseErrorTemplate(Boolean useErrorTemplate) {
		this.useErrorTemplate = useErrorTemplate;
	}

	public String getErrorTemplate() {
		return errorTemplate;
	}

	public void setErrorTemplate(String errorTemplate) {
		this.errorTemplate = errorTemplate;
	}

	/**
	 * Returns the stored wrapper as is, which is null when never set.
	 */
	public Boolean getConfigured() {
		return configured;
	}

	public void setConfigured(Boolean configured) {
		this.configured = configured;
	}

	public Boolean getAutoRedirectToIDP() {
		return autoRedirectToIDP;
	}

	public void setAutoRedirectToIDP(Boolean autoRedirectToIDP) {
		this.autoRedirectToIDP = autoRedirectToIDP;
	}

	public String getCrowdDomainURL() {
		return crowdDomainURL;
	}

	public void setCrowdDomainURL(String crowdDomainURL) {
		this.crowdDomainURL = crowdDomainURL;
	}

	/**
	 * Callers must use getbaseUrl and setbaseUrl exactly as spelled here, since this class
	 * declares no getBaseUrl or setBaseUrl.
	 */
	public String getbaseUrl() {
		return baseUrl;
	}

	public void setbaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getJsdBaseUrl() {
		return jsdBaseUrl;
	}

	public void setJsdBaseUrl(String jsdBaseUrl) {
		this.jsdBaseUrl = jsdBaseUrl;
	}

	public String getSsoButtonText() {
		return ssoButtonText;
	}

	public void setSsoButtonText(String ssoButtonText) {
		this.ssoButtonText = ssoButtonText;
	}

	public Boolean getBackdoorEnabled() {
		return backdoorEnabled;
	}

	public void setBackdoorEnabled(Boolean backdoorEnabled) {
		this.backdoorEnabled = backdoorEnabled;
	}

	public Boolean getEnableAutoRedirectDelay() {
		return enableAutoRedirectDelay;
	}

	public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
	}

	public String getRedirectionParameter() {
		return redirectionParameter;
	}

	public void setRedirectionParameter(String redirectionParameter) {
		this.redirectionParameter = redirectionParameter;
	}

	/**
	 * Returns the held map itself rather than a copy, so edits through the result change this
	 * configuration.
	 */
	public HashMap<String, String> getIdpsForJIRASoftware() {
		return idpsForJIRASoftware;
	}

	public void setIdpsForJIRASoftware(HashMap<String, String> idpsForJIRASoftware) {
		this.idpsForJIRASoftware = idpsForJIRASoftware;
	}

	public HashMap<String, String> getIdpsForJSD() {
		return idpsForJSD;
	}

	public void setIdpsForJSD(HashMap<String, String> idpsForJSD) {
		this.idpsForJSD = idpsForJSD;
	}

	public Boolean getDomainMappingForJIRASoftware() {
		return domainMappingForJIRASoftware;
	}

	public void setDomainMappingForJIRASoftware(Boolean domainMappingForJIRASoftware) {
		this.domainMappingForJIRASoftware = domainMappingForJIRASoftware;
	}

	/**
	 * The accessors follow the field spelling domainMappinForJSD exactly.
	 */
	public Boolean getDomainMappinForJSD() {
		return domainMappinForJSD;
	}

	public void setDomainMappinForJSD(Boolean domainMappinForJSD) {
		this.domainMappinForJSD = domainMappinForJSD;
	}

	public HashMap<String, String> getIdpsForConfluence() {
		return idpsForConfluence;
	}

	public void setIdpsForConfluence(HashMap<String, String> idpsForConfluence) {
		this.idpsForConfluence = idpsForConfluence;
	}

	public Boolean getDomainMappingForConfluence() {
		return domainMappingForConfluence;
	}

	public void setDomainMappingForConfluence(Boolean domainMappingForConfluence) {
		this.domainMappingForConfluence = domainMappingForConfluence;
	}

	public HashMap<String, String> getIdpsForfisheye() {
		return idpsForfisheye;
	}

	public void setIdpsForfisheye(HashMap<String, String> idpsForfisheye) {
		this.idpsForfisheye = idpsForfisheye;
	}

	public Boolean getDomainMappingForfisheye() {
		return domainMappingForfisheye;
	}

	public void setDomainMappingForfisheye(Boolean domainMappingForfisheye) {
		this.domainMappingForfisheye = domainMappingForfisheye;
	}

	public HashMap<String, String> getIdpsForBitbucket() {
		return idpsForBitbucket;
	}

	public void setIdpsForBitbucket(HashMap<String, String> idpsForBitbucket) {
		this.idpsForBitbucket = idpsForBitbucket;
	}

	public Boolean getDomainMappingForBitbucket() {
		return domainMappingForBitbucket;
	}

	public void setDomainMappingForBitbucket(Boolean domainMappingForBitbucket) {
		this.domainMappingForBitbucket = domainMappingForBitbucket;
	}

	public HashMap<String, String> getIdpsForbamboo() {
		return idpsForbamboo;
	}

	public void setIdpsForbamboo(HashMap<String, String> idpsForbamboo) {
		this.idpsForbamboo = idpsForbamboo;
	}

	public Boolean getDomainMappingForbamboo() {
		return domainMappingForbamboo;
	}

	public void setDomainMappingForbamboo(Boolean domainMappingForbamboo) {
		this.domainMappingForbamboo = domainMappingForbamboo;
	}

	/**
	 * platform is a free-form String; nothing here restricts which values it may take.
	 */
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Boolean getShowSSOButton() {
		return showSSOButton;
	}

	public void setShowSSOButton(Boolean showSSOButton) {
		this.showSSOButton = showSSOButton;
	}

	public Boolean getShowLoginPage() {
		return showLoginPage;
	}

	public void setShowLoginPage(Boolean showLoginPage) {
		this.showLoginPage = showLoginPage;
	}

	/**
	 * Key and value are independent Strings. Nothing in this class ties them to backdoorEnabled or
	 * requires both to be set together.
	 */
	public String getBackdoorKey() {
		return backdoorKey;
	}

	public void setBackdoorKey(String backdoorKey) {
		this.backdoorKey = backdoorKey;
	}

	public String getBackdoorValue() {
		return backdoorValue;
	}

	public void setBackdoorValue(String backdoorValue) {
		this.backdoorValue = backdoorValue;
	}

	public Boolean getEnableGlobalSSO() {
		return enableGlobalSSO;
	}

	public void setEnableGlobalSSO(Boolean enableGlobalSSO) {
		this.enableGlobalSSO = enableGlobalSSO;
	}

	public String getSsoPath() {
		return ssoPath;
	}

	public void setSsoPath(String ssoPath) {
		this.ssoPath = ssoPath;
	}

	@Override
	public String toString() {
		// Builds the text by plain concatenation, so null fields print as "null" and maps print
		// through HashMap.toString. The four template settings (useLoginTemplate, loginTemplate,
		// useErrorTemplate, errorTemplate) do not appear, and platform is placed after
		// domainMappingForConfluence rather than where it is declared.
		return "MoConnectorConfigAjax [configured=" + configured + ", autoRedirectToIDP=" + autoRedirectToIDP
				+ ", crowdDomainURL=" + crowdDomainURL + ", baseUrl=" + baseUrl + ", jsdBaseUrl=" + jsdBaseUrl
				+ ", ssoButtonText=" + ssoButtonText + ", backdoorEnabled=" + backdoorEnabled
				+ ", enableAutoRedirectDelay=" + enableAutoRedirectDelay + ", redirectionParameter="
				+ redirectionParameter + ", idpsForJIRASoftware=" + idpsForJIRASoftware + ", idpsForJSD=" + idpsForJSD
				+ ", domainMappingForJIRASoftware=" + domainMappingForJIRASoftware + ", domainMappinForJSD="
				+ domainMappinForJSD + ", idpsForConfluence=" + idpsForConfluence + ", domainMappingForConfluence="
				+ domainMappingForConfluence + ", platform=" + platform + ", idpsForfisheye=" + idpsForfisheye
				+ ", domainMappingForfisheye=" + domainMappingForfisheye + ", idpsForBitbucket=" + idpsForBitbucket
				+ ", domainMappingForBitbucket=" + domainMappingForBitbucket + ", idpsForbamboo=" + idpsForbamboo
				+ ", domainMappingForbamboo =" + domainMappingForbamboo + ", defaultRedirectRule ="
				+ defaultRedirectRule + ", defaultRedirectURL =" + defaultRedirectURL + ", showSSOButton ="
				+ showSSOButton + ", showLoginPage =" + showLoginPage + ", backdoorKey =" + backdoorKey
				+ ", backdoorValue =" + backdoorValue + " enableGlobalSSO = " + enableGlobalSSO + ", ssoPath ="
				+ ssoPath + "]";
	}

}

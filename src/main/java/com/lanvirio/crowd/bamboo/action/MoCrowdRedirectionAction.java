/*
 * Backs the admin page for SSO redirection settings and serves both its display and its form post.
 * Each call to execute first requires an administrator, sending anyone else to the login page, and
 * then requires a valid license, returning "upm" if it is not. When the form was posted with
 * submitted set to true, doValidation checks the bound values. If they pass, they are saved
 * through MoPluginConfigurationHandler and the manager and then reloaded. Otherwise the fields are
 * only loaded from the manager, so the getters always expose stored settings to the view.
 */
package com.lanvirio.crowd.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * Configuration for redirecting the user to SAML IDP
 *
 */

public class MoCrowdRedirectionAction extends BambooActionSupport {

	private static Log LOGGER = LogFactory.getLog(MoCrowdRedirectionAction.class);

	private UserManager userManager;
	private LoginUriProvider loginUriProvider;
	/**
	 * Saved on its own through pluginConfigurationManager.setShowSSOButton, not through
	 * saveRedirectionConfiguration with the other settings.
	 */
	private Boolean showSSOButton;

	private String ssoButtonText;
	private Boolean backdoorEnabled;
	private Boolean enableAutoRedirectDelay;
	private String logoutUrl;
	private Boolean useLogoutTemplate;
	private String logoutTemplate;
	private Boolean submitted;
	/**
	 * Starts as false so getError returns false rather than null before any validation runs.
	 */
	private Boolean error = false;
	private MoPluginConfigurationManager pluginConfigurationManager;
	private I18nResolver i18nResolver;
	private String platform;

	private Boolean autoRedirectToIDP;

	/**
	 * Read from the request at the start of every execute call, including calls that are then
	 * redirected, and exposed through getXsrfToken.
	 */
	private String xsrfToken;
	private Boolean enableSingleLogoutURL;
	private Boolean enableGlobalSSO;
	private Boolean allowAnonymousAccess;

	public MoCrowdRedirectionAction(MoPluginConfigurationManager pluginConfigurationManager,
			I18nResolver i18nResolver, UserManager userManager, LoginUriProvider loginUriProvider) {
		this.pluginConfigurationManager = pluginConfigurationManager;
		this.i18nResolver = i18nResolver;
		this.loginUriProvider = loginUriProvider;
		this.userManager = userManager;
	}

	// validate the submitted SSO button text and custom logout url
	public void doValidation() {

		// Reset first so that an error from an earlier call, or an error value bound from the
		// request, does not block this save; a null submitted counts as false, so nothing is
		// validated on a plain page load.
		error = false;
		if (!BooleanUtils.toBoolean(submitted))
			return;
		// validate ssoButtonText
		if (StringUtils.isBlank(ssoButtonText)) {
			// Blank covers null, empty and whitespace-only text; there is no return here, so a bad
			// logout URL is still reported in the same request.
			addActionError(i18nResolver.getText("crowdsso.error.config.ssoButtonText.empty"));
			error = true;
		}

		// validate logout url
		if (!StringUtils.isBlank(logoutUrl)) {
			try {
				// The URL is built only to check its syntax, and a blank value skips the check so
				// the custom logout URL can be cleared; a value without a protocol such as
				// "host/logout" throws MalformedURLException.
				new URL(logoutUrl);
			} catch (MalformedURLException e) {
				LOGGER.error("Invalid Custom logout URL");
				addActionError(i18nResolver.getText("crowdsso.error.config.logoutUrL.malformed"));
				error = true;
				return;
			}
		}
	}

	/**
	 * Returns null after a login redirect, "upm" when the license is invalid, "error" when
	 * anything inside the try throws, and "success" otherwise, both after a save and after a plain
	 * load.
	 */
	public String execute() throws Exception {

		LOGGER.debug("CrowdRedirectionConfigurationAction execute called");
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		xsrfToken = XsrfTokenUtils.getXsrfToken(request);

		UserProfile user = userManager.getRemoteUser();

		// Covers both an anonymous request and a logged-in user who is not an administrator.
		if (null == user || !userManager.isAdmin(user.getUserKey())) {
			LOGGER.error("User does not have permission to access Crowd Configuration page");
			// The login URI carries the current URL with its query string, built by getUri, so the
			// user can come back to this page after logging in.
			response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			// A null result tells Struts to render nothing, since the response is already a
			// redirect.
			return null;
		}

		try {
			// Runs before validation, so nothing is validated or saved without a valid license.
			if (!pluginConfigurationManager.isLicenseValid()) {
				LOGGER.error("Invalid license");

				return "upm";
			}

			// call validate method
			doValidation();

			// Both flags must hold: submitted true means a form post, and error false means
			// doValidation found no problem.
			if (BooleanUtils.toBoolean(submitted) && !BooleanUtils.toBoolean(error)) {
				LOGGER.debug("CrowdRedirectionConfigurationAction: configuration submited");
				LOGGER.debug("enableGlobalSSO : " + enableGlobalSSO + "ShowSSOButton : " + showSSOButton
						+ " SSO Button Text : " + ssoButtonText + " Auto RedirectToIDP : " + autoRedirectToIDP
						+ " Backdoor Enabled : " + backdoorEnabled + " Enable AutoRedirect Delay : "
						+ enableAutoRedirectDelay + " Logout url : " + logoutUrl + "Use servlet template : "
						+ useLogoutTemplate + "Logout template : " + logoutTemplate
						+ ",\n enableSingleLogoutURL "+ enableSingleLogoutURL);

				// The argument order must match the handler's parameters exactly; showSSOButton is
				// not part of this call and is stored on the next line.
				MoPluginConfigurationHandler.saveRedirectionConfiguration(enableGlobalSSO, ssoButtonText,
						autoRedirectToIDP, backdoorEnabled, enableAutoRedirectDelay, logoutUrl, useLogoutTemplate,
						logoutTemplate, enableSingleLogoutURL,allowAnonymousAccess);

				pluginConfigurationManager.setShowSSOButton(showSSOButton);

				// initialize the variables
				initializeSAMLConfig();

				// The fields were just reloaded, so the page shows the values as stored, not as
				// posted.
				addActionMessage(i18nResolver.getText("crowdsso.success.redirection"));
				return "success";
			}

			// load the values from properties
			LOGGER.debug("Reached initialize config");
			// Also reached after a failed validation, where the posted input is replaced by the
			// stored values while the action errors stay on the page.
			initializeSAMLConfig();

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the license check, the save or the reload ends up here with one
			// generic message and the "error" result.
			addActionError(i18nResolver.getText("crowdsso.error.saving.redirection.settings"));
			return "error";
		}

		return "success";

	}

	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Copies every displayed setting from the manager into the fields, and reads platform from the
	 * i18n text for "my.plugin.platform".
	 */
	private void initializeSAMLConfig() {
		LOGGER.debug("inside initialise config");
		platform = i18nResolver.getText("my.plugin.platform");
		autoRedirectToIDP = pluginConfigurationManager.getAutoRedirectToIDP();
		LOGGER.debug(pluginConfigurationManager.getAutoRedirectToIDP());
		showSSOButton = pluginConfigurationManager.getShowSSOButton();
		LOGGER.debug(pluginConfigurationManager.getShowSSOButton());
		ssoButtonText = pluginConfigurationManager.getSsoButtonText();
		LOGGER.debug(pluginConfigurationManager.getSsoButtonText());
		backdoorEnabled = pluginConfigurationManager.getBackdoorEnabled();
		enableAutoRedirectDelay = pluginConfigurationManager.getEnableAutoRedirectDelay();
		logoutUrl = pluginConfigurationManager.getLogoutUrl();
		useLogoutTemplate = pluginConfigurationManager.getUseLogoutTemplate();
		LOGGER.debug("Use Logout template :- " + pluginConfigurationManager.getUseLogoutTemplate());
		logoutTemplate = pluginConfigurationManager.getLogoutTemplate();
		LOGGER.debug("Logout Template :- " + pluginConfigurationManager.getLogoutTemplate());
		enableSingleLogoutURL = pluginConfigurationManager.getEnableSingleLogoutURL();
		enableGlobalSSO = pluginConfigurationManager.getEnableGlobalSSO();
		allowAnonymousAccess = pluginConfigurationManager.getAllowAnonymousAccess();
		LOGGER.debug("end of initialize config");
	}

	/**
	 * Struts fills the form values through these setters before execute runs, and the view reads
	 * them back through the getters.
	 */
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

	public Boolean getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	public Boolean getAutoRedirectToIDP() {
		return autoRedirectToIDP;
	}

	public void setAutoRedirectToIDP(Boolean autoRedirectToIDP) {
		this.autoRedirectToIDP = autoRedirectToIDP;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public Boolean getUseLogoutTemplate() {
		return useLogoutTemplate;
	}

	public void setUseLogoutTemplate(Boolean useLogoutTemplate) {
		this.useLogoutTemplate = useLogoutTemplate;
	}

	public String getLogoutTemplate() {
		return logoutTemplate;
	}

	public void setLogoutTemplate(String logoutTemplate) {
		this.logoutTemplate = logoutTemplate;
	}

	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}

	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}

	public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}

	public Boolean getEnableSingleLogoutURL() {
		return enableSingleLogoutURL;
	}

	public void setEnableSingleLogoutURL(Boolean enableSingleLogoutURL) {
		this.enableSingleLogoutURL = enableSingleLogoutURL;
	}

	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	public void setI18nResolver(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getXsrfToken() {
		return xsrfToken;
	}

	public void setXsrfToken(String xsrfToken) {
		this.xsrfToken = xsrfToken;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}

	public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
		this.loginUriProvider = loginUriProvider;
	}

	public Boolean getShowSSOButton() {
		return showSSOButton;
	}

	public void setShowSSOButton(Boolean showSSOButton) {
		this.showSSOButton = showSSOButton;
	}

	public Boolean getEnableGlobalSSO() {
		return enableGlobalSSO;
	}

	public void setEnableGlobalSSO(Boolean enableGlobalSSO) {
		this.enableGlobalSSO = enableGlobalSSO;
	}

	public Boolean getAllowAnonymousAccess() {
		return allowAnonymousAccess;
	}

	public void setAllowAnonymousAccess(Boolean allowAnonymousAccess) {
		this.allowAnonymousAccess = allowAnonymousAccess;
	}
}

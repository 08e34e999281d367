/*
 * Serves the Bamboo admin page that turns a custom error template and a custom login template on
 * or off and stores their text. execute follows the same order as the other admin actions: a login
 * redirect for non-admins, then a license check, then doValidation. A first visit or an error
 * loads the four stored values through initializeSAMLConfig. A submit saves the bound values
 * through MoPluginConfigurationHandler and then reloads them, so the form always shows what was
 * stored.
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

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoCrowdLookAndFeelAction extends BambooActionSupport {
	private static Log LOGGER = LogFactory.getLog(MoCrowdLookAndFeelAction.class);
	private I18nResolver i18nResolver;
	private String platform;
	/**
	 * The four template fields are bound from the form on submit and replaced with stored values
	 * by initializeSAMLConfig before rendering.
	 */
	private Boolean useErrorTemplate;
	private String errorTemplate;
	private Boolean useLoginTemplate;
	private String loginTemplate;
	private Boolean submitted;
	private Boolean error = Boolean.FALSE;
	private MoPluginConfigurationManager pluginConfigurationManager;
	private String xsrfToken;
	private UserManager userManager;
	private LoginUriProvider loginUriProvider;

	public MoCrowdLookAndFeelAction(final MoPluginConfigurationManager pluginConfigurationManager,final I18nResolver i18nResolver,
			final UserManager userManager, final LoginUriProvider loginUriProvider)
	{
		this.i18nResolver=i18nResolver;
		this.loginUriProvider = loginUriProvider;
		this.userManager = userManager;
		this.pluginConfigurationManager=pluginConfigurationManager;
	}

	/**
	 * Only resets error; it performs no checks, so every submitted form reaches the save.
	 */
	public void doValidation()
	{
		error=Boolean.FALSE;

		if(!BooleanUtils.toBoolean(submitted))
			return;

	}

	@Override
	public String execute() throws Exception {
		LOGGER.debug("CrowdLookAndFeelActionConfiguration execute called");
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		xsrfToken = XsrfTokenUtils.getXsrfToken(request);
		UserProfile user = userManager.getRemoteUser();
		if (user != null && userManager.isAdmin(user.getUserKey())) {

			try {

				if (!pluginConfigurationManager.isLicenseValid()) {
					LOGGER.error("Invalid license");
					return "upm";
				}

				doValidation();
				// Without submitted=true in the request this is a plain page view.
				if (!BooleanUtils.toBoolean(submitted) || BooleanUtils.toBoolean(error)) {
					LOGGER.debug("Reached initialize config");
					initializeSAMLConfig();
					return "success";
				}

				LOGGER.debug("CrowdLookAndFeelAction: configuration submitted");
				// Logs the full template text at debug level.
				LOGGER.debug(" Use error template : " + useErrorTemplate + ", Error template : " + errorTemplate + ", useLoginTemplate : " + useLoginTemplate + ", loginTemplate" + loginTemplate);

				// The values are passed exactly as bound, so a field the form omits arrives as
				// null.
				MoPluginConfigurationHandler.saveLookAndFeelConfiguration(useErrorTemplate, errorTemplate, useLoginTemplate, loginTemplate);


				// Reloads from the manager after saving so the rendered fields match what was
				// stored.
				initializeSAMLConfig();
				addActionMessage(i18nResolver.getText("crowdsso.success.redirection"));
								return "success";
			} catch (Exception e) {
				e.printStackTrace();
				addActionError(i18nResolver.getText("crowdsso.error.saving.redirection.settings"));
				return "error";
			}
		} else {
			LOGGER.error("User does not have permission to access Crowd Configuration page");
			response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			return null;
		}
	}

	/**
	 * Copies the stored flags and template text into the fields the view reads, and resolves the
	 * platform label from the message bundle.
	 */
	private void initializeSAMLConfig() {
		LOGGER.debug("inside initialise config");
		platform=i18nResolver.getText("my.plugin.platform");
		useErrorTemplate = pluginConfigurationManager.getUseErrorTemplate();
		errorTemplate = pluginConfigurationManager.getErrorTemplate();
		useLoginTemplate = pluginConfigurationManager.getUseLoginTemplate();
		loginTemplate = pluginConfigurationManager.getLoginTemplate();
	}

	/**
	 * Rebuilds the current request address for the login redirect, appending "?" and the query
	 * string only when one is present.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	public String getPlatform() {
		return platform;
	}


	public void setPlatform(String platform) {
		this.platform = platform;
	}


	public void setUseLoginTemplate(Boolean useLoginTemplate) {
		this.useLoginTemplate = useLoginTemplate;
	}

	public Boolean getUseLoginTemplate() {
		return useLoginTemplate;
	}

	public void setLoginTemplate(String loginTemplate) {
		this.loginTemplate = loginTemplate;
	}

	public String getLoginTemplate() {
		return loginTemplate;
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

	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	public void setI18nResolver(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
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

	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}

	public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}

	public Boolean getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}

}

/*
 * Stops username-and-password logins by users whom the plugin's redirection rules send to an
 * identity provider. doFilter passes everything through when no license is defined, or when an
 * evaluation or subscription license is not valid. It then takes the application name from the
 * my.plugin.platform text, or "jsd" for service desk customer URLs, and reads the username from
 * the form field that application uses. Unless the backdoor applies, canUseLocalCredentials checks
 * any non-empty username. A refusal is reported as a failed login to the product's own login
 * manager and answered with a redirect to the login URI.
 */
package com.lanvirio.crowd.common.filter;

import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.login.LoginManager;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class helps to intercept login of a user by their username and based on
 * their username we validate user authorization, if user is not authorized then
 * the user is redirected to the login page, else the request continues.
 *
 */
class MoLoginInterceptorFilter implements Filter {

	private static Log LOGGER = LogFactory.getLog(MoLoginInterceptorFilter.class);
	/**
	 * Supplies license state, the backdoor flag, the redirection rules and the
	 * allow-local-authentication setting; the setter can replace it.
	 */
	private MoPluginConfigurationManager pluginConfigurationManager;
	private I18nResolver i18nResolver;
	/**
	 * Builds the redirect target after a refused local login.
	 */
	private LoginUriProvider loginUriProvider;
	private CrowdService crowdService;

	public MoLoginInterceptorFilter(MoPluginConfigurationManager pluginConfigurationManager, I18nResolver i18nResolver,
			LoginUriProvider loginUriProvider, CrowdService crowdService) {

		this.pluginConfigurationManager = pluginConfigurationManager;
		this.i18nResolver = i18nResolver;
		this.loginUriProvider = loginUriProvider;
		this.crowdService = crowdService;

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.debug("inside init of LoginInterceptor");

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		LOGGER.debug("inside doFilter of LoginInterceptor");

		// With no license, or an evaluation or subscription license that is not valid, the filter
		// does nothing. Any other license, valid or not, goes on to the checks.
		if(!pluginConfigurationManager.isLicenseDefined() || (pluginConfigurationManager.isEvaluationOrSubscriptionLicense() && !pluginConfigurationManager.isLicenseValid())) {
			chain.doFilter(request, response);
			return;
		}

		String username = "";
		HttpServletRequest req = (HttpServletRequest) request;
        // The platform name comes from a resource string; a URL containing /servicedesk/customer/
        // overrides it with "jsd".
        String application =  i18nResolver.getText("my.plugin.platform");
        LOGGER.debug("URL="+req.getRequestURL().toString());
        if(req.getRequestURL().toString().contains("/servicedesk/customer/")) {
        	application = "jsd";
        }
        LOGGER.debug("Application : "+application);

        // Each application posts the username under its own name: j_username for "bitbucket",
        // username for "fisheye", and os_username for every other value, including "jsd".
        if(StringUtils.equalsIgnoreCase(application, "bitbucket")) 
        	username = request.getParameter("j_username");
        else if(StringUtils.equalsIgnoreCase(application, "fisheye")) 
            username = request.getParameter("username");
        else
            username = request.getParameter("os_username");

        // captchaResponse is used as sent, so even an empty value counts as present. os_captcha is
        // trimmed to null, so a blank one does not count.
        String confluenceCaptcha = request.getParameter("captchaResponse");
        String jiraCaptcha = StringUtils.trimToNull(request.getParameter("os_captcha"));

        LOGGER.debug("-------------MoLoginInterceptorFilter ---------------------------");
		LOGGER.debug("username  : "+username);
		HttpServletResponse res = (HttpServletResponse) response;

        String referer = req.getHeader("referer");
        // The check is skipped only when the backdoor is enabled and at least one signal is
        // present: a referer containing saml_sso=false or either captcha field. With the backdoor
        // disabled, every non-empty username is checked.
        if( ((referer != null && referer.contains("saml_sso=false")) || confluenceCaptcha != null || jiraCaptcha != null) && pluginConfigurationManager.getBackdoorEnabled()) {
            LOGGER.debug("Backdoor is enabled.Allow user to login");
        } else {
        	// Requests without a username, such as plain page loads, are never checked.
        	if (StringUtils.isNotEmpty(username)) {
        		if (!canUseLocalCredentials(username, application)) {
        			LOGGER.debug("user is not authorized to access, redirecting user to the error page");

        			// Additional checks for Jira and Confluence Lockout
                    if (application.equals("jira")) {
                        // Each branch records the refused attempt with that product's own failure
                        // counter, so blocked local logins count toward its limits like a wrong
                        // password. Any other application value records nothing.
                        LoginManager loginManager = ComponentAccessor.getComponentOfType(LoginManager.class);
                        loginManager.onLoginAttempt(req, username, false);
                    }
                    else if (application.equals("confluence")) {
                        com.atlassian.confluence.security.login.LoginManager loginManager = (com.atlassian.confluence.security.login.LoginManager) ContainerManager.getComponent("loginManager");
                        loginManager.onFailedLoginAttempt(username, req);

                    }
                    // Failed Login attempt logging in bamboo
                    else if (application.equals("bamboo")) {
                        LoginInformationManager loginInformationManager = (LoginInformationManager) ContainerManager.getComponent("loginInformationManager");
                        loginInformationManager.incrementFailedCountAndCheckThreshold(username);
                    }

                    // getUri always yields the relative URI notAuthorized, and that value is
                    // passed as the return target of the login URI.
                    res.sendRedirect(loginUriProvider.getLoginUri(getUri(req)).toString());
                    return;
        		}
	        }
        }

        // Reached when the license gate passes, the backdoor applies, no username was sent, or the
        // user may use local credentials.
        chain.doFilter(request, response);
	}

	@Override
	public void destroy() {

	}

	/**
	 * Returns true when the user may log in with a local password. The redirection rule for this
	 * application and username supplies idpId and an optional defaultRule. If either equals
	 * loginPage, ignoring case, the answer is true; otherwise the allow-local-authentication
	 * setting decides. For example, idpId "corpIdp" with no defaultRule and local authentication
	 * off gives false.
	 */
	private Boolean canUseLocalCredentials(String username, String application) {
		try {
			LOGGER.debug("Check if user is authorized to login using local credentials");
			JSONObject redirectionRule = pluginConfigurationManager.getIDPFromRedirectionRules(application, username);
			String idpName = redirectionRule.get("idpId").toString();
			String defaultRule = "";
            // A null setting here fails on unboxing at the check below, and the catch turns that
            // into false.
            Boolean allowLocalAuthentication = pluginConfigurationManager.getAllowLocalAuthentication();
            if(redirectionRule.has("defaultRule"))
              defaultRule = redirectionRule.get("defaultRule").toString();
			
			LOGGER.debug("Found IDP "+idpName);
			LOGGER.debug("defaultRule "+defaultRule);

			if((StringUtils.isEmpty(idpName) && StringUtils.equalsIgnoreCase(defaultRule, "loginPage")) || StringUtils.equalsIgnoreCase(defaultRule, "loginPage") || StringUtils.equalsIgnoreCase(idpName, "loginPage"))
				return true;

            if(!allowLocalAuthentication)
            	return false;
            
		} catch (Exception e) {
			// Any exception while reading the rule or the setting yields false, so a lookup
			// failure blocks local login.
			LOGGER.error("An error occurred while getting the user's IDP");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Ignores the request and always returns the relative URI notAuthorized.
	 */
	private URI getUri(HttpServletRequest request) {
		return URI.create("notAuthorized");
	}

	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}

	/**
	 * Every check in doFilter reads this field, so a replacement affects all later requests.
	 */
	public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}
}

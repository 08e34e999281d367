/*
 * Starts service-provider-initiated SSO by redirecting unauthenticated requests to the configured
 * single-sign-on endpoint. When a previous SSO attempt left both of its cookies behind, it renders
 * an error page instead. doFilter passes the request on when the license is invalid, global SSO is
 * off, the platform reports a logged-in user, or the connector count is not one while redirection
 * rules exist for the application. Otherwise the auto-redirect setting, the default IDP and the
 * backdoor parameter decide whether to redirect. The target is built from the domain URL, the SSO
 * path, an encoded return_to and an optional idp.
 */
package com.lanvirio.crowd.common.filter;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.lanvirio.crowd.common.handler.MoPlatformDecisionHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;
import com.lanvirio.crowd.common.servlet.utils.MoHttpUtils;
import com.lanvirio.crowd.common.servlet.utils.MoPlatformUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.WebUtils;

/**
 * This class is used to perform the SP initiated login...
 *
 */
public class MoSSOLoginFilter implements Filter {

    private static Logger LOGGER = LoggerFactory.getLogger(MoSSOLoginFilter.class);
    /**
     * Read for the platform, the connector map, redirection rules, default IDPs, backdoor key and
     * value, and the redirect settings.
     */
    private MoPluginConfigurationManager settings;
    private I18nResolver i18nResolver;
    /**
     * Read for the license, the global SSO switch, the base URL and the error-template settings.
     * It is a separate reference from settings, although both have the same type.
     */
    private MoPluginConfigurationManager pluginConfigurationManager;
    /**
     * Renders both the custom and the built-in error page as Velocity fragments, with platform and
     * baseUrl in the context.
     */
    private VelocityTemplateRenderer renderer;

    public MoSSOLoginFilter(MoPluginConfigurationManager settings, I18nResolver i18nResolver, MoPluginConfigurationManager pluginConfigurationManager, VelocityTemplateRenderer renderer) {
        this.settings = settings;
        this.i18nResolver = i18nResolver;
        this.pluginConfigurationManager = pluginConfigurationManager;
        this.renderer = renderer;
    }

    public void init(FilterConfig filterConfig) {
    }

    /**
     * The doFilter method decides whether a request is redirected to the IDP.
     *
     * 1.We check if the user is loged-in the platform...
     * 2.We check for the presence of SAML Cookies...
     * 3.We see if the Single SignOn button is enabled for Single App. We redirect to IDP if enabled.
     * 4.For multi-app we check if the redirection rule has been configured or not..
     */

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Set once the chain has been handed the request, so an error from further down the chain
        // is passed on instead of the chain running a second time.
        boolean chained = false;
        try {
            // This gate runs before any request data is read, so an invalid license or disabled
            // SSO costs nothing beyond the two lookups.
            if (!pluginConfigurationManager.isLicenseValid() || !pluginConfigurationManager.getEnableGlobalSSO()) {
                LOGGER.error("License is not valid or SSO is disabled");
                chained = true;
                chain.doFilter(request, response);
                return;
            }
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            String application =  i18nResolver.getText("my.plugin.platform");
            // Customer-portal URLs are treated as the "jsd" application, which selects its own
            // redirection rules and default IDP below.
            if(req.getRequestURL().toString().contains("/servicedesk/customer/"))
                application = "jsd";

            String platform = settings.getPlatform();
            // A null platformUtils skips the logged-in check instead of failing, and the request
            // is treated as unauthenticated.
            MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);

            LOGGER.debug("Inside Login Filter:"+req.getParameter("return_to"));

            if(platformUtils != null && platformUtils.isUserLoggedIn()) {
                LOGGER.debug("Already Logged in");
                chained = true;
                chain.doFilter(request, response);
                return;
            }

            // Both SSO cookies present, without logout=true, is treated as a failed SSO round
            // trip. A logout=true parameter lets the request fall through to the redirect logic.
            if (MoHttpUtils.isCookieSet(req, "samlsso_idp.key") && MoHttpUtils.isCookieSet(req, "SAMLCOOKIE") && (req.getParameter("logout") == null || !StringUtils.equals(req.getParameter("logout"), "true"))) {
                LOGGER.debug("SSO Failed");
                // Only samlsso_idp.key is cleared. That is enough to stop the next request from
                // matching this branch, because both cookies are required.
                clearCookie(req, resp, "samlsso_idp.key");
                String baseURL = pluginConfigurationManager.getBaseUrl();
                Map<String, Object> context = new HashMap<>();
                context.put("platform", i18nResolver.getText("my.plugin.platform"));
                context.put("baseUrl", baseURL);
                // toBoolean treats null as false, so the built-in page below is used unless a
                // custom template is switched on.
                if (BooleanUtils.toBoolean(pluginConfigurationManager.getUseErrorTemplate())) {
                    String result = renderer.renderFragment(pluginConfigurationManager.getErrorTemplate(), context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                    return;
                }
                StringBuilder output = new StringBuilder("<div style='display:none'>");
                output.append("</div>");

                // $baseUrl in the link is a Velocity reference, filled from the context when
                // renderFragment runs.
                output.append("<html> \n" +
                    "<head> \n" +
                    " <meta name='decorator' content='atl.general'> \n" +
                    " <style>  #main.aui-page-panel {  border: 1px solid #ccc;  border-radius: 5px;  margin: 50px auto 0 auto; min-height: 200px; overflow: auto; max-width: 500px; }</style> \n" +
                    " </head> \n" +
                    " <body class='aui-layout aui-theme-default page-type-error'> \n" +
                    " <div class='aui-page-panel' style=''> \n" +
                    " <div class='aui-page-panel-inner'> \n" +
                    " <section class='aui-page-panel-content'> \n" +
                    " <header > \n" +
                    " </header> \n" +
                    "    <div id='page'> \n" +
                    "        <div id='full-height-container'> \n" +
                    "        <div id='login-container'>    \n" +
                    "            <div class='login-section '>  \n" +
                    "                 <div class='aui-message aui-message-error'> \n" +
                    "                    <p>We couldn't sign you in. Please contact your Administrator.<p>  \n" +
                    "                    <p>Click <a href='$baseUrl'>here</a> to go to the login page.</p> \n" +
                    "                 </div> \n" +
                    "             </div> \n" +
                    "         </div>  \n" +
                    "         </div>  \n" +
                    "     </div>  \n" +
                    "  </section> \n" +
                    " </div> \n" +
                    " </div> \n" +
                    "</body> \n" +
                    "</html> ");
                String result = renderer.renderFragment(output.toString(), context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                LOGGER.debug("default template used");
                return;
            } else if (settings.getCrowdConnectorSSOConfigMap().size() != 1 && settings.getRedirectionRulesMap(application).size() > 0) {
                LOGGER.debug("Zero or multiple idp configured");
                chained = true;
                chain.doFilter(request, response);
                return;
            }


            // redirect can be set first by auto-redirect and then by the default-IDP step, and the
            // later step overrides the earlier one.
            Boolean redirect = false;
            Boolean backdoor = false;
            String idp = "";
            Boolean backdoorEnabled = settings.getBackdoorEnabled();
            Boolean enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
            LOGGER.debug("Application="+application);
            String defaultIDP = (application.equals("jsd") ? settings.getDefaultJsdIDP() : settings.getDefaultAppIDP());
            LOGGER.debug("Default_IDP="+defaultIDP);
            // backdoor is true only when the configured parameter is present and, once sanitized,
            // equals the configured value. A missing parameter leaves it false.
            if (MoHttpUtils.sanitizeText(req.getParameter(settings.getBackdoorKey())) != null) {
                backdoor =  MoHttpUtils.sanitizeText(req.getParameter(settings.getBackdoorKey())).equals(settings.getBackdoorValue());
            }
            // Auto-redirect applies only with exactly one connector, and it leaves idp empty, so
            // no idp parameter is sent.
            if ((settings.getAutoRedirectToIDP() && settings.getCrowdConnectorSSOConfigMap().size() == 1)) {
                redirect = true;
            }
            // With no rules for the application and a default IDP naming a connector rather than
            // loginPage or redirectUrl, that connector's own SSO flag replaces the auto-redirect
            // result. For example, auto-redirect on with one connector whose flag is off gives no
            // redirect.
            if(settings.getRedirectionRulesMap(application).size() == 0 && !defaultIDP.equals("loginPage") && !defaultIDP.equals("redirectUrl")) {
                idp = defaultIDP;
                redirect = settings.getCrowdConnectorSSOConfigMap().get(idp).getSsoForJIRASoftware();
            }


            if (redirect) {

                // The redirect is held back when the auto-redirect delay is on, or when the
                // backdoor is enabled and matched. In either case the request continues down the
                // chain.
                if (!enableAutoRedirectDelay && (!(backdoorEnabled && backdoor))) {
                    StringBuffer buffer = new StringBuffer(settings.getCrowdDomainURL());
                    buffer.append(settings.getSSOPath());
                    // redirectTo starts as the request URL without its query string. A present
                    // os_destination or destination is re-attached after &amp; is turned back into
                    // & and the value is URL-encoded.
                    String redirectTo = String.valueOf(req.getRequestURL());

                    if (req.getParameter("os_destination") != null) {
                        String os_destination = MoHttpUtils.sanitizeText(req.getParameter("os_destination")).replaceAll("&amp;","&");
                        redirectTo = req.getRequestURL()+ "?os_destination=" + URLEncoder.encode(os_destination, "UTF-8");
                    }

                    // When both parameters are sent, destination wins because it is handled last.
                    if (req.getParameter("destination") != null) {
                        String destination = MoHttpUtils.sanitizeText(req.getParameter("destination")).replaceAll("&amp;","&");
                        redirectTo = req.getRequestURL()+ "?destination=" + URLEncoder.encode(destination, "UTF-8");
                    }

                    LOGGER.debug("redirectTo "+redirectTo);
                    if (StringUtils.isNotBlank(redirectTo)) {
                        LOGGER.debug("RedirectTo after sanitization and URL encoding "+ redirectTo);
                        // The whole redirectTo is encoded again, so an inner destination ends up
                        // double-encoded. For example, /a&b becomes %2Fa%26b inside redirectTo and
                        // %252Fa%2526b in the final URL.
                        buffer.append("?return_to=").append(URLEncoder.encode(redirectTo, "UTF-8"));

                        if (StringUtils.isNotEmpty(idp)) {
                            // idp is set only by the default-IDP step, so it reaches the endpoint
                            // only on that path.
                            buffer.append("&idp=").append(idp);
                        }
                    }
                    LOGGER.debug("Redirecting to Idp.");
                    LOGGER.debug("Buffer value: "+buffer);
                    resp.sendRedirect(buffer.toString());

                    return;
                }
            }

            LOGGER.debug("No redirection through filter");
            chained = true;
            chain.doFilter(request, response);
        } catch(Exception e) {
            // Rethrowing after the chain has run keeps errors from downstream filters visible to
            // the container.
            if (chained) {
                throw e;
            }
            // When a redirect or page was already sent before the failure, nothing more is written
            // and the error is only logged. Otherwise the request falls back to the normal chain.
            if (!response.isCommitted()) {
                chain.doFilter(request, response);
            }
            LOGGER.error("Error occurred which redirecting to Idp", e);
        }
    }


    public void destroy() {

    }

    /**
     * Expires the named cookie by sending it back with max age 0 and path /. A browser drops it
     * only if that path matches the one it was set with. Does nothing when the request lacks the
     * cookie.
     */
    public void clearCookie(HttpServletRequest request, HttpServletResponse response, String cookieName){
        Cookie cookie = WebUtils.getCookie(request, cookieName);

        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }
}

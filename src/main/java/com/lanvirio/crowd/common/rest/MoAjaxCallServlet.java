/*
 * Answers the admin page's AJAX calls by dispatching on the request's action parameter. GET
 * actions read data: group suggestions, one redirection rule, the host product's log file and
 * license expiry status. POST actions change settings, and DELETE removes a redirection rule.
 * Settings are written through the configuration manager, except rule order, which is saved
 * through the configuration handler. Replies go through two helpers that set a JSON content type
 * and a status and write the body, while blank or unknown actions get sendError with 400 or 405.
 */
package com.lanvirio.crowd.common.rest;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;
import com.lanvirio.crowd.common.servlet.utils.MoHttpUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MultipartConfig lets the container parse multipart/form-data bodies, so getParameter also sees
 * fields posted as multipart forms.
 */
@MultipartConfig
public class MoAjaxCallServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAjaxCallServlet.class);
    /**
     * Collaborators arrive through the constructor; only the configuration manager can be swapped
     * later, through its setter.
     */
    private MoPluginConfigurationHandler moPluginConfigurationHandler;
    private MoPluginConfigurationManager moPluginConfigurationManager;
    private CrowdService crowdService;
    private I18nResolver i18nResolver;

    public MoAjaxCallServlet(MoPluginConfigurationManager moPluginConfigurationManager,
                             CrowdService crowdService, MoPluginConfigurationHandler moPluginConfigurationHandler,
                             I18nResolver i18nResolver) {

        this.moPluginConfigurationManager = moPluginConfigurationManager;
        this.moPluginConfigurationHandler = moPluginConfigurationHandler;
        this.crowdService = crowdService;

        this.i18nResolver=i18nResolver;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("Ajax Servlet doGet Called");

        String action = req.getParameter("action");

        LOGGER.debug("Action parameter : " + action);

        // defaultString turns a missing action into an empty string, because switching on a null
        // String throws NullPointerException; the empty string then falls to the default 405
        // branch.
        switch (StringUtils.defaultString(action)) {

            case "fetchGroups":
                fetchGroups(req, resp);
                break;
            case "getRule":
                getRule(req, resp);
                break;
            case "downloadLogs":
                downloadLogs(req, resp);
                break;
            case "getLicenseValidity":
                getLicenseValidity(req, resp);
                break;
            default:
                // The GET error reply is marked as HTML, while the POST and DELETE error replies
                // set JSON before sendError.
                resp.setContentType("text/html");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");

        }

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws SecurityException, IOException {

        String action = req.getParameter("action");
        // Unlike GET, a blank action here is a 400, so only a non-blank unknown action reaches the
        // 405 below.
        if (StringUtils.isBlank(action)) {
            resp.setContentType("application/json");
            LOGGER.error(" 400.The requested parameter [action] not found or is empty");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "The requested parameter [action] not found or is empty");
            return;
        }

        // The action is not trimmed, so labels match exactly; for example ' saveOrder' or
        // 'SaveOrder' falls to the default 405.
        switch (action) {

            case "saveDefaultRule":
                saveDefaultRule(req, resp);
                break;
            case "saveDefaultRedirectURL":
                saveDefaultRedirectURL(req, resp);
                break;
            case "saveOrder":
                saveRulesOrder(req, resp);
                break;
            // This handler, showLoginPage and saveBackdoor write no body, so the client gets the
            // container's default status with an empty reply.
            case "allowLocalAuthentication":
                allowLocalAuthentication(req, resp);
                break;
            case "showLoginPage":
                showLoginPage(req, resp);
                break;

            case "saveBackdoor":
                saveBackdoor(req, resp);
                break;

            case "enableDebugLogs":
                enableDebugLogs(req, resp);
                break;
            case "disableLicenseWarning":
                disableLicenseWarning(req,resp);
                break;

            default:
                resp.setContentType("application/json");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                        "The requested action is not allowed. Choose valid Action");

        }

    }

    @Override
    protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // trimToEmpty lets 'deleteRule ' with surrounding spaces match, and turns a missing
        // parameter into an empty string for the blank check.
        final String action = StringUtils.trimToEmpty(req.getParameter("action"));
        if (StringUtils.isBlank(action)) {
            resp.setContentType("application/json");
            LOGGER.error(" 400.The requested parameter [action] not found or is empty");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "The requested parameter [action] not found or is empty");
            return;
        }
        if (action.equals("deleteRule")) {
            deleteRedirectionRule(req, resp);
        } else {
            resp.setContentType("application/json");
            LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "The requested action is not allowed. Choose valid Action");
        }

    }

    /**
     * BooleanUtils.toBoolean yields true only for 'true', 'on' or 'yes' in any case; a missing or
     * other value stores false.
     */
    private void allowLocalAuthentication(HttpServletRequest req, HttpServletResponse resp) {

        Boolean allowLocalAuthentication = BooleanUtils.toBoolean(req.getParameter("allowLocalAuthentication"));
        if (allowLocalAuthentication) {
            moPluginConfigurationManager.setAllowLocalAuthentication(true);
        } else {
            moPluginConfigurationManager.setAllowLocalAuthentication(false);
        }

    }

    /**
     * Parsed the same way as allowLocalAuthentication: only 'true', 'on' or 'yes' enable the login
     * page, and anything else stores false.
     */
    private void showLoginPage(HttpServletRequest req, HttpServletResponse resp) {
        Boolean showLoginPage = BooleanUtils.toBoolean(req.getParameter("showLoginPage"));
        if (showLoginPage) {
            moPluginConfigurationManager.setShowLoginPage(true);
        } else {
            moPluginConfigurationManager.setShowLoginPage(false);
        }

    }

    /**
     * Both the rule id, read from 'key', and the application must be non-blank, or a 400 with a
     * quoted JSON string is written before anything is deleted.
     */
    private void deleteRedirectionRule(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {
        final String ruleId = req.getParameter("key"); // parameter key = ruleId i.e. key for the rule to be deleted.
        final String application = req.getParameter("application");

        if (StringUtils.isBlank(ruleId)) {
            sendErrorResponse(JSONObject.quote("Rule name cannot be empty"),
                    HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }
        if (StringUtils.isBlank(application)) {
            sendErrorResponse(JSONObject.quote("Application name cannot be empty"),
                    HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }
        moPluginConfigurationManager.deleteRedirectionRule(ruleId, application);
        // The body is a JSON string literal; for key 'r1' it is "Rule r1 deleted successfully",
        // including the quotes.
        sendSuccessFullResponse(JSONObject.quote("Rule " + ruleId + " deleted successfully"), resp);
    }

    /**
     * Rebuilds the platform's rule map in the order the client sends its 'ruleKey' values and
     * saves it in place of the stored map.
     */
    private void saveRulesOrder(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

        String platform = req.getParameter("platform");

        if (StringUtils.isBlank(platform)) {
            // Unlike the delete handler, this message is written without JSONObject.quote.
            sendErrorResponse("Platform cannot be empty", HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        // Only the exact value 'jsd' selects the service-desk map; any other non-blank platform
        // uses the application map.
        Map<String, String> redirectionRulesMap = StringUtils.equals(platform, "jsd")? moPluginConfigurationManager.getJSDRedirectionRulesMap(): moPluginConfigurationManager.getAppRedirectionRulesMap();

        // LinkedHashMap keeps insertion order, which is the order being saved; for example
        // ruleKey=b&ruleKey=a stores b before a.
        Map<String, String> newRedirectionRulesMap = new LinkedHashMap<>();

        final String[] ruleNames = req.getParameterValues("ruleKey");

        // nullToEmpty makes a request without ruleKey save an empty map. Rules not named are left
        // out, a name absent from the stored map is put with a null value, and a name sent twice
        // keeps its first position.
        for (String ruleName: ArrayUtils.nullToEmpty(ruleNames)) {
            newRedirectionRulesMap.put(ruleName, redirectionRulesMap.get(ruleName));
        }

        if(StringUtils.equals(platform, "jsd")) {
            moPluginConfigurationHandler.saveJSDRedirectionRules(newRedirectionRulesMap);
        } else {
            moPluginConfigurationHandler.saveAppRedirectionRules(newRedirectionRulesMap);
        }

        // A null result means only the 200 status and JSON content type are set, with no body.
        sendSuccessFullResponse(null, resp);
    }


    /**
     * Checks the platform, then the trimmed URL, then its syntax, in that order; each failure
     * returns 400 before anything is stored.
     */
    private void saveDefaultRedirectURL(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String platform = req.getParameter("platform");
        if(StringUtils.isBlank(platform)) {
            sendErrorResponse("Platform cannot be empty", HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        String defaultRedirectURL = StringUtils.trim(req.getParameter("defaultRedirectURL"));
        if (StringUtils.isBlank(defaultRedirectURL)) {
            sendErrorResponse("Redirect URL cannot be empty", HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        try {
            new URL(defaultRedirectURL);
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid redirect URL", e);
            sendErrorResponse("Invalid Redirect URL", HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        LOGGER.debug("setting default redirect URL to : "+defaultRedirectURL);

        // Here any platform containing 'jsd' in any case counts as service desk, a looser test
        // than the exact match in saveRulesOrder.
        if (StringUtils.containsIgnoreCase(platform, "jsd")) {
            LOGGER.info("redirect URL for Jsd submitted");
            moPluginConfigurationManager.setJsdDefaultRedirectURL(defaultRedirectURL);
            // The default IDP is set to the marker 'redirectUrl', the same value saveDefaultRule
            // compares against to tell a redirect URL from an IDP.
            moPluginConfigurationManager.setDefaultJSDIDP("redirectUrl");
        } else {
            LOGGER.info("redirect URL for Jira submitted");
            moPluginConfigurationManager.setAppDefaultRedirectURL(defaultRedirectURL);
            moPluginConfigurationManager.setDefaultAppIDP("redirectUrl");
        }

        // Auto-redirect is turned off whenever a default redirect URL is saved, for either
        // platform.
        moPluginConfigurationManager.setAutoRedirectToIDP(false);

        sendSuccessFullResponse(JSONObject.quote("Default rule saved"), resp);

    }

    /**
     * The id goes to the application default when platform is 'defaultAppIDP' in any case; every
     * other value, including a missing one, sets the service-desk default.
     */
    private void saveDefaultRule(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String idpId = req.getParameter("defaultIDP");
        String platformID = req.getParameter("platform");

        if (StringUtils.equalsIgnoreCase(platformID, "defaultAppIDP")) {
            moPluginConfigurationManager.setDefaultAppIDP(idpId);
        } else {
            moPluginConfigurationManager.setDefaultJSDIDP(idpId);
        }

        // turn off auto-redirect when the app default is an IDP, or on Jira when the JSD default is an IDP
        if (!moPluginConfigurationManager.getDefaultAppIDP().equals("loginPage") && !moPluginConfigurationManager.getDefaultAppIDP().equals("redirectUrl") || !moPluginConfigurationManager.getDefaultJsdIDP().equals("loginPage") && !moPluginConfigurationManager.getDefaultJsdIDP().equals("redirectUrl") && moPluginConfigurationManager.getPlatform().equals("jira")){
            // Since && binds tighter than ||, an IDP app default alone is enough, while an IDP
            // service-desk default also needs platform 'jira'; for example app 'loginPage' with
            // service-desk 'idp1' on a non-Jira platform leaves auto-redirect unchanged. equals is
            // called on each getter's result, so none may return null.
            moPluginConfigurationManager.setAutoRedirectToIDP(false);
        }
        sendSuccessFullResponse(JSONObject.quote("Default rule saved"), resp);
    }

    /**
     * The rule is looked up by 'key' alone, without an application; a null result answers 500 with
     * a plain text body, and a found rule is sent as its JSON text.
     */
    private void getRule(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

        final String id = req.getParameter("key");
        final JSONObject rule = moPluginConfigurationManager.getRedirectionRule(id);

        if (rule == null) {
            sendErrorResponse("Rule not found", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            return;
        }

        sendSuccessFullResponse(rule.toString(), resp);

    }

    private void fetchGroups(HttpServletRequest req, HttpServletResponse resp) {

        LOGGER.debug("Ajax Servlet fetchGroup Called");

        try {

            //get text for searching group's name
            String search = StringUtils.trim(req.getParameter("search"));

            // if search is *, then search all the groups from the crowd
            if (StringUtils.equalsIgnoreCase(search, "*")) {
                // With an empty prefix every group name matches, still capped at ten results.
                search = "";
            }

            // build the query to fetch groups from the crowd
            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME).startingWith(search)).returningAtMost(10);
            LOGGER.debug("query =  "+query);

            // store the fetched groups into a group object
            Iterable<Group> groups = crowdService.search(query);

            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();

            // convert the group object into json array
            for (Group group : groups) {

                // Each group gets its own map with id and text both set to the group name, giving
                // a reply shaped like {"results":[{"id":"g","text":"g"}]}.
                Map<String, Object> groupResultsMap = new HashMap<>();

                groupResultsMap.put("id", group.getName());
                groupResultsMap.put("text", group.getName());
                resultArray.put(groupResultsMap);
            }

            LOGGER.debug("resultArray :" + resultArray.toString());

            data.put("results", resultArray);
            sendSuccessFullResponse(data.toString(), resp);
        } catch (JSONException | IOException e) {
            LOGGER.error("An error occurred while fetching groups :" + e.getMessage());
            e.printStackTrace();
        }

    }

    private void saveBackdoor(final HttpServletRequest request, final HttpServletResponse response) {

        LOGGER.debug("Ajax Servlet fetchGroup Called");

        // Both values pass through MoHttpUtils.sanitizeText, and each call replaces both stored
        // settings; no body is written.
        final String backdoorKey=MoHttpUtils.sanitizeText(request.getParameter("backdoorKey"));
        final String backdoorValue=MoHttpUtils.sanitizeText(request.getParameter("backdoorValue"));

        moPluginConfigurationManager.setBackdoorKey(backdoorKey);
        moPluginConfigurationManager.setBackdoorValue(backdoorValue);

    }

    private void enableDebugLogs(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));

        // Setting the level on the plugin's base package logger also applies to its child loggers
        // that have no level of their own.
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("com.lanvirio.crowd");

        String message = "";

        if(enableDebugLogs){
            log.setLevel(Level.DEBUG);
            message = "Debug Logs enabled successfully";

        }else{
            // Disabling sets INFO explicitly rather than clearing the level.
            log.setLevel(Level.INFO);
            message = "Debug Logs disabled successfully";
        }

        // The flag is also stored in the configuration, apart from the live logger level set
        // above.
        moPluginConfigurationManager.setEnableDebugLogs(enableDebugLogs);

        sendSuccessFullResponse(JSONObject.quote(message), resp);

    }

    private void downloadLogs(HttpServletRequest req, HttpServletResponse resp) {


        // The resolved 'my.plugin.platform' message picks the product; a value other than
        // confluence or jira writes nothing.
        String application = i18nResolver.getText("my.plugin.platform");

        if(StringUtils.equalsIgnoreCase(application, "confluence")) {

            BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
            try {

                File dataFolder = bootstrapManager.getLocalHome();
                File logsFolder = null;
                File confluenceLogFile = null;

                // The log file is found in two steps, first a 'logs' directory under the local
                // home and then the file inside it; if either is absent, the exception that
                // follows is handled by the catch below.
                for (File f : dataFolder.listFiles()) {
                    if (f.isDirectory() && StringUtils.equals(f.getName(), "logs")) {
                        logsFolder = f;
                        break;
                    }
                }

                for (File f : logsFolder.listFiles()) {
                    if (f.isFile() && StringUtils.equals(f.getName(), "atlassian-confluence.log")) {
                        confluenceLogFile = f;
                        break;
                    }
                }

                // Headers go out before the body is copied, because they cannot change once the
                // output stream is committed.
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + "atlassian-confluence.log" + "\"");

                resp.setHeader("Cache-Control", "max-age=0");


                resp.setHeader("Pragma", "");
                resp.setContentType("text/plain");


                FileUtils.copyFile(confluenceLogFile, resp.getOutputStream());

            } catch (Exception e) {
                LOGGER.error("An error occurred while downloading the log file", e);
                // If bytes were already written the response may be committed, and then this 500
                // status cannot take effect.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }else if(StringUtils.equalsIgnoreCase(application, "jira")) {

            JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);
            try {

                // JiraHome gives the log directory directly, so only the file itself is searched
                // for.
                File folder = jiraHome.getLogDirectory();

                File jiraLogFile = null;

                for (File f: folder.listFiles()) {

                    if (f.isFile() && StringUtils.equals(f.getName(), "atlassian-jira.log")) {
                        jiraLogFile = f;
                        break;
                    }
                }

                resp.setHeader("Content-Disposition", "attachment; filename=\""+"atlassian-jira.log"+"\"");

                resp.setHeader("Cache-Control", "max-age=0");

                resp.setHeader( "Pragma", "" );
                resp.setContentType( "text/plain" );


                FileUtils.copyFile(jiraLogFile, resp.getOutputStream());

            } catch (Exception e) {
                LOGGER.error("An error occurred while downloading the log file", e);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }


    }


    /**
     * Writes 'expired' when now is on or after expiry, and 'expiring' when expiry is less than a
     * month away, each only when that warning is not dismissed; otherwise no body is written.
     */
    protected void getLicenseValidity(HttpServletRequest req, HttpServletResponse resp) {


        try {

            // When no license is present, get() throws, and the catch at the end only logs it, so
            // no body is written.
            PluginLicense pluginLicense = moPluginConfigurationManager.getPluginLicenseManager().getLicense().get();

            String Platform = i18nResolver.getText("my.plugin.platform");
            LOGGER.debug("the platform is" + Platform);

            if (pluginLicense.isEvaluation()) {
                LOGGER.debug("the license is evaluation");
            }
            if (pluginLicense == null) {
                LOGGER.debug("the license is null");
            }
            if (pluginLicense != null && !pluginLicense.isEvaluation()) {
                // The expiry is an option whose toString reads some(X); stripping 'some(' and the
                // final ')' leaves X for DateTime to parse. Text of any other shape skips all date
                // checks.
                String expiryDateString = pluginLicense.getExpiryDate().toString();
                LOGGER.debug("the expiry date is" + expiryDateString);
                if (expiryDateString.startsWith("some(") && expiryDateString.endsWith(")")) {
                    expiryDateString = expiryDateString.substring(5);
                    expiryDateString = expiryDateString.substring(0, expiryDateString.length() - 1);

                    DateTime currentDate = new DateTime();
                    LOGGER.debug("Current Date is " + currentDate);
                    DateTime expiryDate = new DateTime(expiryDateString);

                    // On the expiry instant itself the license already counts as expired, since
                    // this tests not-before.
                    if(!currentDate.isBefore(expiryDate)) {
                        if(!moPluginConfigurationManager.getDisableLicenseExpiredWarning()) {
                            LOGGER.debug("License Expired");
                            JSONObject licenseValidity = new JSONObject();
                            licenseValidity.put("validity", "expired");
                            licenseValidity.put("platform", Platform);
                            sendSuccessFullResponse(licenseValidity.toString(), resp);
                        }
                    } else if(currentDate.plusMonths(1).isAfter(expiryDate) && currentDate.isBefore(expiryDate) ) {
                        if(!moPluginConfigurationManager.getDisableLicenseExpiringWarning()) {
                            LOGGER.debug("License Validity less than a month");
                            JSONObject licenseValidity = new JSONObject();
                            licenseValidity.put("validity", "expiring");
                            licenseValidity.put("platform", Platform);
                            sendSuccessFullResponse(licenseValidity.toString(), resp);
                        }
                    }
                    // Once more than a month remains, both dismiss flags are reset to false, so a
                    // dismissed popup shows again as the next expiry nears.
                    if(currentDate.plusMonths(1).isBefore(expiryDate)) {

                        if(moPluginConfigurationManager.getDisableLicenseExpiringWarning() || moPluginConfigurationManager.getDisableLicenseExpiredWarning()) {
                            moPluginConfigurationManager.setDisableLicenseExpiredWarning(Boolean.FALSE);
                            moPluginConfigurationManager.setDisableLicenseExpiringWarning(Boolean.FALSE);
                        }
                    }

                }
            }
        } catch (Exception e) {
            LOGGER.error("the error is" + e);
        }

    }

    /**
     * Sets the dismiss flag for 'expiring' or 'expired' in any case; any other value changes
     * nothing but still gets the success reply.
     */
    protected void disableLicenseWarning(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Disabling License Warning");
        String licenseStatus = req.getParameter("licenseStatus");

        if(StringUtils.equalsIgnoreCase(licenseStatus,"expiring")) {
            LOGGER.debug("disabling expiring license popup");
            moPluginConfigurationManager.setDisableLicenseExpiringWarning(Boolean.TRUE);
        } else if (StringUtils.equalsIgnoreCase(licenseStatus,"expired")) {
            LOGGER.debug("disabling expired license popup");
            moPluginConfigurationManager.setDisableLicenseExpiredWarning(Boolean.TRUE);
        }

        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }


    /**
     * A null result writes no body and leaves the stream open. The bytes use the platform default
     * charset, unlike sendErrorResponse, which uses UTF-8.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            // Closing the stream commits the response, so nothing more can be written or set after
            // this call.
            resp.getOutputStream().close();
        }

    }

    /**
     * errorMessages must not be null; the text is written as is, so each caller decides whether to
     * JSON-quote it.
     */
    private void sendErrorResponse(String errorMessages, int errorCode,
                                   final HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();

    }

    public MoPluginConfigurationManager getMoPluginConfigurationManager() {
        return moPluginConfigurationManager;
    }

    /**
     * Replaces the configuration manager after construction; handlers read the field on each call,
     * so later requests use the new instance.
     */
    public void setMoPluginConfigurationManager(
            MoPluginConfigurationManager moPluginConfigurationManager) {
        this.moPluginConfigurationManager = moPluginConfigurationManager;
    }

}

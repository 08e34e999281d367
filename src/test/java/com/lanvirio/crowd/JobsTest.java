/*
 * Exercises the add-on end to end on the Bamboo server run by StandInHarness: logout and single
 * logout through Crowd, settings reset, the moapi AJAX actions, getconfig, verifydomain,
 * login-page redirects and error pages, refused local logins, and configuration restore. Each test
 * gets its own harness, with Crowd listing one connector, idp-okta. Tests that need the connectors
 * call connectToCrowd first. Most settings are set directly on MoPluginConfigurationManager, and
 * the test then reads the HTTP answers. Because the client follows no redirects, each hop's
 * Location is checked and then requested by hand.
 */
package com.lanvirio.crowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvirio.crowd.StandInHarness.Response;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 4 to 13 from their starts, through the descriptor as the Bamboo stand-in joins the add-on. */
public class JobsTest {
    private StandInHarness host;
    private MoPluginConfigurationManager manager;
    /**
     * Bamboo's base URL at start. After restartBamboo it is stale, which is why the context-path
     * part reads host.bamboo.getBaseUrl() again.
     */
    private String base;

    @Before
    public void start() throws Exception {
        host = new StandInHarness("{\"idp-okta\":\"Okta\"}");
        manager = host.manager();
        base = host.bamboo.getBaseUrl();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void connectToCrowd() {
        manager.setCrowdDomainURL(host.crowd.getBaseUrl());
        // Runs the same refresh the scheduled job runs, but synchronously, so the connector list
        // is filled before the test goes on.
        MoPluginConfigurationHandler.fetchUpdatedCrowdIDPConfig();
    }

    @Test
    public void logoutEndsTheSessionThenGoesWhereTheSettingsSay() throws Exception {
        connectToCrowd();
        manager.setEnableSingleLogoutURL(true);
        host.login("admin", "admin");
        // With single logout on, Bamboo's logout is expected to redirect to the add-on's logout
        // servlet.
        Response bambooLogout = host.get("/userLogout.action");
        assertEquals(base + "/plugins/servlet/samlsso/logout", bambooLogout.location);

        // Following that redirect ends the Bamboo session and sends the browser to Crowd's logout,
        // with a return URL that carries slo_con=confluence.
        Response toCrowd = host.get(bambooLogout.location);
        assertTrue(host.get("/start.action").body.contains("Not logged in"));
        assertEquals(host.crowd.getBaseUrl() + "/plugins/servlet/saml/logout?Conn_redirect_url=" + base
                + "/plugins/servlet/samlsso/logout?slo_con=confluence", toCrowd.location);
        // Crowd sends the browser back to that return URL, and the add-on then redirects to the
        // base URL.
        Response backFromCrowd = host.get(toCrowd.location);
        assertEquals(base + "/plugins/servlet/samlsso/logout?slo_con=confluence", backFromCrowd.location);
        assertEquals(base, host.get(backFromCrowd.location).location);

        // With single logout off, the outcome is checked in three cases: a logout URL wins; with
        // no URL and the template on, the template is returned with $baseUrl filled in; with
        // neither, the browser goes to the base URL.
        manager.setEnableSingleLogoutURL(false);
        manager.setLogoutUrl("http://goodbye.test/");
        assertEquals("http://goodbye.test/", host.get("/plugins/servlet/samlsso/logout").location);
        manager.setLogoutUrl("");
        manager.setUseLogoutTemplate(true);
        manager.setLogoutTemplate("<p>Bye, back at $baseUrl</p>");
        assertEquals("<p>Bye, back at " + base + "</p>", host.get("/plugins/servlet/samlsso/logout").body);
        manager.setUseLogoutTemplate(false);
        assertEquals(base, host.get("/plugins/servlet/samlsso/logout").location);

        // Bamboo deployed under a context path: the logout stays inside it.
        host.restartBamboo("/bamboo");
        host.login("admin", "admin");
        // Both expected targets are built from the new base URL, which is read again after the
        // restart.
        bambooLogout = host.get("/userLogout.action");
        assertEquals(host.bamboo.getBaseUrl() + "/plugins/servlet/samlsso/logout", bambooLogout.location);
        assertEquals(host.bamboo.getBaseUrl(), host.get(bambooLogout.location).location);
        assertTrue(host.get("/start.action").body.contains("Not logged in"));
    }

    @Test
    public void onlyAnAdminResetsTheSettings() throws Exception {
        manager.setSsoButtonText("Crowd");
        host.login("dev", "dev");
        // A non-admin is sent to the app manager page, and the setting survives.
        assertEquals(base + "/plugins/servlet/upm", host.get("/plugins/servlet/samlsso/resetsettings").location);
        assertEquals("Crowd", manager.getSsoButtonText());

        host.login("admin", "admin");
        // A link without the session's token, as a forged one is, clears nothing.
        host.get("/plugins/servlet/samlsso/resetsettings");
        assertEquals("Crowd", manager.getSsoButtonText());
        // The backup page's reset link carries the session's atl_token. The ../ prefix is dropped
        // and the rest is requested under /plugins/servlet/.
        Matcher link = Pattern.compile("href=\"\\.\\./(samlsso/resetsettings\\?atl_token=[^\"]+)\"")
                .matcher(host.get("/plugins/servlet/bamboo-crowd-sso/backupandrestore.action").body);
        assertTrue(link.find());
        Response reset = host.get("/plugins/servlet/" + link.group(1));
        // After a valid reset, the button text is back to SSO Login.
        assertEquals("SSO Login", manager.getSsoButtonText());
        assertEquals(base + "/plugins/servlet/upm", reset.location);
        assertTrue(host.get(reset.location).body.startsWith("Manage apps"));
    }

    @Test
    public void ajaxCallsStoreWhatTheyAreGiven() throws Exception {
        String api = "/plugins/servlet/samlsso/moapi";
        connectToCrowd();
        // fetchGroups answers with a results list of id and text pairs. Here only developers
        // matches dev.
        assertEquals("{\"results\":[{\"id\":\"developers\",\"text\":\"developers\"}]}", host.get(api + "?action=fetchGroups&search=dev").body);

        // Saving a default IdP is expected to leave auto-redirect off.
        host.post(api, "action=saveDefaultRule&platform=defaultAppIDP&defaultIDP=idp-okta");
        assertEquals("idp-okta", manager.getDefaultAppIDP());
        assertFalse(manager.getAutoRedirectToIDP());
        // Saving a default redirect URL replaces the default IdP with the value redirectUrl.
        host.post(api, "action=saveDefaultRedirectURL&platform=bamboo&defaultRedirectURL=http://elsewhere.test");
        assertEquals("redirectUrl", manager.getDefaultAppIDP());
        assertEquals("http://elsewhere.test", manager.getAppDefaultRedirectURL());

        // The rules are stored in insertion order (first, second). saveOrder then sets the order
        // from the ruleKey values as they appear in the form, giving second, first.
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "first", "domain", "equals", "example.com", "idp-okta");
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "second", "group", "equals", "testers", "loginPage");
        host.post(api, "action=saveOrder&platform=bamboo&ruleKey=second&ruleKey=first");
        assertEquals(Arrays.asList("second", "first"), new ArrayList<String>(manager.getAppRedirectionRulesMap().keySet()));
        assertTrue(host.get(api + "?action=getRule&key=first").body.startsWith("{\"name\":\"first\",\"idp\":\"idp-okta\""));
        // Delete answers are JSON strings, hence the quotes inside the body.
        assertEquals("\"Rule second deleted successfully\"", host.delete(api + "?action=deleteRule&key=second&application=bamboo").body);
        assertEquals(Arrays.asList("first"), new ArrayList<String>(manager.getAppRedirectionRulesMap().keySet()));
        // Asking for a deleted key answers with status 500.
        assertEquals(500, host.get(api + "?action=getRule&key=second").status);

        host.post(api, "action=allowLocalAuthentication&allowLocalAuthentication=false");
        host.post(api, "action=showLoginPage&showLoginPage=true");
        // The value is HTML-escaped before it is stored, so <open> becomes &lt;open&gt;.
        host.post(api, "action=saveBackdoor&backdoorKey=door&backdoorValue=" + URLEncoder.encode("<open>", "UTF-8"));
        assertEquals("\"Debug Logs enabled successfully\"", host.post(api, "action=enableDebugLogs&enableDebugLogs=true").body);
        assertFalse(manager.getAllowLocalAuthentication());
        assertTrue(manager.getShowLoginPage() && manager.getEnableDebugLogs());
        assertEquals("&lt;open&gt;", manager.getBackdoorValue());
        // The log download answers with an empty body here.
        assertEquals("", host.get(api + "?action=downloadLogs").body);

        // Without a licence the check answers empty. A paid licence ending in ten days reads as
        // expiring until disableLicenseWarning dismisses that status.
        assertEquals("", host.get(api + "?action=getLicenseValidity").body);
        host.licensePaid(new DateTime().plusDays(10));
        assertEquals("{\"validity\":\"expiring\",\"platform\":\"bamboo\"}", host.get(api + "?action=getLicenseValidity").body);
        host.post(api, "action=disableLicenseWarning&licenseStatus=expiring");
        assertEquals("", host.get(api + "?action=getLicenseValidity").body);
    }

    @Test
    public void ajaxCallsRefuseMissingUnknownAndMalformedInput() throws Exception {
        String api = "/plugins/servlet/samlsso/moapi";
        // A missing action gives 400 on POST and DELETE, and an unknown one gives 405. GET answers
        // 405 in both cases.
        assertEquals(400, host.post(api, "").status);
        assertEquals(400, host.delete(api).status);
        assertEquals(405, host.post(api, "action=dance").status);
        assertEquals(405, host.delete(api + "?action=dance").status);
        assertEquals(405, host.get(api + "?action=dance").status);
        assertEquals(405, host.get(api).status);

        // The checks run in order: platform first, then whether the URL is present, then its form.
        // Only the malformed URL is checked for status 400 and a plain-text message, while
        // deleteRule answers with a JSON string.
        assertEquals("Platform cannot be empty", host.post(api, "action=saveDefaultRedirectURL&defaultRedirectURL=http://a.test").body);
        assertEquals("Redirect URL cannot be empty", host.post(api, "action=saveDefaultRedirectURL&platform=bamboo").body);
        Response malformed = host.post(api, "action=saveDefaultRedirectURL&platform=bamboo&defaultRedirectURL=elsewhere");
        assertEquals(400, malformed.status);
        assertEquals("Invalid Redirect URL", malformed.body);
        assertEquals("Platform cannot be empty", host.post(api, "action=saveOrder&ruleKey=a").body);
        assertEquals("\"Application name cannot be empty\"", host.delete(api + "?action=deleteRule&key=a").body);
        // None of the refused calls stored a redirect URL.
        assertEquals("", manager.getAppDefaultRedirectURL());
    }

    @Test
    public void getconfigAnswersOnlyWithALicence() throws Exception {
        connectToCrowd();
        // Without a licence, getconfig answers with an empty body.
        assertEquals("", host.get("/plugins/servlet/samlsso/getconfig").body);
        host.licensePaid(new DateTime().plusYears(1));
        String config = host.get("/plugins/servlet/samlsso/getconfig").body;
        // With a licence, the JSON holds bamboo's connectors, the Crowd URL and Bamboo's base URL.
        assertTrue(config, config.contains("\"idpsForbamboo\":{\"idp-okta\":\"Okta\"}"));
        assertTrue(config, config.contains("\"crowdDomainURL\":\"" + host.crowd.getBaseUrl() + "\""));
        assertTrue(config, config.contains("\"baseUrl\":\"" + base + "\""));
    }

    @Test
    public void verifyDomainGivesTheIdpForAnEmail() throws Exception {
        connectToCrowd();
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "byDomain", "domain", "equals", "example.com", "idp-okta");
        // An email whose domain matches a rule gets that rule's IdP and the SSO path. One that
        // matches no rule gets defaultRule loginPage and an empty idpId.
        String answer = host.get("/plugins/servlet/samlsso/verifydomain?application=bamboo&email=alice@example.com").body;
        assertTrue(answer, answer.startsWith("{\"idpId\":\"idp-okta\",\"baseUrl\":\"" + base + "\""));
        assertTrue(answer, answer.contains("\"ssoPath\":\"/plugins/servlet/saml/auth\""));
        answer = host.get("/plugins/servlet/samlsso/verifydomain?application=bamboo&email=bob@other.test").body;
        assertTrue(answer, answer.startsWith("{\"defaultRule\":\"loginPage\",\"idpId\":\"\""));
    }

    @Test
    public void loginPageGoesToCrowdUnlessKeptOrFailed() throws Exception {
        connectToCrowd();
        // With auto-redirect on, the login page goes to Crowd's SAML auth, with return_to set to
        // the encoded login page and idp set to the only connector.
        manager.setAutoRedirectToIDP(true);
        String loginPage = base + "/userlogin!doDefault.action";
        assertEquals(host.crowd.getBaseUrl() + "/plugins/servlet/saml/auth?return_to=" + URLEncoder.encode(loginPage, "UTF-8")
                + "&idp=idp-okta", host.get(loginPage).location);
        // Crowd's page echoes the return_to it received.
        assertTrue(host.get(host.get(loginPage).location).body.contains("return_to: " + loginPage));

        // With the backdoor on, saml_sso=false keeps the local form (the os_username field), while
        // saml_sso=true still answers 302.
        manager.setBackdoorEnabled(true);
        assertTrue(host.get(loginPage + "?saml_sso=false").body.contains("os_username"));
        assertEquals(302, host.get(loginPage + "?saml_sso=true").status);
        // With the redirect delay on, the plain login page is expected to answer 200 rather than
        // redirect.
        manager.setEnableAutoRedirectDelay(true);
        assertEquals(200, host.get(loginPage).status);

        // Both cookies together mark a failed SSO. The default error page links to the base URL.
        // With the error template on, the template is sent with $baseUrl filled in, and the
        // cookies are set again before that request.
        bothSsoCookies();
        String error = host.get(loginPage).body;
        assertTrue(error, error.contains("We couldn't sign you in") && error.contains("<a href='" + base + "'>here</a>"));
        manager.setUseErrorTemplate(true);
        manager.setErrorTemplate("<p>Failed; start again at $baseUrl</p>");
        bothSsoCookies();
        assertEquals("<p>Failed; start again at " + base + "</p>", host.get(loginPage).body);
    }

    /** What the browser holds after a failed SSO. */
    private void bothSsoCookies() {
        for (String name : new String[]{"samlsso_idp.key", "SAMLCOOKIE"}) {
            // The value only has to be present. Domain localhost and path / make the client send
            // the cookie on any path of a localhost server.
            BasicClientCookie cookie = new BasicClientCookie(name, "x");
            cookie.setDomain("localhost");
            cookie.setPath("/");
            host.cookies.addCookie(cookie);
        }
    }

    @Test
    public void localLoginIsRefusedWhereRulesSendTheUserToAnIdp() throws Exception {
        connectToCrowd();
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "byDomain", "domain", "equals", "example.com", "idp-okta");
        // Local login is off, yet without a licence alice still gets in.
        manager.setAllowLocalAuthentication(false);
        assertEquals(base + "/start.action", host.login("alice@example.com", "alice").location);

        host.cookies.clear();
        // Once the add-on is licensed, the same login is refused for a user whose domain maps to
        // an IdP. The browser is redirected with os_destination=notAuthorized, no session exists,
        // and the failure is counted once. dev matches no rule and still logs in.
        host.licensePaid(new DateTime().plusYears(1));
        Response refused = host.login("alice@example.com", "alice");
        assertEquals(base + "/userlogin!doDefault.action?os_destination=notAuthorized", refused.location);
        assertTrue(host.get("/start.action").body.contains("Not logged in"));
        assertTrue(host.get(refused.location).body.contains("Failed logins: {alice@example.com=1}"));
        assertEquals(base + "/start.action", host.login("dev", "dev").location);
    }

    @Test
    public void restoreImportsTheFileThenShowsTheBackupPage() throws Exception {
        host.login("admin", "admin");
        // Connectors SSO Config is a string holding map text, so its quotes are escaped twice,
        // once for Java and once for JSON.
        Response restored = host.upload("{\"Crowd Domain Url\":\"\",\"SSO Button Text\":\"Crowd login\",\"Enable Backdoor\":true,"
                + "\"Connector SSO Config\":{},\"Connectors SSO Config\":\"{idp-x={\\\"idpId\\\":\\\"idp-x\\\",\\\"idpName\\\":\\\"X\\\"}}\","
                + "\"App Redirection Rules\":{},\"JSD Redirection Rules\":{}}");
        assertEquals(base + "/plugins/servlet/bamboo-crowd-sso/backupandrestore.action", restored.location);
        // configurationUpdated is a static flag. The complete file above sets it, and a file with
        // only the Crowd URL key leaves it false.
        assertTrue(MoPluginConfigurationManager.configurationUpdated);
        assertEquals("Crowd login", manager.getSsoButtonText());
        assertTrue(manager.getBackdoorEnabled());
        assertEquals("X", manager.getCrowdConnectorSSOConfigMap().get("idp-x").getIdpName());

        host.upload("{\"Crowd Domain Url\":\"\"}");
        assertFalse(MoPluginConfigurationManager.configurationUpdated);

        // Only an admin restores, and only with the backup page's token.
        String other = "{\"Crowd Domain Url\":\"\",\"SSO Button Text\":\"Other\",\"Connector SSO Config\":{},"
                + "\"Connectors SSO Config\":\"{}\",\"App Redirection Rules\":{},\"JSD Redirection Rules\":{}}";
        // A wrong token gives 403. dev and anonymous users are sent to login with the backup page
        // as destination, and the stored text stays Crowd login.
        assertEquals(403, host.upload(other, "not-the-token").status);
        String backupPage = base + "/plugins/servlet/bamboo-crowd-sso/backupandrestore.action";
        for (String user : new String[]{"dev", null}) {
            host.cookies.clear();
            if (user != null) {
                host.login(user, user);
            }
            assertEquals(base + "/userlogin!doDefault.action?os_destination=" + URLEncoder.encode(backupPage, "UTF-8"),
                    host.upload(other).location);
        }
        assertEquals("Crowd login", manager.getSsoButtonText());
    }

    @Test
    public void restoredCrowdUrlRefreshesTheConnectorsOnTheSchedule() throws Exception {
        host.login("admin", "admin");
        // Restoring a Crowd URL is expected to start the refresh. The loop polls at most 50 times,
        // 100 ms apart (about 5 s), until the connector list fills.
        host.upload("{\"Crowd Domain Url\":\"" + host.crowd.getBaseUrl() + "\",\"Connector SSO Config\":{},"
                + "\"Connectors SSO Config\":\"{}\",\"App Redirection Rules\":{},\"JSD Redirection Rules\":{}}");
        for (int i = 0; i < 50 && manager.getConnectorSSOConfig().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Okta", manager.getCrowdConnectorSSOConfigMap().get("idp-okta").getIdpName());
        // Only the connectors Crowd lists are expected, with no default_idp_id entry added.
        assertNull(manager.getCrowdConnectorSSOConfigMap().get("default_idp_id"));
    }
}

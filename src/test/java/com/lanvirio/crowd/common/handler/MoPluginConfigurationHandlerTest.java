/*
 * Tests the add-on's configuration manager and handler working together: backup and restore of
 * every setting, IdP choice by ordered redirection rules and by the default rule, and refresh of
 * connectors from Crowd. Each test gets a new manager from newAddOn, built over empty in-memory
 * plugin settings, a properties-backed i18n resolver and a user directory read from
 * stubs/data/users.json, with a handler built on the same manager. Connectors are written straight
 * into the manager's stored map as Jackson JSON. A local HttpServer answers Crowd's getidpconfig
 * request and counts each call in a shared array.
 */
package com.lanvirio.crowd.common.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.scheduler.MoGetCrowdSSOConfigurationService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import standin.InMemoryPluginSettings;
import standin.PropertiesI18nResolver;
import standin.UserDirectory;
import standin.VelocityRenderer;

/** The rules the jobs rest on, through the manager and handler as the host joins them. */
public class MoPluginConfigurationHandlerTest {
    private MoPluginConfigurationManager manager;
    private MoPluginConfigurationHandler handler;

    @Before
    public void startAddOn() throws Exception {
        manager = newAddOn();
    }

    private MoPluginConfigurationManager newAddOn() throws Exception {
        I18nResolver i18n = new PropertiesI18nResolver("bamboo-crowd-sso");
        UserDirectory directory = new UserDirectory(Paths.get("stubs/data/users.json"));
        MoPluginConfigurationManager newManager = new MoPluginConfigurationManager(new InMemoryPluginSettings(),
                (PluginLicenseManager) Option::none, i18n, (ApplicationProperties) mode -> "http://bamboo.test",
                directory, directory, new VelocityRenderer());
        // newAddOn also replaces the handler field, so after a second call both fields point at
        // the new pair and the old manager's settings are left behind.
        handler = new MoPluginConfigurationHandler(newManager, new MoGetCrowdSSOConfigurationService(), i18n, directory);
        return newManager;
    }

    private void connector(String id, boolean ssoForBamboo) throws Exception {
        MoCrowdConnectorSSOConfig config = new MoCrowdConnectorSSOConfig();
        config.setIdpId(id);
        config.setIdpName("Name of " + id);
        config.setIdpRedirectDomains(new ArrayList<String>());
        config.setSsoForbamboo(ssoForBamboo);
        // Read, modify, then write back with setConnectorSSOConfig, so connectors added earlier
        // survive and a repeated id overwrites its entry.
        HashMap<String, String> connectors = manager.getConnectorSSOConfig();
        connectors.put(id, new org.codehaus.jackson.map.ObjectMapper().writeValueAsString(config));
        manager.setConnectorSSOConfig(connectors);
    }

    /** A small Crowd on 127.0.0.1 whose getidpconfig gives answer[0]; the manager is pointed at it. */
    private final int[] calls = {0};

    /**
     * The answer is an array so a test can change answer[0] between refreshes. Port 0 lets the OS
     * pick a free port, which is read back to build the Crowd URL.
     */
    private HttpServer crowdAnswering(final String[] answer) throws Exception {
        HttpServer crowd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        crowd.createContext("/crowd/plugins/servlet/saml/getidpconfig", exchange -> {
            calls[0]++;
            // The body is read from answer[0] on each request, not when the context is created.
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        crowd.start();
        // Only the manager current at this call is pointed at the server. In the backup test, the
        // manager built later learns this URL only from the restored backup.
        manager.setCrowdDomainURL("http://127.0.0.1:" + crowd.getAddress().getPort() + "/crowd");
        return crowd;
    }

    private JSONObject idpFor(String email) {
        return manager.getIDPFromRedirectionRules("bamboo", email);
    }

    @Test
    public void backupIsRestoredIntoTheSameSettings() throws Exception {
        // idp-a is enabled for Bamboo and idp-b is not, so the backup carries both flag values.
        connector("idp-a", true);
        connector("idp-b", false);
        // The restore starts the refresh from this Crowd, which lists the same connectors.
        HttpServer crowd = crowdAnswering(new String[]{"{\"configuredIdps\":{\"idp-a\":\"Name of idp-a\",\"idp-b\":\"Name of idp-b\"}}"});
        // Captured before the restore so it can be compared with what the new manager reads from
        // the backup.
        String crowdUrl = manager.getCrowdDomainURL();
        MoPluginConfigurationHandler.saveLookAndFeelConfiguration(true, "<p>error $baseUrl</p>", true, "<p>login</p>");
        MoPluginConfigurationHandler.saveRedirectionConfiguration(true, "Sign in", false, true, false,
                "http://logout.test", true, "<p>bye</p>", true, true);
        manager.setBackdoorKey("door");
        manager.setBackdoorValue("open");
        manager.setDefaultAppIDP("idp-a");
        // "second" is saved before "first", and the final assertion expects that key order, so
        // rules keep save order, not name order, through the backup and the restore.
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "second", "domain", "equals", "example.com", "idp-a");
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "first", "group", "equals", "testers", "loginPage");
        // Taken after all saves and just before the backup, as the expected state after the
        // restore.
        HashMap<String, String> connectors = manager.getConnectorSSOConfig();
        String backup = handler.generateConfigurationsJson();

        // The new manager starts over empty settings, so every assertion below can pass only
        // through importConfigurations.
        manager = newAddOn();
        MoPluginConfigurationHandler.importConfigurations(backup);
        // Wait for the refresh the restore started, which keeps the restored connectors.
        for (int i = 0; i < 50 && calls[0] == 0; i++) {
            // Waits at most 50 × 100 ms = 5 s for the first request.
            Thread.sleep(100);
        }
        // Gives the refresh time to store its result after Crowd has answered and before the
        // server stops.
        Thread.sleep(300);
        crowd.stop(0);

        // Exactly one request is allowed, so nothing else in this test may reach Crowd.
        assertEquals(1, calls[0]);
        // The server lists the same ids and names that were saved, so the refresh must leave the
        // restored connector JSON unchanged.
        assertEquals(connectors, manager.getConnectorSSOConfig());
        assertEquals(crowdUrl, manager.getCrowdDomainURL());
        assertEquals("<p>error $baseUrl</p>", manager.getErrorTemplate());
        assertEquals("<p>login</p>", manager.getLoginTemplate());
        assertEquals("<p>bye</p>", manager.getLogoutTemplate());
        assertTrue(manager.getUseErrorTemplate() && manager.getUseLoginTemplate() && manager.getUseLogoutTemplate());
        assertEquals("Sign in", manager.getSsoButtonText());
        assertEquals("http://logout.test", manager.getLogoutUrl());
        assertTrue(manager.getBackdoorEnabled() && manager.getEnableSingleLogoutURL() && manager.getAllowAnonymousAccess());
        assertEquals("door", manager.getBackdoorKey());
        assertEquals("open", manager.getBackdoorValue());
        assertEquals("idp-a", manager.getDefaultAppIDP());
        assertEquals(Arrays.asList("second", "first"), new ArrayList<String>(manager.getAppRedirectionRulesMap().keySet()));
    }

    @Test
    public void redirectionRulesPickTheFirstMatchingEnabledRuleInOrder() throws Exception {
        connector("idp-a", true);
        connector("idp-b", true);
        connector("idp-off", false);
        // This rule is first in order but points at a connector disabled for Bamboo, so matching
        // passes over it.
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "off", "domain", "equals", "example.com", "idp-off");
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "byGroup", "group", "equals", "testers", "idp-b");
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "byDomain", "domain", "equals", "example.com", "idp-a");
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "byDirectory", "directory", "equals", "10001", "idp-a");
        MoPluginConfigurationHandler.saveRedirectionRules("bamboo", "byOtherDomain", "domain", "equals", "other.test", "loginPage");

        // alice@example.com is in testers: the group rule comes before the domain rule; the rule whose IdP is off is skipped.
        assertEquals("idp-b", idpFor("alice@example.com").get("idpId"));
        // dev is in the directory but in no group with a rule and has no matching domain.
        assertEquals("idp-a", idpFor("dev").get("idpId"));
        // Rules are checked in save order: off (skipped), byGroup, byDomain, byDirectory,
        // byOtherDomain. So bob reaches "loginPage" only if he matches neither the group rule nor
        // the directory rule.
        assertEquals("loginPage", idpFor("bob@other.test").get("idpId"));
        // The stored rule keeps the condition value as given, here the directory id as a string.
        assertTrue(manager.getRedirectionRule("byDirectory").toString().contains("\"equals\":\"10001\""));
        // The display map describes the directory rule by the directory's name, not only by the
        // raw id 10001.
        assertTrue(manager.getAppRedirectionRulesMap().get("byDirectory").contains("Bamboo internal directory"));
    }

    @Test
    public void withoutAMatchingRuleTheDefaultDecides() throws Exception {
        connector("idp-a", true);
        connector("idp-off", false);
        // With no rules saved and no default set, the result has an empty idpId and falls back to
        // "loginPage".
        JSONObject none = idpFor("nobody@nowhere.test");
        assertEquals("", none.get("idpId"));
        assertEquals("loginPage", none.get("defaultRule"));
        assertEquals("http://bamboo.test", none.get("bambooBaseUrl"));

        // The "redirectUrl" default adds the configured URL to the result under the RedirectURL
        // key.
        manager.setDefaultAppIDP("redirectUrl");
        manager.setAppDefaultRedirectURL("http://elsewhere.test");
        assertEquals("redirectUrl", idpFor("nobody@nowhere.test").get("defaultRule"));
        assertEquals("http://elsewhere.test", idpFor("nobody@nowhere.test").get("RedirectURL"));

        manager.setDefaultAppIDP("idp-a");
        assertEquals("idp-a", idpFor("nobody@nowhere.test").get("defaultRule"));
        // A default connector that is disabled for Bamboo gives an empty defaultRule, not its id.
        manager.setDefaultAppIDP("idp-off");
        assertEquals("", idpFor("nobody@nowhere.test").get("defaultRule"));
    }

    @Test
    public void refreshFollowsCrowdsConnectors() throws Exception {
        final String[] answer = {"{\"configuredIdps\":{\"a\":\"Okta\",\"b\":\"Azure\"},\"configuredDomains\":{},\"isOAuth\":false}"};
        HttpServer crowd = crowdAnswering(answer);
        try {
            // The first refresh stores a and b under the names Crowd gave. b is enabled for Bamboo
            // without any admin step, and isOAuth false selects the SAML path.
            MoPluginConfigurationHandler.fetchUpdatedCrowdIDPConfig();
            assertEquals("Okta", manager.getCrowdConnectorSSOConfigMap().get("a").getIdpName());
            assertTrue(manager.getCrowdConnectorSSOConfigMap().get("b").getSsoForbamboo());
            assertEquals("/plugins/servlet/saml/auth", manager.getSSOPath());

            // An admin's choice survives a refresh that renames the connector; a dropped one goes.
            manager.setConnectorSSOConfig(handlerSavesBambooFlags(false, true));
            // a is renamed, b is dropped, c is new, and isOAuth now selects the OAuth path.
            answer[0] = "{\"configuredIdps\":{\"a\":\"Okta EU\",\"c\":\"Google\"},\"configuredDomains\":{},\"isOAuth\":true}";
            MoPluginConfigurationHandler.fetchUpdatedCrowdIDPConfig();
            assertEquals(new java.util.HashSet<String>(Arrays.asList("a", "c")), manager.getConnectorSSOConfig().keySet());
            assertEquals("Okta EU", manager.getCrowdConnectorSSOConfigMap().get("a").getIdpName());
            // The false flag saved above for a outlives the rename.
            assertFalse(manager.getCrowdConnectorSSOConfigMap().get("a").getSsoForbamboo());
            assertEquals("/plugins/servlet/oauth/auth", manager.getSSOPath());
        } finally {
            crowd.stop(0);
        }

        // Crowd does not answer: a default IdP is added and the stored connectors keep their choices.
        MoPluginConfigurationHandler.fetchUpdatedCrowdIDPConfig();
        assertEquals(new java.util.HashSet<String>(Arrays.asList("a", "c", "default_idp_id")), manager.getConnectorSSOConfig().keySet());
        assertFalse(manager.getCrowdConnectorSSOConfigMap().get("a").getSsoForbamboo());
    }

    /**
     * Builds the Bamboo flags in the map's own key order: flags[0] for id "a" and flags[1] for
     * every other id. For keys {a, c} it gives [false, true] in iteration order. Any key other
     * than "a" needs a second flag, or the array index fails.
     */
    private HashMap<String, String> handlerSavesBambooFlags(Boolean... flags) {
        ArrayList<Boolean> ssoForBamboo = new ArrayList<Boolean>();
        HashMap<String, String> connectors = manager.getConnectorSSOConfig();
        for (String id : connectors.keySet()) {
            ssoForBamboo.add(id.equals("a") ? flags[0] : flags[1]);
        }
        // The updated connector map is returned, and the caller stores it with
        // setConnectorSSOConfig.
        return MoPlatformDecisionHandler.getPlatFormUtils("bamboo").saveOrUpdateCrowdSSOConfig(connectors, null, null,
                null, null, null, null, null, ssoForBamboo);
    }
}

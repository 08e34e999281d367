/*
 * Drives the add-on's four admin pages (Crowd configuration, redirection, look and feel, backup
 * and restore) over HTTP through StandInHarness, with Crowd listing two connectors. The tests
 * check both the HTML that comes back and the values the MoPluginConfigurationManager then holds.
 * Each test starts its own servers and logs in as admin before it runs, and stops the servers
 * afterwards. Every save goes through save. For invalid input the tests expect an error message on
 * the page and the previously stored value left unchanged.
 */
package com.lanvirio.crowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvirio.crowd.StandInHarness.Response;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 4: the admin pages, through the descriptor as the Bamboo stand-in runs them. */
public class AdminPagesTest {
    /**
     * Servlet prefix under which each admin .action page is served.
     */
    private static final String PAGES = "/plugins/servlet/bamboo-crowd-sso/";
    private StandInHarness host;
    private MoPluginConfigurationManager manager;

    @Before
    public void start() throws Exception {
        // Crowd lists these two connector ids and names. The HTML is searched by display name and
        // the manager's map by id.
        host = new StandInHarness("{\"idp-okta\":\"Okta\",\"idp-azure\":\"Azure AD\"}");
        // Valid until Bamboo is restarted, after which it must be fetched again, as the backup
        // test does.
        manager = host.manager();
        host.login("admin", "admin");
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private String save(String page, String form) throws Exception {
        // Prefixes submitted=true, the flag each form sends when saving, and returns the HTML of
        // the page shown after the post.
        return host.post(PAGES + page, "submitted=true&" + form).body;
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String boxOf(String page, String connectorName) {
        // The checkbox sits in the cell right after the connector's name cell. Its name must be
        // ssoForbamboo followed by exactly one digit, for example ssoForbamboo_1.
        Matcher box = Pattern.compile("<td>" + connectorName + "</td>\\s*<td><input type=\"checkbox\" name=\"(ssoForbamboo_\\d)\"").matcher(page);
        // The page is passed as the failure message, so a missing box prints the whole HTML.
        assertTrue(page, box.find());
        return box.group(1);
    }

    @Test
    public void crowdConfigurationSavesTheUrlAndEachConnectorsBox() throws Exception {
        String crowdUrl = host.crowd.getBaseUrl();
        // Before any save, the URL field renders empty.
        assertTrue(host.get(PAGES + "crowdconfiguration.action").body.contains("name=\"crowdDomainURL\" value=\"\""));
        String page = save("crowdconfiguration.action", "crowdDomainURL=" + encode(crowdUrl));
        assertTrue(page, page.contains("The Crowd configuration has been saved.") && page.contains("value=\"" + crowdUrl + "\""));
        assertTrue(page.contains("<td>Okta</td>") && page.contains("<td>Azure AD</td>"));

        // Only the second connector's box is posted. An unchecked box sends nothing, so idp-okta
        // is expected to be stored as false.
        page = save("crowdconfiguration.action", "crowdDomainURL=" + encode(crowdUrl) + "&" + boxOf(page, "Azure AD") + "=true");
        assertFalse(manager.getCrowdConnectorSSOConfigMap().get("idp-okta").getSsoForbamboo());
        assertTrue(manager.getCrowdConnectorSSOConfigMap().get("idp-azure").getSsoForbamboo());
        // Checks that the saved choice is rendered back as a checked box with value true.
        assertTrue(page, page.contains("name=\"" + boxOf(page, "Azure AD") + "\" value=\"true\" checked>"));

        // Both an empty value and a value that is not a URL are refused, and the URL saved earlier
        // stays stored.
        assertTrue(save("crowdconfiguration.action", "crowdDomainURL=").contains("Enter the Crowd base URL."));
        assertTrue(save("crowdconfiguration.action", "crowdDomainURL=crowd").contains("The Crowd base URL is not a valid URL."));
        assertEquals(crowdUrl, manager.getCrowdDomainURL());
    }

    @Test
    public void signInSettingsAreStoredAndShown() throws Exception {
        // Flags left out of the form, showSSOButton and enableAutoRedirectDelay, are expected to
        // be stored as false.
        String page = save("redirection.action", "enableGlobalSSO=true&ssoButtonText=Crowd+login&autoRedirectToIDP=true"
                + "&backdoorEnabled=true&logoutUrl=" + encode("http://bye.test") + "&useLogoutTemplate=true&logoutTemplate=Bye"
                + "&enableSingleLogoutURL=true&allowAnonymousAccess=true");
        assertTrue(page, page.contains("The settings have been saved."));
        assertEquals("Crowd login", manager.getSsoButtonText());
        assertEquals("http://bye.test", manager.getLogoutUrl());
        assertEquals("Bye", manager.getLogoutTemplate());
        assertTrue(manager.getAutoRedirectToIDP() && manager.getBackdoorEnabled() && manager.getUseLogoutTemplate()
                && manager.getEnableSingleLogoutURL() && manager.getAllowAnonymousAccess());
        assertFalse(manager.getShowSSOButton() || manager.getEnableAutoRedirectDelay());
        page = host.get(PAGES + "redirection.action").body;
        assertTrue(page, page.contains("name=\"backdoorEnabled\" value=\"true\" checked>") && page.contains(">Bye</textarea>"));

        // A + decodes to a space, so a blank button text counts as empty. The second form fails
        // only on the logout URL, and neither save changes the stored values.
        assertTrue(save("redirection.action", "ssoButtonText=+&logoutUrl=").contains("Enter the text of the SSO button."));
        assertTrue(save("redirection.action", "ssoButtonText=Go&logoutUrl=bye").contains("The logout URL is not a valid URL."));
        assertEquals("Crowd login", manager.getSsoButtonText());
        assertEquals("http://bye.test", manager.getLogoutUrl());
    }

    @Test
    public void lookAndFeelTemplatesAreStoredAndShown() throws Exception {
        // useLoginTemplate is not sent, so it reads false even though loginTemplate has text.
        String page = save("lookandfeel.action", "useErrorTemplate=true&errorTemplate=" + encode("<p>Failed</p>") + "&loginTemplate=Hello");
        assertTrue(page, page.contains("The settings have been saved."));
        assertTrue(manager.getUseErrorTemplate());
        assertFalse(manager.getUseLoginTemplate());
        assertEquals("<p>Failed</p>", manager.getErrorTemplate());
        // The stored template keeps its raw HTML, while the page escapes it inside the textarea.
        assertTrue(host.get(PAGES + "lookandfeel.action").body.contains(">&lt;p&gt;Failed&lt;/p&gt;</textarea>"));
    }

    @Test
    public void backupRestoredOnAFreshStartGivesTheSameSettings() throws Exception {
        save("crowdconfiguration.action", "crowdDomainURL=" + encode(host.crowd.getBaseUrl()));
        save("redirection.action", "enableGlobalSSO=true&ssoButtonText=Crowd+login&backdoorEnabled=true&logoutUrl=");
        // The backup page offers the configuration as a data: link. The captured group is
        // URL-encoded JSON, decoded below into the text that is uploaded.
        Matcher download = Pattern.compile("download=\"crowd-sso-configuration.json\" href=\"data:application/json;charset=utf-8,([^\"]*)\"")
                .matcher(host.get(PAGES + "backupandrestore.action").body);
        assertTrue(download.find());
        String backup = URLDecoder.decode(download.group(1), "UTF-8");
        // The connectors are kept as text before the restart so they can be compared after the
        // restore.
        String connectors = manager.getConnectorSSOConfig().toString();
        // A restart at the root path starts with nothing stored. The old manager belongs to the
        // stopped server, so the new one is fetched.
        host.restartBamboo("");
        manager = host.manager();
        assertEquals("", manager.getCrowdDomainURL());
        host.login("admin", "admin");
        Response restored = host.upload(backup);
        // The notice is expected on the first load of the redirect target only, not on the second.
        assertTrue(host.get(restored.location).body.contains("The configuration has been restored from the file."));
        assertFalse(host.get(restored.location).body.contains("restored from the file"));
        assertEquals(host.crowd.getBaseUrl(), manager.getCrowdDomainURL());
        assertEquals("Crowd login", manager.getSsoButtonText());
        assertTrue(manager.getBackdoorEnabled());
        assertEquals(connectors, manager.getConnectorSSOConfig().toString());

        // Text that is not JSON is expected to come back with an error message on the redirect
        // target.
        restored = host.upload("this is not a configuration");
        assertTrue(host.get(restored.location).body.contains("The file could not be read as an app configuration."));
    }

    @Test
    public void visitorsWhoAreNotAdminsAreSentToTheLoginPage() throws Exception {
        // Runs once as the non-admin dev and once with no session (null). Clearing the cookies
        // first drops the earlier login.
        for (String user : new String[]{"dev", null}) {
            host.cookies.clear();
            if (user != null) {
                host.login(user, user);
            }
            for (String page : new String[]{"crowdconfiguration.action", "redirection.action", "lookandfeel.action", "backupandrestore.action"}) {
                String url = host.url(PAGES + page);
                // Each page is expected to redirect to the login page, with its own full URL
                // encoded as os_destination.
                assertEquals(host.url("/userlogin!doDefault.action?os_destination=" + encode(url)), host.get(url).location);
            }
        }
        // The Crowd URL is still empty after all these visits.
        assertEquals("", manager.getCrowdDomainURL());
    }
}

/*
 * Runs a Crowd server and a Bamboo server with the add-on on ports that were free at start, and
 * drives them with one HTTP client. The client shares a cookie store and never follows redirects,
 * so each Response holds one hop's status, Location and body. Crowd's connector list comes from a
 * temporary JSON file written in the constructor and deleted by stop. Bamboo can be restarted
 * empty under another context path while Crowd keeps running, after which manager() must be called
 * again. licensePaid installs a license manager on the current Bamboo's component.
 */
package com.lanvirio.crowd;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;

import standin.BambooStandIn;
import standin.CrowdStandIn;

/** Starts the Crowd and Bamboo stand-ins on free ports and drives them as a browser would. */
public class StandInHarness {
    public final Path crowdIdps;
    public final CrowdStandIn crowd;
    public BambooStandIn bamboo;
    public final BasicCookieStore cookies = new BasicCookieStore();
    /**
     * Redirects are not followed, so tests read Location themselves. Cookies persist across
     * requests until cleared.
     */
    private final CloseableHttpClient http = HttpClients.custom().setDefaultCookieStore(cookies).disableRedirectHandling().build();

    /** idps: the ids and names Crowd lists, as in {"idp-okta":"Okta"}. */
    public StandInHarness(String idps) throws Exception {
        crowdIdps = Files.createTempFile("crowd-idps", ".json");
        // Wraps the given map under a configuredIdps key, so idps must be JSON object text.
        Files.write(crowdIdps, ("{\"configuredIdps\":" + idps + "}").getBytes(StandardCharsets.UTF_8));
        crowd = new CrowdStandIn(freePort(), crowdIdps);
        // Starts at the root context path, with users read from a path relative to the working
        // directory.
        bamboo = new BambooStandIn(freePort(), "", Paths.get("stubs/data/users.json"));
        crowd.start();
        bamboo.start();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released when the socket closes and
        // then handed to a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A fresh start of Bamboo under that context path ("" for the root), with nothing stored; Crowd goes on. */
    public void restartBamboo(String contextPath) throws Exception {
        bamboo.stop();
        // The cookies belong to the old server's sessions, so they are dropped with it.
        cookies.clear();
        bamboo = new BambooStandIn(freePort(), contextPath, Paths.get("stubs/data/users.json"));
        bamboo.start();
    }

    public void stop() throws Exception {
        bamboo.stop();
        crowd.stop();
        Files.delete(crowdIdps);
    }

    public MoPluginConfigurationManager manager() {
        return bamboo.getComponent(MoPluginConfigurationManager.class);
    }

    public String url(String path) {
        // Absolute URLs pass through unchanged, so Location values can be requested directly.
        // Paths are joined to the current base URL.
        return path.startsWith("http") ? path : bamboo.getBaseUrl() + path;
    }

    public Response get(String path) throws IOException {
        return send(new HttpGet(url(path)));
    }

    public Response delete(String path) throws IOException {
        return send(new HttpDelete(url(path)));
    }

    /** A form post; form is URL-encoded, as in "a=1&b=2". */
    public Response post(String path, String form) throws IOException {
        HttpPost post = new HttpPost(url(path));
        post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
        return send(post);
    }

    /** Restores a configuration file through the upload servlet, as the backup page's form does, with its token. */
    public Response upload(String configuration) throws IOException {
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]*)\"")
                .matcher(get("/plugins/servlet/bamboo-crowd-sso/backupandrestore.action").body);
        // When the page shows no token field, for example when a non-admin is redirected to login,
        // an empty token is sent.
        return upload(configuration, token.find() ? token.group(1) : "");
    }

    public Response upload(String configuration, String atlToken) throws IOException {
        HttpPost post = new HttpPost(url("/plugins/servlet/bamboo-crowd-sso/uploadconfiguration"));
        // Sent as multipart, with the file part named configFile and the token as a text field.
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("configFile",
                configuration.getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON, "config.json")
                .addTextBody("atl_token", atlToken).build());
        return send(post);
    }

    public Response login(String user, String password) throws IOException {
        // User and password are put into the form without URL encoding.
        return post("/userlogin.action", "os_username=" + user + "&os_password=" + password);
    }

    private Response send(HttpUriRequest request) throws IOException {
        HttpResponse response = http.execute(request);
        Header location = response.getFirstHeader("Location");
        // A response without an entity gives an empty body. Reading the entity fully consumes it
        // before the next request on the shared client.
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return new Response(response.getStatusLine().getStatusCode(), location == null ? null : location.getValue(), body);
    }

    /** Code among the tests alone: gives the add-on a paid licence that expires on that date. */
    public void licensePaid(final DateTime expiry) {
        // A valid licence, neither evaluation nor subscription, that expires on the given date.
        final PluginLicense license = new PluginLicense() {
            public boolean isValid() { return true; }
            public Option<?> getError() { return Option.none(); }
            public boolean isEvaluation() { return false; }
            public boolean isSubscription() { return false; }
            public Option<Integer> getEdition() { return Option.some(100); }
            public Option<DateTime> getExpiryDate() { return Option.some(expiry); }
        };
        // Set on the current Bamboo's manager only, so restartBamboo loses it.
        manager().setPluginLicenseManager((PluginLicenseManager) () -> Option.some(license));
    }

    public static class Response {
        public final int status;
        public final String location;
        public final String body;

        Response(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }
    }
}

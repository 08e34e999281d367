/*
 * Stand-in for the Crowd server that the add-on hands sign-in to: it lists the IdPs (connectors)
 * from a data file, and answers the SSO and logout paths with plain pages and redirects.
 * Single sign-on itself is not rebuilt.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves three GET paths under /crowd/plugins/servlet/saml/ on a local Jetty server: getidpconfig
 * rereads the IdP file and echoes its IdPs and isOAuth with an empty configuredDomains, auth shows
 * its idp and return_to without signing anyone in, and logout redirects to Conn_redirect_url;
 * other paths give 404.
 */
public class CrowdStandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrowdStandIn.class);
    private final Server server;
    private final String baseUrl;

    /** idpsFile: {"configuredIdps": {id: name, ...}, "isOAuth": false}, read again on each call. */
    public CrowdStandIn(int port, final Path idpsFile) {
        baseUrl = "http://localhost:" + port + "/crowd";
        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/crowd");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String path = String.valueOf(req.getPathInfo());
                if (path.equals("/getidpconfig")) {
                    JSONObject idps = new JSONObject(new String(Files.readAllBytes(idpsFile), StandardCharsets.UTF_8));
                    JSONObject answer = new JSONObject();
                    answer.put("configuredIdps", idps.getJSONObject("configuredIdps"));
                    answer.put("configuredDomains", new JSONObject());
                    answer.put("isOAuth", idps.optBoolean("isOAuth"));
                    LOGGER.info("getidpconfig called; answering " + answer);
                    resp.setContentType("application/json");
                    resp.getWriter().write(answer.toString());
                } else if (path.equals("/auth")) {
                    LOGGER.info("SSO asked for idp " + req.getParameter("idp") + ", return_to " + req.getParameter("return_to"));
                    resp.setContentType("text/html;charset=UTF-8");
                    resp.getWriter().write("<html><body><h1>Crowd single sign-on</h1>"
                            + "<p>return_to: " + StringEscapeUtils.escapeHtml4(req.getParameter("return_to")) + "</p>"
                            + "<p>idp: " + StringEscapeUtils.escapeHtml4(req.getParameter("idp")) + "</p></body></html>");
                } else if (path.equals("/logout")) {
                    LOGGER.info("Logout, back to " + req.getParameter("Conn_redirect_url"));
                    resp.sendRedirect(req.getParameter("Conn_redirect_url"));
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }), "/plugins/servlet/saml/*");
        server.setHandler(context);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }
}

/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.bamboo.security.xsrf;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** The session's XSRF token (atl_token), made on first use. */
public class XsrfTokenUtils {
    private static final String TOKEN = "atl_token";

    public static String getXsrfToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        synchronized (session) {
            String token = (String) session.getAttribute(TOKEN);
            if (token == null) {
                token = UUID.randomUUID().toString();
                session.setAttribute(TOKEN, token);
            }
            return token;
        }
    }
}

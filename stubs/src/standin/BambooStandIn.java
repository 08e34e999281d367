/*
 * Stand-in for Atlassian Bamboo, the host that loads the add-on. It does Bamboo's part for the
 * add-on and no more: loads the add-on from its descriptor, hands it Bamboo's services, and
 * serves plain login, logout, start and app manager pages. It is not Bamboo.
 */
package standin;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.LocaleProvider;

import freemarker.template.Configuration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a Jetty server that loads the add-on from the atlassian-plugin.xml resource on the
 * classpath. The constructor fills the service list, then creates each declared component once.
 * Constructor arguments are resolved by type, first against what is already listed and then
 * against the declared component classes. It mounts the declared filters, servlets and xwork
 * actions behind a filter that puts each request into Struts' ActionContext and a thread-local, so
 * start() must come after construction.
 */
public class BambooStandIn {
    private static final String SESSION_USER = "standin.user";
    private static final int FAILED_LOGIN_THRESHOLD = 3;
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    private final String baseUrl;
    private final Server server;
    private final UserDirectory directory;
    private final Element descriptor;
    private final List<Class<?>> componentClasses = new ArrayList<Class<?>>();
    private final List<Object> components = new ArrayList<Object>();
    private final Map<String, Integer> failedLogins = new ConcurrentHashMap<String, Integer>();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);

    /** contextPath: "" for the server root, or a path such as "/bamboo" that Bamboo is deployed under. */
    public BambooStandIn(int port, String contextPath, Path usersFile) throws Exception {
        baseUrl = "http://localhost:" + port + contextPath;
        directory = new UserDirectory(usersFile);
        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(BambooStandIn.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        freemarker.setClassForTemplateLoading(BambooStandIn.class, "/");
        freemarker.setDefaultEncoding("UTF-8");

        // Bamboo's services, handed to the add-on's constructors by type.
        components.add(new InMemoryPluginSettings());
        components.add(new PropertiesI18nResolver(((Element) descriptor.getElementsByTagName("resource").item(0)).getAttribute("location")));
        components.add(directory);
        components.add(new VelocityRenderer());
        // The UrlMode argument is ignored and the absolute base URL always comes back; SAL's
        // ApplicationProperties gives other forms for its other modes, such as a relative URL.
        components.add((ApplicationProperties) urlMode -> baseUrl);
        components.add((LoginUriProvider) returnUri -> loginUri(returnUri.toString()));
        // The add-on always sees no licence here, whereas Bamboo's app manager returns the licence
        // once one has been entered.
        components.add((PluginLicenseManager) Option::none);
        components.add((XsrfTokenValidator) request -> StringUtils.equals(XsrfTokenUtils.getXsrfToken(request), request.getParameter("atl_token")));
        components.add(new UserManager() {
            @Override
            public UserProfile getRemoteUser() {
                HttpServletRequest request = REQUEST.get();
                HttpSession session = request == null ? null : request.getSession(false);
                final String name = session == null ? null : (String) session.getAttribute(SESSION_USER);
                return name == null ? null : () -> new UserKey(name);
            }

            @Override
            public boolean isAdmin(UserKey userKey) {
                return userKey != null && directory.isAdmin(userKey.getStringValue());
            }
        });
        LoginInformationManager loginInformationManager = this::countFailedLogin;
        components.add(loginInformationManager);
        ContainerManager.registerComponent("loginInformationManager", loginInformationManager);

        // The add-on's components, each created once.
        for (Element component : elements(descriptor, "component")) {
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }
        for (Class<?> componentClass : componentClasses) {
            resolve(componentClass);
        }

        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
        context.addFilter(new FilterHolder(new RequestContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element filter : elements(descriptor, "servlet-filter")) {
            context.addFilter(new FilterHolder((Filter) create(Class.forName(filter.getAttribute("class")))),
                    urlPattern(filter), EnumSet.of(DispatcherType.REQUEST));
        }
        for (Element servlet : elements(descriptor, "servlet")) {
            context.addServlet(new ServletHolder((HttpServlet) create(Class.forName(servlet.getAttribute("class")))),
                    "/plugins/servlet" + urlPattern(servlet));
        }
        ServletHolder pages = new ServletHolder(new BambooPages());
        for (String path : new String[]{"/", "/userlogin!doDefault.action", "/userlogin.action", "/userLogout.action", "/start.action", "/plugins/servlet/upm"}) {
            context.addServlet(pages, path);
        }
        context.addServlet(new ServletHolder(new Actions()), "*.action");
        server.setHandler(context);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void start() throws Exception {
        server.start();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The service or add-on component of that type. */
    public <T> T getComponent(Class<T> type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    private Object resolve(Class<?> type) throws Exception {
        Object found = getComponent(type);
        for (int i = 0; found == null && i < componentClasses.size(); i++) {
            if (type.isAssignableFrom(componentClasses.get(i))) {
                found = create(componentClasses.get(i));
                components.add(found);
            }
        }
        if (found == null) {
            throw new IllegalStateException("Bamboo has nothing to hand in for " + type);
        }
        return found;
    }

    /** Like Bamboo's container, reaches package-private classes and constructors too. */
    private Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        for (Constructor<?> candidate : type.getDeclaredConstructors()) {
            if (candidate.getParameterCount() > constructor.getParameterCount()) {
                constructor = candidate;
            }
        }
        constructor.setAccessible(true);
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = resolve(parameterTypes[i]);
        }
        return constructor.newInstance(arguments);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static String urlPattern(Element module) {
        return module.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
    }

    private URI loginUri(String destination) {
        return URI.create(baseUrl + "/userlogin!doDefault.action?os_destination=" + encode(destination));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean countFailedLogin(String username) {
        return failedLogins.merge(username, 1, Integer::sum) >= FAILED_LOGIN_THRESHOLD;
    }

    /**
     * Struts' ActionContext holds each request and its response, as in Bamboo, so that
     * ServletActionContext works in servlets too; a multipart request is wrapped first.
     */
    private static class RequestContextFilter implements Filter {
        private static final LocaleProvider LOCALE = new LocaleProvider() {
            @Override
            public Locale getLocale() {
                return Locale.getDefault();
            }

            @Override
            public boolean isValidLocaleString(String locale) {
                return false;
            }

            @Override
            public boolean isValidLocale(Locale locale) {
                return locale != null;
            }
        };

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
            if (ServletFileUpload.isMultipartContent(httpRequest)) {
                JakartaMultiPartRequest multiPartRequest = new JakartaMultiPartRequest();
                multiPartRequest.setMaxSize("10485760");
                multiPartRequest.setMaxStringLength("4096");
                multiPartRequest.setDefaultEncoding("UTF-8");
                httpRequest = new MultiPartRequestWrapper(multiPartRequest, httpRequest, System.getProperty("java.io.tmpdir"), LOCALE, true);
            }
            ServletActionContext.setRequest(httpRequest);
            ServletActionContext.setResponse((HttpServletResponse) response);
            REQUEST.set(httpRequest);
            try {
                chain.doFilter(httpRequest, response);
            } finally {
                if (httpRequest instanceof MultiPartRequestWrapper) {
                    ((MultiPartRequestWrapper) httpRequest).cleanUp();
                }
                REQUEST.remove();
                ActionContext.setContext(null);
            }
        }
    }

    /** Bamboo's own pages, plain. */
    private class BambooPages extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            HttpSession session = req.getSession(false);
            String user = session == null ? null : (String) session.getAttribute(SESSION_USER);
            String destination = StringUtils.defaultString(req.getParameter("os_destination"));
            switch (req.getServletPath()) {
                case "/userlogin!doDefault.action":
                    page(resp, "Log in to Bamboo", "<form method='post' action='" + baseUrl + "/userlogin.action'>"
                            + "<p><label>Username <input name='os_username'></label></p>"
                            + "<p><label>Password <input type='password' name='os_password'></label></p>"
                            + "<input type='hidden' name='os_destination' value='" + StringEscapeUtils.escapeHtml4(destination) + "'>"
                            + "<p><button type='submit'>Log in</button></p></form>"
                            + "<p>Failed logins: " + StringEscapeUtils.escapeHtml4(failedLogins.toString()) + "</p>");
                    break;
                case "/userlogin.action":
                    String username = req.getParameter("os_username");
                    if (!directory.checkPassword(username, req.getParameter("os_password"))) {
                        countFailedLogin(StringUtils.defaultString(username));
                        resp.sendRedirect(loginUri(destination).toString());
                        break;
                    }
                    req.getSession(true).setAttribute(SESSION_USER, username);
                    resp.sendRedirect(destination.isEmpty() ? baseUrl + "/start.action" : destination);
                    break;
                case "/userLogout.action":
                    if (session != null) {
                        session.invalidate();
                    }
                    if (!resp.isCommitted()) {
                        resp.sendRedirect(baseUrl + "/userlogin!doDefault.action");
                    }
                    break;
                case "/start.action":
                    page(resp, "Bamboo", user == null ? "<p>Not logged in. <a href='" + baseUrl + "/userlogin!doDefault.action'>Log in</a></p>"
                            : "<p>Logged in as " + StringEscapeUtils.escapeHtml4(user) + ". <a href='" + baseUrl + "/userLogout.action'>Log out</a></p>");
                    break;
                case "/plugins/servlet/upm":
                    resp.setContentType("text/plain;charset=UTF-8");
                    // Answers with one fixed line of plain text, where Bamboo serves the Universal
                    // Plugin Manager's full page.
                    resp.getWriter().write("Manage apps: Crowd SSO for Bamboo is installed.\n");
                    break;
                default:
                    if ("/".equals(req.getServletPath()) && req.getPathInfo() == null) {
                        resp.sendRedirect(baseUrl + "/start.action");
                    } else {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
            }
        }

        private void page(HttpServletResponse resp, String title, String body) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
        }
    }

    /**
     * Runs the add-on's xwork actions: a new action each request, each request parameter set
     * through its String or Boolean setter, then execute() and its result as the descriptor says.
     */
    private class Actions extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            String path = req.getServletPath();
            String namespace = path.substring(0, path.lastIndexOf('/'));
            String name = path.substring(namespace.length() + 1, path.length() - ".action".length());
            Element action = null;
            for (Element xworkPackage : elements(descriptor, "package")) {
                if (xworkPackage.getAttribute("namespace").equals(namespace)) {
                    for (Element candidate : elements(xworkPackage, "action")) {
                        if (candidate.getAttribute("name").equals(name)) {
                            action = candidate;
                        }
                    }
                }
            }
            if (action == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try {
                Object instance = create(Class.forName(action.getAttribute("class")));
                for (String parameter : Collections.list(req.getParameterNames())) {
                    set(instance, parameter, req.getParameter(parameter));
                }
                // No interceptor stack runs around execute() here, unlike Struts, where
                // interceptors such as validation and workflow can stop the action or change its
                // result.
                String result = (String) instance.getClass().getMethod("execute").invoke(instance);
                for (Element view : elements(action, "result")) {
                    if (view.getAttribute("name").equals(result)) {
                        String location = view.getTextContent().trim();
                        if (view.getAttribute("type").equals("redirect")) {
                            resp.sendRedirect(baseUrl + location);
                        } else {
                            resp.setContentType("text/html;charset=UTF-8");
                            Map<String, Object> model = new HashMap<String, Object>();
                            model.put("action", instance);
                            // The template sees only the action, under "action"; Struts'
                            // FreeMarker result also exposes the request, the session and the
                            // value stack.
                            freemarker.getTemplate(location.substring(1)).process(model, resp.getWriter());
                        }
                    }
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        /**
         * Only String and Boolean setters take a value here, so a parameter aimed at a setter of
         * another type is skipped; Struts' parameters interceptor converts to other types as well,
         * such as numbers.
         */
        private void set(Object instance, String parameter, String value) throws Exception {
            String setter = "set" + StringUtils.capitalize(parameter);
            for (Method method : instance.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    if (method.getParameterTypes()[0] == String.class) {
                        method.invoke(instance, value);
                    } else if (method.getParameterTypes()[0] == Boolean.class) {
                        method.invoke(instance, Boolean.valueOf(value));
                    }
                }
            }
        }
    }
}

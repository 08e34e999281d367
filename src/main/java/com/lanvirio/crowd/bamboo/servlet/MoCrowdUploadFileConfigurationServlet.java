/*
 * Accepts a POSTed plugin configuration file and imports it. A request goes on only when the user
 * is an administrator, who is otherwise sent to login, and when the atl_token parameter matches
 * the request's XSRF token, which otherwise gets a 403. The first real file under "configFile" is
 * read and passed to MoPluginConfigurationHandler.importConfigurations. The outcome is recorded in
 * the static flags fileUploaded and configurationUpdated on MoPluginConfigurationManager, and
 * every request that gets past the token check is redirected to the backup-and-restore page.
 */
package com.lanvirio.crowd.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoCrowdUploadFileConfigurationServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoCrowdUploadFileConfigurationServlet.class);
    private MoPluginConfigurationHandler pluginConfigurationHandler;
    private MoPluginConfigurationManager pluginConfigurationManager;
    
    private String xsrfToken;

    
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;

    public MoCrowdUploadFileConfigurationServlet(MoPluginConfigurationHandler pluginConfigurationHandler, MoPluginConfigurationManager pluginConfigurationManager, UserManager userManager, LoginUriProvider loginUriProvider) {
        super();
        this.userManager = userManager;
        this.pluginConfigurationHandler = pluginConfigurationHandler;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfigurationManager = pluginConfigurationManager;
    }
    
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        // Built from the application base URL; it serves as the return target after login and as
        // the redirect target for every result past the token check.
        String backupPage = pluginConfigurationManager.getApplicationBaseUrl()+"/plugins/servlet/bamboo-crowd-sso/backupandrestore.action";
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            // After login the browser comes back to the backup page, as this servlet answers POST only.
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(backupPage)).toASCIIString());
            return;
        }
        // A missing or different atl_token ends the request with 403 before any flag is set or any
        // file is read.
        if (!StringUtils.equals(xsrfToken, request.getParameter("atl_token"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Set before the import is tried, so it stays true even when the import fails;
        // configurationUpdated carries the success or failure.
        MoPluginConfigurationManager.fileUploaded = true;
        LOGGER.debug("MoUploadPluginConfigurationServlet doPost  called");
        try {
            handleUploadConfigurations(response);
            // Success and failure both redirect to the same page, so the result reaches the page
            // only through the static flags.
            response.sendRedirect(backupPage);
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures outside the per-file try, such as a ClassCastException when the
            // request is not a MultiPartRequestWrapper.
            MoPluginConfigurationManager.configurationUpdated = false;
            response.sendRedirect(backupPage);
        }
    }

    // imports the first uploaded configuration file and records whether the import succeeded
    private void handleUploadConfigurations(HttpServletResponse response) throws IOException {
        LOGGER.debug("handleUploadConfigurations called");
        String fileContents = "";
        // The request comes from the Struts ServletActionContext rather than from the doPost
        // parameter, and it must be a multipart wrapper for the cast to succeed.
        MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();
        UploadedFile[] uploadedFiles = wrapper.getFiles("configFile");

        // A null array, with no "configFile" part, counts as a failed import; a non-null array
        // with no file entries falls through the loop and leaves configurationUpdated unchanged.
        if (uploadedFiles != null) {
            for (int i = 0; i < uploadedFiles.length; i++) {
                UploadedFile uploadedFile = uploadedFiles[i];
                // Entries that are not files are skipped, and the first one that is a file ends
                // the method through one of the returns below, so any later files are ignored.
                if (uploadedFile.isFile()) {
                    try {
                        // This overload of readFileToString takes no charset and decodes with the
                        // platform default encoding.
                        fileContents = FileUtils.readFileToString((File) uploadedFile.getContent());
                        // An empty file is not imported and counts as a failure.
                        if (!StringUtils.isEmpty(fileContents)) {
                            MoPluginConfigurationHandler.importConfigurations(fileContents);
                            MoPluginConfigurationManager.configurationUpdated = true;
                        }
                        else {
                            MoPluginConfigurationManager.configurationUpdated = false;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while reading or importing is treated as an invalid file,
                        // and no later upload is tried.
                        MoPluginConfigurationManager.configurationUpdated = false;
                        LOGGER.debug("exception message = " + e.getMessage());
                        LOGGER.debug("Invalid file is  provided. Could not parse app configuration file.");
                        return ;
                    }
                }
            }
        }
        else {
            MoPluginConfigurationManager.configurationUpdated = false;
            LOGGER.debug("An error occurred while uploading the app configuring file.");
            return ;
        }
    }

    /**
     * Rebuilds the full request URL, adding "?" and the query string when a query string is
     * present.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    public MoPluginConfigurationHandler getPluginConfigurationHandler() {
        return pluginConfigurationHandler;
    }

    public void setPluginConfigurationHandler(MoPluginConfigurationHandler pluginConfigurationHandler) {
        this.pluginConfigurationHandler = pluginConfigurationHandler;
    }
    
}

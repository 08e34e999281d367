/*
 * Serves the Bamboo admin page for backing up and restoring the plugin configuration, and reports
 * how the last restore went. execute sends anyone who is not a signed-in admin to the login page,
 * with a return address built by getUri from the current request URL. For an admin it checks the
 * license first, then reads two static flags held on MoPluginConfigurationManager to show a
 * success or error message for a finished upload. The view reads the XSRF token captured on each
 * request, and it reads the configuration JSON through getConfigurationsJson.
 */
package com.lanvirio.crowd.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoCrowdBackupAndRestoreAction extends BambooActionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoCrowdBackupAndRestoreAction.class);
	private I18nResolver i18nResolver;
	private String platform;
	private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    /**
     * Bound from the request through its setter; execute only logs it and does not use it to
     * choose a result.
     */
    private Boolean importFileSubmitted;
    private String xsrfToken;
    
    private MoPluginConfigurationManager pluginConfigurationManager;
 	private MoPluginConfigurationHandler pluginConfigurationHandler;
	
	
	public MoCrowdBackupAndRestoreAction(final UserManager userManager,final LoginUriProvider loginUriProvider, I18nResolver i18nResolver, MoPluginConfigurationManager pluginConfigurationManager, MoPluginConfigurationHandler pluginConfigurationHandler)
	{
		this.i18nResolver=i18nResolver;
		// Resolved once here from the message bundle, unlike the other actions, which resolve it
		// again on each page load; setPlatform can replace it.
		this.platform=i18nResolver.getText("my.plugin.platform");
		this.pluginConfigurationManager = pluginConfigurationManager;
		this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfigurationHandler=pluginConfigurationHandler;
		
	}
	
	@Override
	public String execute() throws Exception {
		LOGGER.debug("MoImportExportAction execute() called");
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // Read on every request, before the permission check, so getXsrfToken has a value whenever
        // the page renders.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        UserProfile user = userManager.getRemoteUser();
        // An anonymous user and a signed-in non-admin both fall through to the login redirect.
        if (user != null && userManager.isAdmin(user.getUserKey())) {
            try {
            	String message = "";

        		LOGGER.debug("MoImportExportAction execute submitted: " + importFileSubmitted);

        		// Runs before the upload flags are read, so an unlicensed visit leaves a pending
        		// upload result in place for a later visit.
        		if (!pluginConfigurationManager.isLicenseValid()) {
        			LOGGER.error("Invalide License");
        			return "upm";
        		}
        		
        		// These are static flags on the manager, shared by every request. Clearing
        		// fileUploaded before reading configurationUpdated means the outcome message
        		// appears only on the first page load after an upload. configurationUpdated itself
        		// is never reset here.
        		if(MoPluginConfigurationManager.fileUploaded) {
        			MoPluginConfigurationManager.fileUploaded = false;
        			if(MoPluginConfigurationManager.configurationUpdated) {
        				addActionMessage(i18nResolver.getText("crowdsso.success.backupAndRestore"));
        			} else {
        				addActionError(i18nResolver.getText("crowdsso.error.backupAndRestore"));
        			}
        		}

            	return "success";
            } catch(Exception e) {
            	e.printStackTrace();
            	return "input";
            }	
        } else {
            // The response is already committed by the redirect, so null is returned and no result
            // is rendered.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }
    }
	
	 public URI getUri(HttpServletRequest request)
	    {
	        StringBuffer builder = request.getRequestURL();
	        if (request.getQueryString() != null)
	        {
	            builder.append("?");
	            builder.append(request.getQueryString());
	        }
	        return URI.create(builder.toString());
	    }
	
    
    
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}


	public void setPluginConfigurationManager(
			MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}
	
	public String getXsrfToken() {
        return xsrfToken;
    }
 
    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }
    
	/**
	 * The current configuration, offered by the page as a file to download.
	 */
	public String getConfigurationsJson() {
		return pluginConfigurationHandler.generateConfigurationsJson();
	}

    public Boolean getImportFileSubmitted() {
        return importFileSubmitted;
    }

    public void setImportFileSubmitted(Boolean importFileSubmitted) {
        this.importFileSubmitted = importFileSubmitted;
    }
}

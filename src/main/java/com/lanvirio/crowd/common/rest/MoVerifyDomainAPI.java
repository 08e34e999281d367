/*
 * Decides which identity provider a login for a submitted email and application should go to, and
 * returns that decision with base URLs as JSON. doGet delegates to getIDPFromRedirectionRules.
 * That method loads the user's group names through CrowdService, collects the IdP ids that have
 * SSO switched on for the application, and walks the stored redirection rules in order.
 * checkRedirection tests each eligible rule against the email domain, a group, or a directory
 * lookup, and the first match wins. When none matches, a configured default rule fills the
 * response instead.
 */
package com.lanvirio.crowd.common.rest;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoVerifyDomainAPI extends HttpServlet{


	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MoVerifyDomainAPI.class);
	private MoPluginConfigurationManager pluginConfigurationManager;
	private CrowdService crowdService;
	private DirectoryManager directoryManager;
	
	public MoVerifyDomainAPI(MoPluginConfigurationManager pluginConfigurationManager,
			CrowdService crowdService, DirectoryManager directoryManager){
		this.pluginConfigurationManager = pluginConfigurationManager;
		this.crowdService = crowdService;
		this.directoryManager = directoryManager;
	}

	/**
	 * Any exception from rule evaluation or writing the response is logged here and swallowed; no
	 * error status is set.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response){
		
		try {
			LOGGER.debug("verifying domain");
			
			String application = request.getParameter("application");
			String email = request.getParameter("email");
			LOGGER.debug("Submitted email :" + email + " and requested application : " + application);
			
			getIDPFromRedirectionRules(request, response);
			
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("An exception occured while verifying the submitted domain : " + e.getMessage());
		}
	}
	
	/**
	 * Returns the names of the groups the search reports as parents of the user with this name;
	 * the limit is Integer.MAX_VALUE, so the result is not capped.
	 */
	public ArrayList<String> getAllGroupsOfUser(String username) {
		MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.parentsOf(EntityDescriptor.user()).withName(username).returningAtMost(Integer.MAX_VALUE);
		LOGGER.debug("query =  " + query);
		Iterable<Group> groups = crowdService.search(query);
		ArrayList<String> existingGroups = new ArrayList<String>();
		for (Group groupObject : groups) {
			existingGroups.add(groupObject.getName());
		}
		return existingGroups;
	}
	
	
	private void getIDPFromRedirectionRules(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String application = req.getParameter("application");
		String email  = req.getParameter("email") ;
		// The email parameter is passed as the user name, so group rules only match users whose
		// Crowd name equals the submitted email.
		ArrayList<String> userGroups = getAllGroupsOfUser(email);
		JSONArray rules;
		// Only jsd has its own rule set; jira, confluence, bitbucket, bamboo, fisheye and any
		// other value all read the shared "app" rules.
		if(application.equals("jsd")){
			rules = pluginConfigurationManager.getRedirectionRules(application);
		}
		else{
			rules = pluginConfigurationManager.getRedirectionRules("app");
		}
		
		List<String> ssoEnabledIdpList = new ArrayList<String>();
		HashMap<String, MoCrowdConnectorSSOConfig> configMap = pluginConfigurationManager.getCrowdConnectorSSOConfigMap();
		// An IdP counts for this request only if its flag for the requested application is true;
		// an application name outside the six listed adds nothing, which leaves only loginPage
		// rules eligible.
		for(String idpID : configMap.keySet()) {
			if(application.equals("jira") && configMap.get(idpID).getSsoForJIRASoftware()) {
				ssoEnabledIdpList.add(idpID);
				LOGGER.debug("Adding to list:" + idpID);
			} else if(application.equals("jsd") && configMap.get(idpID).getSsoForJSD()) {
				ssoEnabledIdpList.add(idpID);
			} else if(application.equals("confluence") && configMap.get(idpID).getSsoForConfluence()) {
				ssoEnabledIdpList.add(idpID);
			} else if(application.equals("bitbucket") && configMap.get(idpID).getSsoForBitbucket()) {
				ssoEnabledIdpList.add(idpID);
			}else if(application.equals("bamboo") && configMap.get(idpID).getSsoForbamboo()) {
				ssoEnabledIdpList.add(idpID);
			}else if(application.equals("fisheye") && configMap.get(idpID).getSsoForFisheye()) {
				ssoEnabledIdpList.add(idpID);
			}
		}
		
		LOGGER.info("RulesLength:" + rules.length() + " Rules:" + rules.toString());
		String idpName = "";
		try {
			
			for(int i = 0; i < rules.length(); i++) {
				JSONObject rule = rules.optJSONObject(i);
				idpName = (String) rule.get("idp");
				// Rules naming an IdP that is not enabled for this application are skipped without
				// evaluation; loginPage rules are always evaluated.
				if(ssoEnabledIdpList.contains(idpName) || idpName.equals("loginPage")) {
					String decisionFactor = (String) rule.getJSONObject("condition").get("decisionFactor");
					// The condition holds a key named by decisionFactor whose equals field is the
					// value to compare, e.g. {decisionFactor:"group", group:{equals:"dev"}}.
					String conditionValue = (String) rule.getJSONObject("condition").getJSONObject(decisionFactor).get("equals");
		
					if(checkRedirection(decisionFactor , conditionValue, email, userGroups)) {
						break;
					}
				}
				
				idpName = "";
			}
		}catch (Exception e) {
			LOGGER.error("An error occurred while checking redirection rules:", e);
			// A malformed rule stops the whole scan and falls back to the default rule rather than
			// trying the rules after it.
			idpName = "";
		}
		
		JSONObject jsonResponse = new JSONObject();
		
		// Reached when no rule matched. A default of redirectUrl or loginPage is returned as is,
		// and redirectUrl also adds the JSD or app redirect URL. An IdP default is returned only
		// if that IdP has SSO enabled for the application; otherwise defaultRule is empty.
		if(idpName.isEmpty()) {
			  
			  String value  = application.equals("jsd") ? pluginConfigurationManager.getDefaultJsdIDP() : pluginConfigurationManager.getDefaultAppIDP();
			  
			  if(value.equals("redirectUrl") || value.equals("loginPage") || !ssoEnabledIdpList.contains(value))
			  {
				  if(value.equals("redirectUrl") || value.equals("loginPage")) {
					  jsonResponse.put("defaultRule", value);
					  if(value.equals("redirectUrl")) {
						  jsonResponse.put("RedirectURL",application.equals("jsd") ? pluginConfigurationManager.getJsdDefaultRedirectURL() : pluginConfigurationManager.getAppDefaultRedirectURL());
					  }
				  }
				  
				  else {
					  jsonResponse.put("defaultRule", "");
				  }
				  
			  }
			  else {  
			  jsonResponse.put("defaultRule", value);}
		}
		// idpId is always present and is empty when the default rule applies; the base URL fields
		// are added whichever branch ran.
		jsonResponse.put("idpId", idpName);
		jsonResponse.put("baseUrl", pluginConfigurationManager.getApplicationBaseUrl());
		jsonResponse.put("confluenceBaseUrl", pluginConfigurationManager.getBaseUrl());
		// baseUrl, fisheyeBaseUrl and bambooBaseUrl all carry the same application base URL, while
		// confluenceBaseUrl uses getBaseUrl instead.
		jsonResponse.put("fisheyeBaseUrl", pluginConfigurationManager.getApplicationBaseUrl());
		jsonResponse.put("bambooBaseUrl", pluginConfigurationManager.getApplicationBaseUrl());
		jsonResponse.put("jsdBaseUrl",pluginConfigurationManager.getJSDBaseUrl());
		jsonResponse.put("crowdDomainURL", pluginConfigurationManager.getCrowdDomainURL());
		jsonResponse.put("ssoPath", pluginConfigurationManager.getSSOPath());
		
		LOGGER.debug("FINAL Redirection Rules RESPONSE:" + jsonResponse.toString());
		sendSuccessFullResponse(jsonResponse.toString(), resp);
		
	}
	
		private  Boolean checkRedirection(String decisionFactor , String conditionValue, String email, ArrayList<String> userGroups) 
		{
			String domain = email.substring(email.indexOf("@") + 1);
			
			if(decisionFactor.equals("domain") && domain.equalsIgnoreCase(conditionValue)) {
				return true;
			}
			else if(decisionFactor.equals("group") && userGroups.contains(conditionValue)) {
				LOGGER.debug("Group Matched:"+ userGroups.contains(conditionValue));
				return true;		
			}
			else if(decisionFactor.equals("directory")) { 	
				User user;
				try {
					// For directory rules the condition value is a directory id; a non-numeric
					// value or a user not found in that directory throws, is logged, and counts as
					// no match.
					user = directoryManager.findUserByName(Long.valueOf(conditionValue), email);
					if(user!=null)
					return true;
				} catch (Exception e) {
					LOGGER.error("User Not found in this directory:",e);
				}					
			}
			return false;
		}

	
		private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
			resp.setContentType("application/json");
			resp.setStatus(HttpServletResponse.SC_OK);
			// Status 200 and the JSON content type are set even when result is null; the body is
			// written only for a non-null result.
			if (result != null) {
				resp.getOutputStream().write(result.getBytes());
				resp.getOutputStream().close();
			}
		}


	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}

	public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}
}

<#ftl output_format="HTML">
<#macro checkbox name label><p><label><input type="checkbox" name="${name}" value="true"<#if action[name]!false> checked</#if>> ${label}</label></p></#macro>
<html>
<head><title>Sign-in settings</title></head>
<body>
<h1>Sign-in settings</h1>
<#list action.actionErrors as message><p class="error">${message}</p></#list>
<#list action.actionMessages as message><p class="message">${message}</p></#list>
<form method="post" action="redirection.action">
    <input type="hidden" name="submitted" value="true">
    <input type="hidden" name="atl_token" value="${action.xsrfToken!}">
    <@checkbox "enableGlobalSSO" "Enable SSO"/>
    <@checkbox "showSSOButton" "Show the SSO button on the login page"/>
    <p><label>SSO button text <input name="ssoButtonText" value="${action.ssoButtonText!}"></label></p>
    <@checkbox "autoRedirectToIDP" "Send users straight to the IdP"/>
    <@checkbox "enableAutoRedirectDelay" "Wait before sending users to the IdP"/>
    <@checkbox "backdoorEnabled" "Allow the backdoor URL for a local login"/>
    <p><label>Logout URL <input name="logoutUrl" value="${action.logoutUrl!}" size="60"></label></p>
    <@checkbox "useLogoutTemplate" "Show the logout template after logout"/>
    <p><label>Logout template<br><textarea name="logoutTemplate" rows="10" cols="80">${action.logoutTemplate!}</textarea></label></p>
    <@checkbox "enableSingleLogoutURL" "Log out of Crowd too (single logout)"/>
    <@checkbox "allowAnonymousAccess" "Allow anonymous access"/>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>

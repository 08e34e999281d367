<#ftl output_format="HTML">
<html>
<head><title>Look and feel</title></head>
<body>
<h1>Look and feel</h1>
<#list action.actionErrors as message><p class="error">${message}</p></#list>
<#list action.actionMessages as message><p class="message">${message}</p></#list>
<form method="post" action="lookandfeel.action">
    <input type="hidden" name="submitted" value="true">
    <input type="hidden" name="atl_token" value="${action.xsrfToken!}">
    <p><label><input type="checkbox" name="useErrorTemplate" value="true"<#if action.useErrorTemplate!false> checked</#if>> Show the error template when SSO fails</label></p>
    <p><label>Error template<br><textarea name="errorTemplate" rows="10" cols="80">${action.errorTemplate!}</textarea></label></p>
    <p><label><input type="checkbox" name="useLoginTemplate" value="true"<#if action.useLoginTemplate!false> checked</#if>> Show the login template on the login page</label></p>
    <p><label>Login template<br><textarea name="loginTemplate" rows="10" cols="80">${action.loginTemplate!}</textarea></label></p>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>

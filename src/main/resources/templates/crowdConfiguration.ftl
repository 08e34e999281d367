<#ftl output_format="HTML">
<html>
<head><title>Crowd configuration</title></head>
<body>
<h1>Crowd configuration</h1>
<#list action.actionErrors as message><p class="error">${message}</p></#list>
<#list action.actionMessages as message><p class="message">${message}</p></#list>
<form method="post" action="crowdconfiguration.action">
    <input type="hidden" name="submitted" value="true">
    <input type="hidden" name="atl_token" value="${action.xsrfToken!}">
    <p><label>Crowd base URL <input name="crowdDomainURL" value="${action.crowdDomainURL!}" size="60"></label></p>
    <#if action.connectorssSSOConfig?has_content>
    <table>
        <tr><th>Connector</th><th>SSO for Bamboo</th></tr>
        <#list action.connectorssSSOConfig?keys as idpId>
        <#assign connector = action.connectorssSSOConfigMap[idpId]>
        <tr>
            <td>${connector.idpName!idpId}</td>
            <td><input type="checkbox" name="ssoForbamboo_${idpId?index}" value="true"<#if connector.ssoForbamboo> checked</#if>></td>
        </tr>
        </#list>
    </table>
    </#if>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>

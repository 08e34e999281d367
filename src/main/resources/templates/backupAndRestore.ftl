<#ftl output_format="HTML">
<html>
<head><title>Backup and restore</title></head>
<body>
<h1>Backup and restore</h1>
<#list action.actionErrors as message><p class="error">${message}</p></#list>
<#list action.actionMessages as message><p class="message">${message}</p></#list>
<h2>Backup</h2>
<p><a id="backup" download="crowd-sso-configuration.json" href="data:application/json;charset=utf-8,${action.configurationsJson?url('UTF-8')}">Download the current configuration</a></p>
<h2>Restore</h2>
<form method="post" action="uploadconfiguration" enctype="multipart/form-data">
    <input type="hidden" name="atl_token" value="${action.xsrfToken!}">
    <p><label>Configuration file <input type="file" name="configFile"></label></p>
    <p><button type="submit">Restore</button></p>
</form>
<h2>Reset</h2>
<p><a id="reset" href="../samlsso/resetsettings?atl_token=${action.xsrfToken!?url('UTF-8')}">Clear all of the add-on's settings</a></p>
</body>
</html>

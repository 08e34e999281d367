<div class="crowd-sso-login">
    <button type="button" class="aui-button aui-button-primary" id="crowd-sso-button">SSO Login</button>
    <p><a href="#" id="crowd-sso-local-login">Log in with your username and password</a></p>
</div>

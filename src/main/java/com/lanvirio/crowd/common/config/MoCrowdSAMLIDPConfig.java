/*
 * Holds settings as two string-to-string maps, for domains and identity providers, plus an OAuth
 * flag; the setters store the given map references as they are, so callers share them.
 */
package com.lanvirio.crowd.common.config;

import java.util.HashMap;

public class MoCrowdSAMLIDPConfig {

    private HashMap<String, String> configuredDomains;
    private HashMap<String, String> configuredIdps;
    /**
     * Starts as FALSE, so getIsOAuth returns FALSE until a setter call replaces it; the setter
     * accepts null too.
     */
    private Boolean isOAuth=Boolean.FALSE;

    public HashMap<String, String> getConfiguredDomains() {
        return configuredDomains;
    }

    public void setConfiguredDomains(HashMap<String, String> configuredDomains) {
        this.configuredDomains = configuredDomains;
    }

    public HashMap<String, String> getConfiguredIdps() {
        return configuredIdps;
    }

    public void setConfiguredIdps(HashMap<String, String> configuredIdps) {
        this.configuredIdps = configuredIdps;
    }

    public Boolean getIsOAuth() {
        return isOAuth;
    }

    public void setIsOAuth(Boolean OAuth) {
        isOAuth = OAuth;
    }

    @Override
    public String toString() {
        return "MoCrowdSAMLIDPConfig [configuredDomains=" + configuredDomains + ", configuredIdps=" + configuredIdps
                + "]";
    }

}

/*
 * Describes which products one IdP serves and which domains and groups route to it, as a plain
 * bean. Setters store values as given, but each product getter runs the stored Boolean through
 * BooleanUtils.toBoolean, so a flag that was never set reads as false rather than null. The two
 * list fields get no such treatment and may be null.
 */
package com.lanvirio.crowd.common.config;

import java.util.ArrayList;

import org.apache.commons.lang.BooleanUtils;

/**
 * SSO settings of a single IdP.
 *
 */
public class MoCrowdConnectorSSOConfig {

    /**
     * The IdP id.
     */
    private String idpId;

    /**
     * The IdP Name
     */
    private String idpName;

    /**
     * The domains redirected to this IdP.
     */
    private ArrayList<String> idpRedirectDomains;

    /**
     * The groups redirected to this IdP.
     */
    private ArrayList<String> idpRedirectGroups;

    /**
     * The SSO for JIRA Software.
     */
    private Boolean ssoForJIRASoftware;

    /**
     * The SSO for JIRA ServiceDesk.
     */
    private Boolean ssoForJSD;

    /**
     * The SSO for Confluence.
     */
    private Boolean ssoForConfluence;

    /**
     * The SSO for Fisheye.
     */
    private Boolean ssoForFisheye;

    /**
     * The SSO for Bitbucket.
     */
    private Boolean ssoForBitbucket;

    /**
     * The SSO for Bamboo.
     */
    private Boolean ssoForbamboo;

    public String getIdpId() {
        return idpId;
    }

    public void setIdpId(String idpId) {
        this.idpId = idpId;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    /**
     * Returns the stored list itself, not a copy. It is null until a setter supplies one, and a
     * caller adding to it changes this object.
     */
    public ArrayList<String> getIdpRedirectDomains() {
        return idpRedirectDomains;
    }

    public void setIdpRedirectDomains(ArrayList<String> idpRedirectDomains) {
        this.idpRedirectDomains = idpRedirectDomains;
    }

    public ArrayList<String> getIdpRedirectGroups() {
        return idpRedirectGroups;
    }

    public void setIdpRedirectGroups(ArrayList<String> idpRedirectGroups) {
        this.idpRedirectGroups = idpRedirectGroups;
    }

    /**
     * BooleanUtils.toBoolean maps null and FALSE to false and TRUE to true, so this never returns
     * null and unboxing the result cannot throw.
     */
    public Boolean getSsoForJIRASoftware() {
        return BooleanUtils.toBoolean(ssoForJIRASoftware);
    }

    /**
     * Stores null as given; only the getter converts it, so the field itself can still be null.
     */
    public void setSsoForJIRASoftware(Boolean ssoForJIRASoftware) {
        this.ssoForJIRASoftware = ssoForJIRASoftware;
    }

    public Boolean getSsoForJSD() {
        return BooleanUtils.toBoolean(ssoForJSD);
    }

    public void setSsoForJSD(Boolean ssoForJSD) {
        this.ssoForJSD = ssoForJSD;
    }

    public Boolean getSsoForConfluence() {
        return BooleanUtils.toBoolean(ssoForConfluence);
    }

    public void setSsoForConfluence(Boolean ssoForConfluence) {
        this.ssoForConfluence = ssoForConfluence;
    }

    public Boolean getSsoForFisheye() {
        return BooleanUtils.toBoolean(ssoForFisheye);
    }

    public void setSsoForFisheye(Boolean ssoForFisheye) {
        this.ssoForFisheye = ssoForFisheye;
    }

    public Boolean getSsoForBitbucket() {
        return BooleanUtils.toBoolean(ssoForBitbucket);
    }

    public void setSsoForBitbucket(Boolean ssoForBitbucket) {
        this.ssoForBitbucket = ssoForBitbucket;
    }

    public Boolean getSsoForbamboo() {
        return BooleanUtils.toBoolean(ssoForbamboo);
    }

    public void setSsoForbamboo(Boolean ssoForbamboo) {
        this.ssoForbamboo = ssoForbamboo;
    }

    @Override
    public String toString() {
        // Prints the raw fields, not the getters, so an unset flag shows as null here while its
        // getter reports false. The last label reads ssoForBamboo, though the field is named
        // ssoForbamboo.
        return "MoCrowdConnectorSSOConfig [idpId=" + idpId + ", idpName=" + idpName + ", idpRedirectDomains="
                + idpRedirectDomains + ", idpRedirectGroups=" + idpRedirectGroups + ", ssoForJIRASoftware="
                + ssoForJIRASoftware + ", ssoForJSD=" + ssoForJSD + ", ssoForConfluence=" + ssoForConfluence
                + ", ssoForFisheye=" + ssoForFisheye + ", ssoForBitbucket=" + ssoForBitbucket + ", ssoForBamboo="
                + ssoForbamboo + "]";
    }

}

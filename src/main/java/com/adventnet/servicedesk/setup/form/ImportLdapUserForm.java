/*
 * Carries one LDAP adapter's settings, and the list of adapters ticked for deletion, between a
 * Struts form and its action. Every field is a String with a plain accessor pair, so flags and
 * types arrive as unparsed text. Only checkbox starts with a value, and all other fields are null
 * until they are set.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * An LDAP adapter (directory server, bind user, search base and filter, the attributes that hold
 * the login name, the mail address and the distinguished name) and the adapters chosen for delete.
 */
public class ImportLdapUserForm extends ActionForm {

    /**
     * Held as text like the rest. The form neither generates nor checks it.
     */
    private String ldapId;
    private String domainController;
    private String ldapDomainName;
    private String userName;
    /**
     * Stored and returned exactly as it was set.
     */
    private String userPassword;
    private String baseDn;
    private String searchFilter;
    private String initialContextFactory;
    /**
     * The three attribute names are plain text. The form does not check that they are set or that
     * they differ.
     */
    private String loginAttribute;
    private String mailAttribute;
    private String dnAttribute;
    private String ldapType;
    private String securityAuthentication;
    /**
     * A flag held as text. The form gives no value a boolean meaning, so readers must agree on the
     * strings they test.
     */
    private String isSecured;
    private String accountName;
    /**
     * Starts as an empty array, so getCheckbox returns a zero-length array rather than null until
     * a setter call replaces it.
     */
    private String[] checkbox = new String[0];

    public String getLdapId() {
        return ldapId;
    }

    public void setLdapId(String ldapId) {
        this.ldapId = ldapId;
    }

    public String getDomainController() {
        return domainController;
    }

    public void setDomainController(String domainController) {
        this.domainController = domainController;
    }

    public String getLdapDomainName() {
        return ldapDomainName;
    }

    public void setLdapDomainName(String ldapDomainName) {
        this.ldapDomainName = ldapDomainName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    public void setInitialContextFactory(String initialContextFactory) {
        this.initialContextFactory = initialContextFactory;
    }

    public String getLoginAttribute() {
        return loginAttribute;
    }

    public void setLoginAttribute(String loginAttribute) {
        this.loginAttribute = loginAttribute;
    }

    public String getMailAttribute() {
        return mailAttribute;
    }

    public void setMailAttribute(String mailAttribute) {
        this.mailAttribute = mailAttribute;
    }

    public String getDnAttribute() {
        return dnAttribute;
    }

    public void setDnAttribute(String dnAttribute) {
        this.dnAttribute = dnAttribute;
    }

    public String getLdapType() {
        return ldapType;
    }

    public void setLdapType(String ldapType) {
        this.ldapType = ldapType;
    }

    public String getSecurityAuthentication() {
        return securityAuthentication;
    }

    public void setSecurityAuthentication(String securityAuthentication) {
        this.securityAuthentication = securityAuthentication;
    }

    public String getIsSecured() {
        return isSecured;
    }

    public void setIsSecured(String isSecured) {
        this.isSecured = isSecured;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String[] getCheckbox() {
        return checkbox;
    }

    /**
     * Stores the given array itself, not a copy, and accepts null, which undoes the empty-array
     * default above. getCheckbox then hands out that same array, so a caller that changes its
     * elements changes the form's state.
     */
    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }
}

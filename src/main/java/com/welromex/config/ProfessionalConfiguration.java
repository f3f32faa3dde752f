package com.welromex.config;

import com.welromex.xsltextn.ExtensionElementCreator;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

/**
 * The configuration layer that holds the license checks on which the Enterprise Edition
 * configuration builds. No license is shipped with this product and none can be made, so a
 * search for a license always ends without one: every check of a licensed feature fails with a
 * LicenseException that names the feature, and every test of a licensed feature answers false.
 */
public abstract class ProfessionalConfiguration extends Configuration {

    /**
     * Reason code of a LicenseException raised because no license was found
     */
    private static final int LICENSE_NOT_FOUND = 1;

    /**
     * Reason code of a LicenseException raised because the license lacks a feature
     */
    private static final int FEATURE_NOT_LICENSED = 2;

    /**
     * Set when a search for a license has failed, so that later tests do not search again
     */
    private boolean licenseNotFound = false;

    /**
     * The creators of extension instructions, one for each namespace
     */
    private final Map<NamespaceUri, ExtensionElementCreator> extensionElementCreators = new HashMap<>();

    /**
     * Create a configuration, with the creators of the built-in extension instructions registered
     */

    protected ProfessionalConfiguration() {
        declareBuiltInExtensionElementNamespaces();
    }

    /**
     * Register the creators of the built-in extension instructions, one for each of their namespaces
     */

    protected abstract void declareBuiltInExtensionElementNamespaces();

    /**
     * Register the creator of the extension instructions in a namespace, replacing any earlier one
     *
     * @param namespace the namespace of the instructions
     * @param creator   the creator of their style elements
     * @throws XPathException if the creator cannot be registered
     */

    public void setExtensionElementCreator(NamespaceUri namespace, ExtensionElementCreator creator) throws XPathException {
        extensionElementCreators.put(namespace, creator);
    }

    /**
     * Get the creator of the extension instructions in a namespace
     *
     * @param namespace the namespace of the instructions
     * @return the creator, or null if none is registered for the namespace
     */

    public ExtensionElementCreator getExtensionElementCreator(NamespaceUri namespace) {
        return extensionElementCreators.get(namespace);
    }

    /**
     * Ask whether an earlier search for a license failed
     *
     * @return true if a license was looked for and not found
     */

    protected boolean isLicenseNotFound() {
        return licenseNotFound;
    }

    /**
     * Ask whether a license has been loaded. None ever is, since loadLicense finds none.
     *
     * @return true if a license is loaded
     */

    protected boolean isLicenseFound() {
        return false;
    }

    /**
     * Search for a license even though an earlier search failed
     *
     * @throws LicenseException if no license is found
     */

    protected void forceLoadLicense() throws LicenseException {
        licenseNotFound = false;
        loadLicense();
    }

    /**
     * Search for a license. No license is shipped and none can be made, so the search finds none,
     * records the failure, and reports it.
     *
     * @throws LicenseException as no license is found
     */

    protected void loadLicense() throws LicenseException {
        licenseNotFound = true;
        throw new LicenseException("No license file found", LICENSE_NOT_FOUND);
    }

    /**
     * Record the features granted by a newly loaded license
     */

    protected abstract void setLicensedFeatures();

    /**
     * Test a feature against the features granted by the loaded license
     *
     * @param feature the feature bits requested
     * @return true if the license grants the feature
     */

    protected abstract boolean testFeature(int feature);

    /**
     * Ask whether a feature is licensed. A license is looked for on the first call; once the
     * search has failed, the answer is false without searching again.
     *
     * @param feature the feature bits requested
     * @return true if the feature is licensed
     */

    @Override
    public boolean isLicensedFeature(int feature) {
        if (!isLicenseFound()) {
            if (isLicenseNotFound()) {
                return false;
            }
            try {
                loadLicense();
            } catch (LicenseException err) {
                return false;
            }
        }
        return testFeature(feature);
    }

    /**
     * Throw an exception naming the functionality if the loaded license lacks a feature
     *
     * @param feature the feature bits requested
     * @param name    the name of the functionality, for the error message
     * @throws LicenseException if the feature is not licensed
     */

    protected void reportIfMissingLicenseFeature(int feature, String name) throws LicenseException {
        if (!testFeature(feature)) {
            throw new LicenseException("The license does not allow use of " + name, FEATURE_NOT_LICENSED);
        }
    }

    /**
     * Register a package-local license carried by a compiled schema or package. Such a license is
     * accepted only once its signature is verified, and no key to verify it exists, so none is
     * registered.
     *
     * @param dmk the encoded license
     * @return the id of the registered license: always -1, meaning that there is none
     */

    public int registerLocalLicense(String dmk) {
        return -1;
    }

    /**
     * Ask whether a package-local license allows a feature. No local license is ever registered,
     * so none allows anything.
     *
     * @param localLicenseId the id of the local license, or -1 for none
     * @param feature        the feature bits requested
     * @return true if the local license allows the feature
     */

    protected boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return false;
    }

    /**
     * Get the value of a property of the loaded license
     *
     * @param name the property name, for example "SAV"
     * @return the value, or null if no license is loaded
     */

    protected String getFeature(String name) {
        return null;
    }

    /**
     * Get the value of a property of the loaded license, as the engine asks for it
     *
     * @param name the property name, for example "DMK"
     * @return the value, or null if no license is loaded
     */

    @Override
    public String getLicenseFeature(String name) {
        return getFeature(name);
    }
}

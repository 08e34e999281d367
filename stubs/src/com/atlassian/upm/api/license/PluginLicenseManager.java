/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The add-on's licence, or none when it has none. */
    Option<PluginLicense> getLicense();
}

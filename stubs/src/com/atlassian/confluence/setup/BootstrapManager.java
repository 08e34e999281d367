/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
    File getLocalHome();
}

/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.confluence.security.websudo;

public class DefaultWebSudoManager {
}

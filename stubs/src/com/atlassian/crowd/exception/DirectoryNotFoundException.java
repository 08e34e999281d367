/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(Long directoryId) {
        super("Directory <" + directoryId + "> not found");
    }
}

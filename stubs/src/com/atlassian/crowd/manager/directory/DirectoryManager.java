/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.model.user.User;

public interface DirectoryManager {
    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    /** The user of that name in the directory, or null when it has none. */
    User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException;
}

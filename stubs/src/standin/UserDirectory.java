/* Stand-in for Bamboo's user directory (Crowd's embedded services): users and groups from a data file. */
package standin;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One directory with its users (name, password, admin or not, groups) and groups, as
 * users.json lists them. Users are looked up by name, which may be an email address.
 */
public class UserDirectory implements CrowdService, DirectoryManager, Directory {
    private final JSONObject data;

    public UserDirectory(Path usersFile) throws IOException {
        data = new JSONObject(new String(Files.readAllBytes(usersFile), StandardCharsets.UTF_8));
    }

    @Override
    public Long getId() {
        return data.getJSONObject("directory").getLong("id");
    }

    @Override
    public String getName() {
        return data.getJSONObject("directory").getString("name");
    }

    private JSONObject user(String name) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("name").equals(name)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    public boolean checkPassword(String name, String password) {
        JSONObject user = user(name);
        return user != null && user.getString("password").equals(password);
    }

    public boolean isAdmin(String name) {
        JSONObject user = user(name);
        return user != null && user.optBoolean("admin");
    }

    @Override
    public <T> Iterable<T> search(EntityQuery<T> query) {
        // Only group searches are answered, by name prefix; a user search gives an empty result in
        // this stub, unlike Crowd, which returns the matching users.
        List<T> found = new ArrayList<T>();
        String prefix = query.getSearchRestriction() == null ? "" : query.getSearchRestriction().getPrefix();
        if (query.getEntityDescriptor().getEntityType() == EntityDescriptor.Type.GROUP) {
            for (Object name : data.getJSONArray("groups")) {
                if (found.size() < query.getMaxResults() && name.toString().startsWith(prefix)) {
                    found.add(query.getReturnType().cast(group(name.toString())));
                }
            }
        }
        return found;
    }

    @Override
    public <T> Iterable<T> search(MembershipQuery<T> query) {
        List<T> found = new ArrayList<T>();
        JSONObject user = user(query.getEntityNameToMatch());
        if (user != null && query.getEntityToMatch().getEntityType() == EntityDescriptor.Type.USER
                && query.getEntityToReturn().getEntityType() == EntityDescriptor.Type.GROUP) {
            for (Object name : user.getJSONArray("groups")) {
                if (found.size() < query.getMaxResults()) {
                    found.add(query.getReturnType().cast(group(name.toString())));
                }
            }
        }
        return found;
    }

    private static Group group(final String name) {
        return new Group() {
            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        if (directoryId != getId()) {
            throw new DirectoryNotFoundException(directoryId);
        }
        return this;
    }

    @Override
    public User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        // An unknown user gives null in this stub, unlike Crowd's DirectoryManager, which throws
        // UserNotFoundException.
        if (user(userName) == null) {
            return null;
        }
        return new User() {
            @Override
            public String getName() {
                return userName;
            }
        };
    }
}

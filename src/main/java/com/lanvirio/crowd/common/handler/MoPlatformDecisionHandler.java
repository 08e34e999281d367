package com.lanvirio.crowd.common.handler;

import com.lanvirio.crowd.common.servlet.utils.MoBambooUtils;
import com.lanvirio.crowd.common.servlet.utils.MoBitbucketUtils;
import com.lanvirio.crowd.common.servlet.utils.MoConfluenceUtils;
import com.lanvirio.crowd.common.servlet.utils.MoJiraUtils;
import com.lanvirio.crowd.common.servlet.utils.MoPlatformUtils;
import com.lanvirio.crowd.common.servlet.utils.MofisheyeUtils;

/**
 * Picks the platform utilities for the platform named by the "my.plugin.platform" text.
 */
public class MoPlatformDecisionHandler {

    /**
     * Names are matched exactly, in lowercase. Any other name, null included, gives null.
     */
    public static MoPlatformUtils getPlatFormUtils(String platform) {
        if ("jira".equals(platform)) {
            return new MoJiraUtils();
        } else if ("confluence".equals(platform)) {
            return new MoConfluenceUtils();
        } else if ("bitbucket".equals(platform)) {
            return new MoBitbucketUtils();
        } else if ("bamboo".equals(platform)) {
            return new MoBambooUtils();
        } else if ("fisheye".equals(platform)) {
            return new MofisheyeUtils();
        }
        return null;
    }
}

/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.bamboo.ww2;

import com.opensymphony.xwork2.ActionSupport;

public class BambooActionSupport extends ActionSupport {
}

/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    boolean isValid();

    Option<?> getError();

    boolean isEvaluation();

    boolean isSubscription();

    Option<Integer> getEdition();

    Option<DateTime> getExpiryDate();
}

/*
 * A selectable space; toSession combines it with account credentials into the AjaxSession that
 * alarms are sent under.
 */
package com.calvatra;

final class AjaxSpace {
    final String id;
    final String name;

    AjaxSpace(String id, String name) {
        this.id = id;
        this.name = name;
    }

    AjaxSession toSession(AjaxAccount account) {
        return new AjaxSession(account.email, account.sessionToken, account.userHexId,
                account.deviceId, id, name);
    }
}

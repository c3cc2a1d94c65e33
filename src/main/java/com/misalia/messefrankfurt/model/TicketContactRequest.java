/*
 * Immutable value object carrying a language code, a name and a password for a ticket contact
 * request.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

public class TicketContactRequest {

    private final String lang;
    private final String name;
    private final String password;

    public TicketContactRequest(String lang, String name, String password) {
        this.lang = lang;
        this.name = name;
        this.password = password;
    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing name or password makes this false;
     * the language is not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(password);
    }

}

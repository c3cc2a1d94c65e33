/*
 * Models an error or status result as an action code, a result code, an entity name and a message,
 * plus an optional HTTP status code. Callers build one with a constructor and may adjust it with
 * the setters. buildMessage turns it into user-facing text by combining the localized text for the
 * code with the localized text for the action. The static isError and isWarning helpers classify a
 * possibly null instance by whether its code is NO_ERROR.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.R;

public class Error {

    // Standard error codes
    public static final int NO_ERROR = 0;
    public static final int HTTP_ERROR = 1;
    public static final int HTTP_ERROR_TIMEOUT = 2;
    public static final int DB_ERROR = 3;

    // Data and configuration status codes
    public static final int NO_DATA = 0x00010000;
    public static final int NO_CONFIG = 0x00020000;
    public static final int APP_IS_DEPRECATED = 0x00040000;
    public static final int DATA_UPDATE_AVAILABLE = 0x00100000;
    public static final int FAIR_UPGRADE = 0x00080000;

    // Custom error codes
    public static final int SERVER_TIMEOUT = 0x00000198;

    // Action codes
    public static final int ACTION_MASK = 0xFF00;
    public static final int ACTION_REQUEST = 0x0100;
    public static final int ACTION_RESPONSE = 0x0200;
    public static final int ACTION_PARSE = 0x0300;
    public static final int ACTION_CREATE = 0x0400;
    public static final int ACTION_LOAD = 0x0500;
    public static final int ACTION_SEARCH = 0x0600;
    public static final int ACTION_STORE = 0x0700;

    private int action;
    private int code;
    /**
     * Stays "" with the constructors that take no entity; the others store whatever is passed,
     * null included.
     */
    private String entity = "";
    private final String message;

    /**
     * Left at 0 when neither a constructor nor the setter supplies an HTTP status.
     */
    private int httpStatusCode;

    public Error(int action, int code, String entity, String message) {
        this.action = action;
        this.code = code;
        this.entity = entity;
        this.message = message;
    }

    public Error(int action, int code, String entity, String message, int httpStatusCode) {
        this.action = action;
        this.code = code;
        this.entity = entity;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Both constructors without a code argument set the code to HTTP_ERROR.
     */
    public Error(int action, String message) {
        this.code = Error.HTTP_ERROR;
        this.action = action;
        this.message = message;
    }

    public Error(int action, String message, int httpStatusCode) {
        this.code = Error.HTTP_ERROR;
        this.action = action;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setEntity(String s) {
        this.entity = s;
    }

    /**
     * Returns "" for a null error. Otherwise it starts with the code's text and, only when the
     * action maps to a text, appends a blank line and error_message formatted with the action text
     * and the entity. For example, code NO_DATA with action 0x0500 gives the no-data text, two
     * newlines, then the message built from the load text. A code with no text, such as
     * HTTP_ERROR, yields only the part after the newlines.
     */
    public static String buildMessage(Context context, Error error) {
        String message = "";
        if (error != null) {
            message = getErrorText(context, error.code);
            String actionSt = getActionText(context,error.action);
            String e = error.entity;
            if (!TextUtils.isEmpty(actionSt)) {
                message += "\n\n" + context.getString(R.string.error_message, actionSt, e);
            }
        }

        return message;
    }

    /**
     * Compares the code exactly, so only NO_DATA, NO_CONFIG and APP_IS_DEPRECATED produce text;
     * every other code, or an OR of these flags, gives "".
     */
    public static String getErrorText(Context context, int code) {
        int resId = 0;
        switch (code) {
            case NO_DATA:
                resId = R.string.error_no_data;
                break;
            case NO_CONFIG:
                resId = R.string.error_no_config;
                break;
            case APP_IS_DEPRECATED:
                resId = R.string.app_deprecated;
                break;
            default:
                break;
        }

        return (resId != 0) ? context.getString(resId) : "";
    }

    public static String getActionText(Context context, int code) {
        int resId = 0;
        int action = code & ACTION_MASK;
        switch (action) {
            case ACTION_REQUEST:
                resId = R.string.action_request;
                break;
            case ACTION_RESPONSE:
                resId = R.string.action_response;
                break;
            case ACTION_PARSE:
                resId = R.string.action_parse;
                break;
            case ACTION_CREATE:
                resId = R.string.action_create;
                break;
            case ACTION_LOAD:
                resId = R.string.action_load;
                break;
            case ACTION_SEARCH:
                resId = R.string.action_search;
                break;
            case ACTION_STORE:
                resId = R.string.action_store;
                break;
            default:
                break;
        }

        return (resId != 0) ? context.getString(resId) : "";
    }

    /**
     * Any nonzero code counts as an error, including the data and configuration status codes.
     */
    public boolean isError() {
        return code != NO_ERROR;
    }

    public int getCode() {
        return code;
    }

    public void setHttpStatusCode(int code) {
        this.httpStatusCode = code;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public static boolean isError(Error error) {
        return error != null && error.isError();
    }

    /**
     * True only for a non-null instance whose code is NO_ERROR.
     */
    public static boolean isWarning(Error warning) {
        return warning != null && !warning.isError();
    }

    public void setCode(int code) {
        this.code = code;
    }
    public String getMessage() {
        return message;
    }
}

package com.selnoto.tempo.orgmapping.exception;

import com.selnoto.tempo.orgmapping.util.Utils;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Carries a message code of MessageCodes and its parameters, so that callers can show the bundle
 * text while the log keeps the plain message.
 */
public class OrganizationMappingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    private final Object[] params;

    public OrganizationMappingException(String code, String message) {
        this(code, message, null, null);
    }

    public OrganizationMappingException(String code, String message, Throwable cause) {
        this(code, message, cause, null);
    }

    public OrganizationMappingException(String code, String message, Object[] params) {
        this(code, message, null, params);
    }

    public OrganizationMappingException(String code, String message, Throwable cause, Object[] params) {
        super(message, cause);
        this.code = code;
        this.params = params;
    }

    /**
     * Returns the bundle text of the code, with the parameters filled in.
     */
    public String getLocalisedErrorMessage(ResourceBundleMessageSource messageSource, Locale locale) {
        return Utils.getMessageResourceString(messageSource, code, params, locale);
    }
}

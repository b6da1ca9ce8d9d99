/*
 * Checks that Utils.getMessageResourceString, both with explicit arguments and locale and without
 * them, returns the code wrapped in "???" on each side when the orgmapping-messages bundle does
 * not have it.
 */
package com.selnoto.tempo.orgmapping.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.ResourceBundleMessageSource;

public class UtilsTest {

    @Test
    public void missingMessageFallsBackToTheCode() {
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("orgmapping-messages");
        assertEquals("???no.such.code???", Utils.getMessageResourceString(messages, "no.such.code", null, Locale.ENGLISH));
        assertEquals("???no.such.code???", Utils.getMessageResourceString(messages, "no.such.code"));
    }
}

/*
 * Covers the realm endpoints: creating a realm with POST /realms, listing realms with GET /realms,
 * and refusing a realm the directory already has or one created earlier. Every answer is a 200
 * response whose outcome sits in success_message or error_message.
 */
package com.selnoto.tempo.orgmapping.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OrganizationRealmControllerTest extends ControllerTestBase {

    @Test
    public void createdRealmIsListed() throws Exception {
        Map<String, Object> created = call(post("/realms").param("realmID", "finance"));
        assertEquals("Realm finance created successfully.", created.get("success_message"));

        List<?> realms = (List<?>) call(get("/realms")).get("realms");
        assertTrue(realms.contains("finance"));
    }

    @Test
    public void realmOfTheDirectoryIsRefused() throws Exception {
        // The directory file already has users in realm lab, such as lab\erin, so creating lab is
        // refused with its own message.
        Map<String, Object> answer = call(post("/realms").param("realmID", "lab"));
        assertEquals("Realm lab already exists in the security provider.", answer.get("error_message"));
    }

    @Test
    public void realmCreatedTwiceIsRefused() throws Exception {
        call(post("/realms").param("realmID", "legal"));
        // The first call stored legal, so this one hits the duplicate check and carries no
        // success_message.
        Map<String, Object> answer = call(post("/realms").param("realmID", "legal"));
        assertEquals("Realm legal already exists.", answer.get("error_message"));
        assertEquals(null, answer.get("success_message"));
    }
}

/*
 * Stand-in for the host platform's sign-in (not the real one, and no authentication): the
 * signed-in user is the one the singleLogin cookie names, URL-decoded; its roles are those the
 * directory file assigns it. Without the cookie there is no ApplicationState.
 */
package org.selnoto.tempo.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.AxisFault;
import org.selnoto.tempo.security.ws.RBACQueryClient;

public class ApplicationState {

    private final String userName;

    private ApplicationState(String userName) {
        this.userName = userName;
    }

    public static ApplicationState getCurrentInstance(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals("singleLogin")) {
                    try {
                        return new ApplicationState(URLDecoder.decode(cookie.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    public User getCurrentUser() {
        try {
            return new User(userName, new RBACQueryClient().getAssignedRoles(userName));
        } catch (AxisFault e) {
            throw new IllegalStateException(e);
        }
    }
}

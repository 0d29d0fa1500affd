package com.connection.auth2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import auth.AuthToken;

/** The second-factor methods of a login. */
public final class AuthMethods {

    private AuthMethods() {
    }

    /** The method in use now and all the methods the user has. */
    public static class Selection {
        private final AuthToken currentAuth;
        private final List<AuthToken> authList;

        public Selection(AuthToken currentAuth, List<AuthToken> authList) {
            this.currentAuth = currentAuth;
            this.authList = authList == null ? Collections.<AuthToken>emptyList() : new ArrayList<>(authList);
        }

        public AuthToken getCurrentAuth() {
            return currentAuth;
        }

        public List<AuthToken> getAuthList() {
            return Collections.unmodifiableList(authList);
        }
    }
}

// Stand-in for com.google.android.gms.plus.Plus (Google+ API in Play services): the API, its scopes and entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Unlike Play services, the options builder has no addActivityTypes, so PlusOptions carries
 * nothing.
 */
public final class Plus {

    public static final Api<PlusOptions> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}

/*
 * Stand-in for the sign-in SDK's callback manager (see SocialSdk). LoginActivity creates one with
 * Factory.create() and hands it every activity result, so that a sign-in screen opened by the SDK
 * could report back. No sign-in is ever started here, so no result belongs to it: each one is
 * reported as not handled.
 */
package app.social;

import android.content.Intent;

public interface LoginCallbacks {

    /**
     * Returns true when the result came from a sign-in the SDK started.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static LoginCallbacks create() {
            return new LoginCallbacks() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

package push;

import core.App;

/** Sends the push token to the radio server, so it can reach the app while it is away */
public final class TokenRegistrar {

    private TokenRegistrar() {
    }

    public static void register(String token) {
        // Goes through the app's one session, so App.instance must be set first.
        App.instance.session.registerToken(token);
    }
}

/*
 * STAND-IN for signing in: this program has no sign-in screen, and the sign-in service can't be
 * had here. It stores the backend stand-in's seeded session (tokens, language) through
 * PrefManager, as a sign-in screen would after the server accepted the user.
 */
package signin;

import android.content.Context;

import com.norlaren.attausiladmin.hlp.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn {

    public static void signIn(Context context, JSONObject session) throws JSONException {
        new PrefManager(context).setLogin(session.getString("bearer_token"),
                session.getString("user_token"), session.getString("language"));
    }
}

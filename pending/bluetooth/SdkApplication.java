package bluetooth;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import tool_configuration.call.g_2;

import chat3.b_2;

import java.util.ArrayList;
import java.util.Arrays;

import sdk.client.d_2;
import sdk.client.k_2;
import sdk.client.p_2;
import sdk.client.q_2;

import call.h_2;

import app.modules.core.c_2;
import app.modules.core.e_2;
import app.modules.core.f_2;

/**
 * All four e_2 callbacks are empty, so module events are ignored.
 */
public class SdkApplication extends Application implements e_2 {

    private static final String TAG = "ContentValues";

    private static void registerCallHandler(h_2 callHandler) {
        callHandler.c(new g_2());
    }

    private static void registerChatHandler(b_2 chatHandler) {
        chatHandler.c(new g6.g_2());
    }

    private static void configureCallBuilder(k5.i_2.a_2 builder) {
        builder.b(callHandler -> registerCallHandler(callHandler));
        builder.d(chatHandler -> registerChatHandler(chatHandler));
    }

    private static void registerSecondCallHandler(h_2 callHandler) {
        callHandler.c(new g_2());
    }

    private static void registerSecondChatHandler(b_2 chatHandler) {
        chatHandler.c(new g6.g_2());
    }

    private static void configureSecondBuilder(k5.i_2.a_2 builder) {
        builder.b(callHandler -> registerSecondCallHandler(callHandler));
        builder.d(chatHandler -> registerSecondChatHandler(chatHandler));
    }

    private static void logConnectionError(String error) {
        Log.e(TAG, "Unable to connect PrivatorSDK with error: " + error);
    }

    @Override
    public void a(c_2 module) {
    }

    @Override
    public void b(c_2 module, Throwable throwable) {
    }

    @Override
    public void c(c_2 module) {
    }

    @Override
    public void d(c_2 module, f_2 moduleStatus) {
    }

    public void initSdk(Context context, String gMail, String accessToken, String startCallUserId) {
        new d_2.a_2( "APP_ID_PLACEHOLDER" , ii.b_2.b_3.a, ii.c_2.a_2.a)
                .c(tools -> configureCallBuilder(tools))
                .b();

        // This built configuration is the one handed to k5.c_2.I().f before login runs.
        k5.c_2.I().f( new d_2.a_2( "APP_ID_PLACEHOLDER", ii.b_2.b_3.a, ii.c_2.a_2.a)
                .c(tools -> configureSecondBuilder(tools))
                .b());
        // Login comes after the configuration above is set.
        login(context,gMail,accessToken,startCallUserId);
    }

    public void login(Context context, String gMail, String accessToken, String startCallUserId) {
        // Ignores the requested userId and always returns the token passed to login,
        // synchronously.
        k5.a_2 accessTokenProvider = new k5.a_2() {
            @Override
            public void a(String userId, k_2<String> callback) {
                Log.e("log_access_token" ,"log_access_token for userID " + userId + ",startCallUserId: " + startCallUserId );
                callback.success(accessToken);
            }
        };
        q_2 sessionObserver = new q_2() {
            @Override
            public void a(p_2 session) {
                // Session authenticated for the given user
                Log.d(TAG, "onSessionAuthenticated for user " + session.c());
            }

            @Override
            public void b(p_2 session, Error error) {
                // Session error for the given user and related error
                Log.e(TAG, "onSessionError for user " + session.c() + " with error: " + error.getMessage());
            }

            @Override
            public void c(p_2 session) {
                // Authenticating the given user
                Log.d(TAG, "onSessionAuthenticating for user " + session.c());
            }
        };
        // gMail serves as the session's user id.
        p_2 session = new p_2(gMail, accessTokenProvider, sessionObserver);
        Log.e("log_user","log_user for userID " + gMail + ",startCallUserId: " + startCallUserId );
        // Connection errors are only logged through logConnectionError.
        k5.c_2.I().h(session, error -> logConnectionError(error));
        // TextUtils.isEmpty also covers null. The call starts right after h returns, without
        // waiting for the session to authenticate.
        if (!TextUtils.isEmpty(startCallUserId)) {
            startCall(context,startCallUserId);
        }
    }

    public void startCall(Context context, String userId) {
        Log.e("log_user_start_call","log_user for startCallUserId: " + userId);
        // The call targets exactly one user.
        p5.a_2 launcherIntent = new p5.a_2.a_3().d(context).b(new ArrayList<>(Arrays.asList(userId)))
                .a();
            try {
                // Launch failures are only logged. Appending "" keeps a null message from reaching
                // Log.e.
                context.startActivity(launcherIntent);
            } catch (Exception e) {
                Log.e("startCall", e.getMessage()+ "");
            }
    }
}

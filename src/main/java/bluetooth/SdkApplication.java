/*
 * Application subclass that sets up the PrivatorSDK client for a production EU deployment, opens a
 * user session and, when a target id is given, launches an audio/video call. initSdk builds a
 * tools configuration in which the call and chat tools each receive a simple configuration object,
 * initializes the SDK with it, and then calls login. login wraps the given access token in a
 * provider, observes session events only to log them, opens the session and may start the call.
 * startCall builds a launcher intent for the given user and starts it from the supplied context,
 * logging instead of throwing when that fails.
 */
package bluetooth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import tool_configuration.call.SimpleCallConfiguration;

import chat3.ChatCallback;

import configuration.SimpleChatConfiguration;

import java.util.ArrayList;
import java.util.Arrays;

import sdk.client.AccessTokenProvider;
import sdk.client.Callback;
import sdk.client.PrivatorSDK;
import sdk.client.SdkConfiguration;
import sdk.client.Session;
import sdk.client.SessionObserver;
import sdk.client.ToolsConfiguration;
import sdk.client.ToolsConfigurationBlock;

import app.auth.Deployment;
import app.auth.Region;
import app.launcher.PrivatorLauncherIntent;

import call.CallConfigurationBuilder;

import app.modules.core.Module;
import app.modules.core.ModuleObserver;
import app.modules.core.ModuleStatus;

/**
 * All four ModuleObserver callbacks are empty, so module events are ignored.
 */
public class SdkApplication extends Application implements ModuleObserver {

    private static final String TAG = "ContentValues";

    /**
     * Gives the call tool a new SimpleCallConfiguration; registerSecondCallHandler does the same,
     * so both tool setups produce identical configurations.
     */
    private static void registerCallHandler(CallConfigurationBuilder callHandler) {
        callHandler.setConfiguration(new SimpleCallConfiguration());
    }

    private static void registerChatHandler(ChatCallback chatHandler) {
        chatHandler.onChatInfo(new SimpleChatConfiguration());
    }

    /**
     * Registers the call and chat tool callbacks on the tools builder, each delegating to the
     * matching helper above.
     */
    private static void configureCallBuilder(ToolsConfiguration.ToolsConfigurationBuilder builder) {
        builder.callConfiguration(callHandler -> registerCallHandler(callHandler));
        builder.chatConfiguration(chatHandler -> registerChatHandler(chatHandler));
    }

    private static void registerSecondCallHandler(CallConfigurationBuilder callHandler) {
        callHandler.setConfiguration(new SimpleCallConfiguration());
    }

    private static void registerSecondChatHandler(ChatCallback chatHandler) {
        chatHandler.onChatInfo(new SimpleChatConfiguration());
    }

    /**
     * Same wiring as configureCallBuilder but through the second pair of helpers; this is the
     * variant used by the configuration passed to initialize.
     */
    private static void configureSecondBuilder(ToolsConfiguration.ToolsConfigurationBuilder builder) {
        builder.callConfiguration(callHandler -> registerSecondCallHandler(callHandler));
        builder.chatConfiguration(chatHandler -> registerSecondChatHandler(chatHandler));
    }

    /**
     * Serves as the error callback of openSession and only logs; it neither retries nor stops the
     * call that login may start.
     */
    private static void logConnectionError(String error) {
        Log.e(TAG, "Unable to connect PrivatorSDK with error: " + error);
    }

    @Override
    public void onReady(Module module) {
    }

    @Override
    public void onError(Module module, Throwable throwable) {
    }

    @Override
    public void onDisconnected(Module module) {
    }

    @Override
    public void onStatusChanged(Module module, ModuleStatus moduleStatus) {
    }

    public void initSdk(Context context, String gMail, String accessToken, String startCallUserId) {
        new SdkConfiguration.SdkConfigurationBuilder( "APP_ID_PLACEHOLDER" , Deployment.Production.INSTANCE, Region.Eu.INSTANCE)
                .tools((ToolsConfigurationBlock) tools -> configureCallBuilder(tools))
                .build();

        // This built configuration is the one handed to PrivatorSDK.getInstance().initialize before login runs.
        PrivatorSDK.getInstance().initialize( new SdkConfiguration.SdkConfigurationBuilder( "APP_ID_PLACEHOLDER", Deployment.Production.INSTANCE, Region.Eu.INSTANCE)
                .tools((ToolsConfigurationBlock) tools -> configureSecondBuilder(tools))
                .build());
        // Initialization must come first because login opens the session through the same
        // PrivatorSDK instance.
        login(context,gMail,accessToken,startCallUserId);
    }

    public void login(Context context, String gMail, String accessToken, String startCallUserId) {
        // The provider ignores the requested userId and always reports success with the token
        // passed to login, so a refresh gets the same token again.
        AccessTokenProvider accessTokenProvider = new AccessTokenProvider() {
            @Override
            public void provideAccessToken(String userId, Callback<String> callback) {
                Log.e("log_access_token" ,"log_access_token for userID " + userId + ",startCallUserId: " + startCallUserId );
                callback.success(accessToken);
            }
        };
        // Every session callback only logs; none of them changes state or triggers the call.
        SessionObserver sessionObserver = new SessionObserver() {
            @Override
            public void onSessionOpened(Session session) {
                // Session authenticated for the given user
                Log.d(TAG, "onSessionAuthenticated for user " + session.getUserId());
            }

            @Override
            public void onSessionError(Session session, Error error) {
                // Session error for the given user and related error
                Log.e(TAG, "onSessionError for user " + session.getUserId() + " with error: " + error.getMessage());
            }

            @Override
            public void onSessionClosed(Session session) {
                // Authenticating the given user
                Log.d(TAG, "onSessionAuthenticating for user " + session.getUserId());
            }
        };
        // The session is built from gMail, the token provider and the observer, and no reference
        // to it is kept after openSession.
        Session session = new Session(gMail, accessTokenProvider, sessionObserver);
        Log.e("log_user","log_user for userID " + gMail + ",startCallUserId: " + startCallUserId );
        PrivatorSDK.getInstance().openSession(session, error -> logConnectionError(error));
        // TextUtils.isEmpty also covers null. The call starts right after openSession returns, without
        // waiting for the session to authenticate.
        if (!TextUtils.isEmpty(startCallUserId)) {
            startCall(context,startCallUserId);
        }
    }

    public void startCall(Context context, String userId) {
        Log.e("log_user_start_call","log_user for startCallUserId: " + userId);
        // The participant list holds only userId, wrapped in a mutable ArrayList before being
        // handed to build.
        Intent launcherIntent = PrivatorLauncherIntent.Launcher.audioVideoCall(context).build(new ArrayList<>(Arrays.asList(userId)))
                .getIntent();
            try {
                context.startActivity(launcherIntent);
            } catch (Exception e) {
                // Concatenating an empty string turns a null exception message into the text
                // "null", so Log.e always receives a non-null message.
                Log.e("startCall", e.getMessage()+ "");
            }
    }
}

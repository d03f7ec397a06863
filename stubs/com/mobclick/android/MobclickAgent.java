package com.mobclick.android;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * Stand-in for the analytics service's agent (obfuscated member names kept). Each call keeps what
 * it was handed, for a look afterwards; nothing is sent anywhere.
 */
public final class MobclickAgent {
    private static final MobclickAgent agent = new MobclickAgent();
    /** The context and the message last handed to a, b and c. */
    public Context context;
    public JSONObject a, b, c;
    /** The context and the file last handed to a(Context, File). */
    public static Context installContext;
    public static File installFile;

    public static MobclickAgent aL() {
        return agent;
    }

    public static void a(MobclickAgent agent, Context context, JSONObject message) {
        agent.context = context;
        agent.a = message;
    }

    public static void b(MobclickAgent agent, Context context, JSONObject message) {
        agent.context = context;
        agent.b = message;
    }

    public static void c(MobclickAgent agent, Context context, JSONObject message) {
        agent.context = context;
        agent.c = message;
    }

    public static void a(Context context, File file) {
        installContext = context;
        installFile = file;
    }
}

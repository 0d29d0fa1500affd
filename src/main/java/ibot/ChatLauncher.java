package ibot;

import android.content.Context;
import android.content.Intent;

import app.broker.AppServices;

/** Opens the assistant chat (the build's IBot screen). */
public final class ChatLauncher {
    private ChatLauncher() {
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, AppServices.getRouter().ibBotActivity());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

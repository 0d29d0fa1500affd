package ibot;

import android.content.Context;
import android.content.Intent;

import app.broker.AppServices;
import app.contract.ConidExchange;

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

    /**
     * Opens the chat about one contract: the screen it was opened from (source), the contract and
     * an optional first message go to the chat screen as extras.
     */
    public static void launch(Context context, String source, ConidExchange conidEx, String message) {
        Intent intent = new Intent(context, AppServices.getRouter().ibBotActivity());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("cylerel.ibot.source", source);
        if (conidEx != null) {
            intent.putExtra("cylerel.activity.conidExchange", conidEx.encode());
        }
        if (message != null) {
            intent.putExtra("cylerel.ibot.message", message);
        }
        context.startActivity(intent);
    }
}

package cylerel.shared.activity.orders.oe2

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

/**
 * The order entry's own number keyboard: rows of digit keys, the decimal point and delete. A
 * pressed key goes to the listener; Key.apply(text) gives the text after the key (a digit or the
 * point is added, delete removes the last character).
 * (Written by 11 for the web apps' custom keyboard, RestWebAppBaseSubscription.onKeyboardInput;
 * 07 owns the name and may extend it.)
 */
class Oe2KeyboardView(context: Context) : LinearLayout(context) {

    enum class Key(val label: String) {
        ONE("1"), TWO("2"), THREE("3"),
        FOUR("4"), FIVE("5"), SIX("6"),
        SEVEN("7"), EIGHT("8"), NINE("9"),
        DOT("."), ZERO("0"), DELETE("\u232B");

        /** The text after pressing this key on [text]; a second point is not added. */
        fun apply(text: String): String = when (this) {
            DELETE -> if (text.isEmpty()) text else text.substring(0, text.length - 1)
            DOT -> if (text.contains('.')) text else text + "."
            else -> text + label
        }
    }

    fun interface Listener {
        fun onKey(key: Key)
    }

    var listener: Listener? = null

    init {
        orientation = VERTICAL
        Key.values().toList().chunked(3).forEach { row ->
            val line = LinearLayout(context)
            line.orientation = HORIZONTAL
            row.forEach { key ->
                val button = Button(context)
                button.text = key.label
                button.gravity = Gravity.CENTER
                button.setOnClickListener { listener?.onKey(key) }
                line.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}

package cylerel.shared.activity.config;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

/** A settings row whose title is drawn in the theme's accent colour (a row to take notice of). */
public class TintedPreference extends TwsPreference {
    public TintedPreference(Context context) {
        super(context);
    }

    public int accentColor() {
        TypedValue value = new TypedValue();
        return getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                ? value.data : getContext().getColor(android.R.color.holo_blue_dark);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(accentColor());
        }
    }
}

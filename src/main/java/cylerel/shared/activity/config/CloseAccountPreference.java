package cylerel.shared.activity.config;

import android.content.Context;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

/** A settings row for a step that cannot be undone (close or reset an account); its title is red. */
public class CloseAccountPreference extends TwsPreference {
    public CloseAccountPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(getContext().getColor(android.R.color.holo_red_dark));
        }
    }
}

package strings;

import android.content.Context;

import localization.ContractStrings;

/** Gives ContractStrings the app's string resource of the key's name, if there is one. */
public class ResourceStringProvider implements ContractStrings.StringProvider {

    @Override
    public String getString(String key) {
        Context context = ResourceStrings.context();
        if (context == null || key == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}

package cylerel.activity.account;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account screen the navigation menu's account area opens: it shows AccountFragment, the settings.
 */
public class AccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccountFragment()).commit();
        }
    }
}

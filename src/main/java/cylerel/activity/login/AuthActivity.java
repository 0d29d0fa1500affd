package cylerel.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broker.AppServices;
import app.login.AccountSession;
import cylerel.shared.app.AsyncHost;

/**
 * The second-factor screen of a login: shows what the server asks (the challenge of the session's
 * auth request) and sends the user's answer back through the login host. Back cancels the
 * authentication unless the screen was opened with cancelAuthOnBack=false.
 */
public class AuthActivity extends Activity implements AuthResultHost {
    public static final String EXTRA_CANCEL_ON_BACK = "cylerel.form.login.cancelAuthOnBack";

    private TextView m_prompt;
    private EditText m_answer;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        m_prompt = new TextView(this);
        m_answer = new EditText(this);
        m_answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(v -> sendAnswer());
        root.addView(m_prompt);
        root.addView(m_answer);
        root.addView(send);
        setContentView(root);
        initChallenge();
    }

    private static AsyncHost host() {
        return AppServices.getSessionFacade() != null ? AppServices.getSessionFacade().getAsyncHost() : null;
    }

    /** While shown, the screen is the login flow's screen: its states (a refused answer, the login's end) reach it. */
    @Override
    protected void onResume() {
        super.onResume();
        AccountSession.getInstance().getLoginSubscription().resumeActivity(this);
    }

    @Override
    protected void onPause() {
        AccountSession.getInstance().getLoginSubscription().pauseActivity(this);
        super.onPause();
    }

    /** The answer was taken: the screen closes. */
    @Override
    public void onAuthenticationOk() {
        finish();
    }

    @Override
    public boolean fromLoginActivity() {
        return getIntent().getBooleanExtra("cylerel.form.login.fromLogin", false);
    }

    /** Shows the current auth request's challenge and clears the answer. */
    public void initChallenge() {
        AsyncHost host = host();
        com.connection.auth2.AuthProcessor processor = host != null ? host.authProcessor() : null;
        String challenge = processor instanceof com.connection.auth2.ChallengeAuth
                ? ((com.connection.auth2.ChallengeAuth) processor).challenge()
                : processor != null ? processor.challengeName() : null;
        m_prompt.setText(challenge != null ? challenge : "");
        m_answer.setText("");
        m_answer.setEnabled(true);
    }

    /** The answer was refused: the user may try again when allowed, else the screen closes. */
    public void authenticationError(boolean allowRetry) {
        if (allowRetry) {
            m_answer.setText("");
            m_answer.setEnabled(true);
        } else {
            finish();
        }
    }

    private void sendAnswer() {
        AsyncHost host = host();
        if (host != null) {
            m_answer.setEnabled(false);
            host.sendAuthResponse(m_answer.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        AsyncHost host = host();
        if (getIntent().getBooleanExtra(EXTRA_CANCEL_ON_BACK, true) && host != null) {
            host.logout(true);
        }
        super.onBackPressed();
    }
}

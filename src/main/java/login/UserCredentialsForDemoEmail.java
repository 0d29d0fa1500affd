package login;

import java.util.Objects;

/**
 * What the demo sign-in form collects: the email the demo account is tied to, the password (only
 * in password demo mode), its confirmation (null when the form has none) and the GDPR answer
 * (null until the user answered).
 */
public class UserCredentialsForDemoEmail {
    public String email;
    public String password;
    public String confirmPassword;
    public Boolean gdprAccepted;

    public UserCredentialsForDemoEmail(String email, String password, String confirmPassword, Boolean gdprAccepted) {
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.gdprAccepted = gdprAccepted;
    }

    public String email() {
        return email;
    }

    public void setGdprAccepted(Boolean accepted) {
        gdprAccepted = accepted;
    }

    /** One stored entry per email. */
    @Override
    public boolean equals(Object o) {
        return o instanceof UserCredentialsForDemoEmail && Objects.equals(email, ((UserCredentialsForDemoEmail) o).email);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(email);
    }
}

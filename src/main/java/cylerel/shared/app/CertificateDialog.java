/*
 * Shows an X509 certificate's details in a dialog: the constructor sizes the content view from the
 * screen width, then fills three sections from the certificate. The subject and issuer sections
 * come from parsing each principal's distinguished name with ConnectLogic.parseDn. The validity
 * section shows the start and end dates plus the subject alternative names. Every section is
 * filled through the same three-row helper, which puts a not-set placeholder in place of missing
 * values.
 */
package cylerel.shared.app;

import android.app.Activity;
import android.view.View;

import cylerel.shared.util.BaseUIUtil;
import res.StringIds;
import resources.ViewIds;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

public class CertificateDialog extends dialogs.BaseTwsDialog {

    /**
     * Holds the onOk callback, so when it is non-null the back key runs that callback instead of
     * the default back handling.
     */
    public final Runnable onClose;

    /**
     * Convenience form with the default certificate title and button text; onClose serves as the
     * OK callback and no cancel callback is set.
     */
    public CertificateDialog(Activity a,
                             Runnable onClose,
                             X509Certificate cert) {
        this(a,
                StringIds.certificate_dialog_title,
                StringIds.certificate_dialog_button,
                onClose,
                null,
                cert);
    }

    public CertificateDialog(Activity a,
                             int titleId,
                             int okId,
                             Runnable onOk,
                             Runnable onCancel,
                             X509Certificate cert) {
        super(a, "", null, titleId, okId, Integer.MAX_VALUE, onOk, onCancel, null);
        setTitle(strings.ResourceStrings.getString(StringIds.certificate_dialog_title));
        onClose = onOk;
        int width = BaseUIUtil.getDisplayMetrics(a).widthPixels;
        View v = getContentView();
        // Non-small screens get two thirds of the display width, and small screens get the full
        // width less 30 pixels; for a 1080-pixel display that is 720 or 1050.
        if (!BaseUIUtil.isSmallScreen(a)) {
            width = width * 2 / 3;
        } else {
            width -= 30;
        }
        v.setMinimumWidth(width);
        fillCertificate(cert);
    }


    @Override
    public int getLayoutId() {
        return resources.LayoutIds.certificate_dialog;
    }

    @Override
    public void onBackPressed() {
        if (onClose != null) {
            onClose.run();
        } else {
            super.onBackPressed();
        }
    }

    public final void fillCertificate(X509Certificate cert) {
        View v = getContentView();

        View principals = v.findViewById(ViewIds.subject_section);
        new PrincipalRow(principals, strings.ResourceStrings.getString(res.StringIds.certificate_subject) + ":", cert.getSubjectDN());

        principals = v.findViewById(ViewIds.issuer_section);
        new PrincipalRow(principals, strings.ResourceStrings.getString(StringIds.certificate_issuer) + ":",cert.getIssuerDN());

        // Arrays.toString yields a bracketed list such as "[a.host, b.host]"; dropping the first
        // and last character leaves "a.host, b.host", and an empty array becomes an empty string.
        String subjectAlternativeNames = Arrays.toString(HostnameVerifier.getAltNames(cert));
        //cut off brackets
        subjectAlternativeNames = subjectAlternativeNames.substring(1, subjectAlternativeNames.length() - 1);

        View threeFields = v.findViewById(ViewIds.validity_section);
        new CertificateFieldRows(threeFields,
                        strings.ResourceStrings.getString(StringIds.certificate_valid_from) + ":",
                        cert.getNotBefore().toString(),
                        strings.ResourceStrings.getString(StringIds.certificate_valid_to) + ":",
                        cert.getNotAfter().toString(),
                        strings.ResourceStrings.getString(StringIds.certificate_alt_names) + ":",
                        subjectAlternativeNames);
    }


    /**
     * Fills one principal section with rows for the common name, organization and organizational
     * unit taken from the parsed name, plus the section's own header label.
     */
    public static class PrincipalRow extends CertificateFieldRows {
        public PrincipalRow(View v, String header, Principal p) {
            super(v, splitPrincipal(p));
            BaseUIUtil.findTextView(v, ViewIds.label).setText(header);
        }

        public static String[][] splitPrincipal(Principal p) {
            // A name without CN, O or OU yields null for that row, which fillRow shows as the
            // not-set placeholder.
            Map<String, String> dn = ConnectLogic.parseDn(p.toString());

            return new String[][] {
                    {strings.ResourceStrings.getString(StringIds.certificate_common_name) + ":", dn.get("CN")},
                    {strings.ResourceStrings.getString(StringIds.certificate_organization) + ":", dn.get("O")},
                    {strings.ResourceStrings.getString(StringIds.certificate_org_unit) + ":", dn.get("OU")}
            };
        }
    }

    /**
     * Binds label and value pairs to the three row views inside a section; it keeps no state and
     * does all its work in the constructor.
     */
    public static class CertificateFieldRows {
        public CertificateFieldRows(View v, String fName, String fValue, String gName, String gValue, String hName, String hValue) {
            this(v, new String[][] {
                    {fName, fValue},
                    {gName, gValue},
                    {hName, hValue}
            });
        }

        /**
         * Only the first three entries of rows are read. There must be at least three, each with a
         * label and a value, or indexing throws.
         */
        public CertificateFieldRows(View v, String[][] rows) {
            View row = v.findViewById(ViewIds.row_first);
            fillRow(row, rows[0]);

            row = v.findViewById(ViewIds.row_second);
            fillRow(row, rows[1]);

            row = v.findViewById(ViewIds.row_third);
            fillRow(row, rows[2]);
        }

        public static void fillRow(View v, String[] row) {
            BaseUIUtil.findTextView(v, ViewIds.label).setText(row[0]);
            String value = row[1];
            // A null value is shown as the localized not-set text wrapped in angle brackets rather
            // than left blank.
            if (value == null) {
                value = new String("<" + strings.ResourceStrings.getString(StringIds.certificate_not_set) + ">");
            }
            BaseUIUtil.findTextView(v, ViewIds.value).setText(value);
        }
    }
}

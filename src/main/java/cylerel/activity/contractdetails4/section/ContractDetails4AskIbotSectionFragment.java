/*
 * Shows a contract-details section that invites the user to ask IBot about the contract and opens
 * the chat on tap. onCreateGuarded builds the contract data from the fragment arguments.
 * onViewCreatedGuarded wires the icon, the button and the description label. Both that method and
 * updateFromRecordUi call updateIBotDescriptionIfNeeded, which rebuilds the linked description
 * only when its text has changed. The button and the link in the description both lead to
 * openIBot, and the section has no market-data subscription of its own.
 */
package cylerel.activity.contractdetails4.section;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ibot.ChatLauncher;

import control.Control;
import control.FieldIdSnapshot;
import control.Record;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseFragment;
import contractdetails.ContractDetailsData;
import app.broker.SubscriptionManager;
import cylerel.activity.contractdetails4.ContractDetails4Tab;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ContractUtils;

import strings.ResourceStrings;

import org.json.JSONException;

public class ContractDetails4AskIbotSectionFragment extends BaseFragment<BaseSubscription> implements ContractDetails4Tab {
    private ContractDetailsData m_contractDetailsData;
    private TextView m_ibotDescriptionLabel;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // requireArguments throws when the fragment has no arguments, so it must be created with a
        // Bundle. The data built here is read later by openIBot and by the description, which
        // relies on onCreate running before any view callback.
        m_contractDetailsData = new ContractDetailsData(requireArguments());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_ask_ibot_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        View ibotIcon = view.findViewById(R.id.ibot_icon);
        // The IBot icon is hidden in demo mode and shown otherwise.
        boolean visibility = !Control.isDemoMode();
        BaseUIUtil.setVisible(ibotIcon, visibility);
        m_ibotDescriptionLabel = view.findViewById(R.id.ibot_label);
        // The options flow is always hidden in this section.
        view.findViewById(R.id.ibot_options_flow).setVisibility(View.GONE);
        view.findViewById(R.id.ask_ibot_button).setOnClickListener(v -> openIBot(v));
        // Fills the label once the view exists; record updates later refresh it through
        // updateFromRecordUi.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public SubscriptionManager subscriptionManager() {
        BaseActivity activity = getBaseActivity();
        // Returns null when the host activity does not implement SubscriptionManager.
        return activity instanceof SubscriptionManager ? (SubscriptionManager) activity : null;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionConfig, Object... args) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public String loggerName() {
        return "ContractDetails4AskIbotSectionFragment";
    }

    private void openIBot(View view) {
        ChatLauncher.launch(view.getContext(), "QuoteDetails", m_contractDetailsData.getConidExchange(), null);
    }

    @Override
    public void updateFromRecordUi(Record rec, FieldIdSnapshot fieldsSnapshot) {
        updateIBotDescriptionIfNeeded();
    }

    /**
     * Builds the description from the contract summary with the IBot literal made tappable. It is
     * called on every record update, so it returns early in effect when nothing changed.
     */
    private void updateIBotDescriptionIfNeeded() {
        String ibotLiteral = ResourceStrings.getString(R.string.IBOT);
        String descriptionText = ResourceStrings.getFormattedString(R.string.FIND_INFO_ABOUT_X_1, ContractUtils.formatSummary(m_contractDetailsData.details()), ibotLiteral);
        // Comparing the plain text skips rebuilding the span and resetting the movement method
        // when the summary is unchanged.
        if (!m_ibotDescriptionLabel.getText().toString().equals(descriptionText)) {
            // Finds where the literal lands by formatting the same template with "{1}" in its
            // place and searching for it. For example, if the placeholder ends up at index 20, the
            // clickable range is 20 to 20 plus the literal's length.
            int start = ResourceStrings.getFormattedString(R.string.FIND_INFO_ABOUT_X_1, ContractUtils.formatSummary(m_contractDetailsData.details()), "{1}").indexOf("{1}");
            int end = start + ibotLiteral.length();
            SpannableString fullText = new SpannableString(descriptionText);
            // Only the IBot literal is clickable, and tapping it behaves like the button.
            fullText.setSpan(new ClickableSpan(){
                public void onClick(View widget) {
                    ContractDetails4AskIbotSectionFragment.this.openIBot(widget);
                }

                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Colours the link with the theme's buy_blue_background attribute and drops
                    // the default underline.
                    ds.setColor(BaseUIUtil.getThemeColor(m_ibotDescriptionLabel.getContext(), R.attr.buy_blue_background));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_ibotDescriptionLabel.setText(fullText);
            // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
            m_ibotDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

/*
 * Renders a contract's combo legs as rows in the section body, with the leg count in the section
 * header. The legs text is split into legs on "<br>" and each leg into tokens on single spaces,
 * and each token fills one child view of an inflated row. Buy and sell tokens are colored with
 * theme colors. createSectionView must run before initSection, because initSection reads
 * sectionHeaderView, which only createSectionView sets. The stored legsText is shared by
 * initSection, bindViews and updateFromRecord. Rows are rebuilt only when the record's legs text
 * differs from the stored text.
 */
package cylerel.activity.contractdetails2;

import fields.FieldIds;
import fields.FieldSet;

import android.content.Context;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Record;

import contractdetails.ContractDetailsHolder;

import cylerel.app.R;
import cylerel.shared.persistent.SectionDescriptor;
import cylerel.shared.ui.table.AdjustableTextView;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import utils.LogUtils;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComboLegsSection extends BaseCdSectionWrapper {

    /**
     * Supplies the id and title passed to the base constructor.
     */
    public static SectionDescriptor sectionDescriptor = SectionDescriptor.COMBO_LEGS;
    public LinearLayout legsDetailsContainer;

    public String legsText;
    public int buyColor;
    public int sellColor;

    public TextView legsCountView;
    public Button legsWatchListButton;
    public View sectionHeaderView;

    /**
     * The fields this section asks for, returned unchanged by getFlags whether or not the section
     * is expanded.
     */
    public static final FieldSet fieldSet = new FieldSet(FieldIds.COMBO_LEGS, FieldIds.COMBO_LEG_DETAILS, FieldIds.COMBO_LEG_INFO);

    public ComboLegsSection(ViewGroup baseContainerView, ContractDetailsHost activity, ContractDetailsHolder data) {
        super(sectionDescriptor.id(), baseContainerView, activity, data, R.layout.contract_details_section_legs, sectionDescriptor.title());
    }

    /**
     * Clears the container first, so each call replaces the old rows. For each leg it fills
     * min(row children, tokens) views: a leg of 3 tokens in a row of 5 views fills the first 3 and
     * leaves the other 2 as inflated. Extra tokens are dropped. Nothing happens if the container
     * or the list is null.
     */
    @SuppressWarnings("unchecked")
    public static void populateLegs(final ViewGroup container, final List legs, final int buyColor, final int sellColor) {
        if (container == null || legs == null)
            return;
        Context context = container.getContext();
        container.removeAllViews();
        for (List leg : (List<List>)legs) {
            LinearLayout legDetailView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.combo_legs_details, container, false);
            int cnt = Math.min(legDetailView.getChildCount(), leg.size());
            for(int i = 0; i < cnt; i++ ) {
                AdjustableTextView tv = (AdjustableTextView) legDetailView.getChildAt(i);

                CharSequence value = (String)leg.get(i);
                // A token matches buy or sell case-insensitively, either as the English word or as
                // the localized string, so both forms are colored.
                if (LogUtils.equalsIgnoreCaseNullable((String)value, "Buy") || LogUtils.equalsIgnoreCaseNullable((String)value, ResourceStrings.getString(R.string.BUY)))
                    tv.setTextColor(buyColor);
                else if (LogUtils.equalsIgnoreCaseNullable((String)value, "Sell") || LogUtils.equalsIgnoreCaseNullable((String)value, ResourceStrings.getString(R.string.SELL)))
                    tv.setTextColor(sellColor);

                // The view id, not the token position, decides special formatting: the underlying
                // view gets formatUnderlying, and the index view is bidi-wrapped so it displays
                // correctly next to right-to-left text.
                if (tv.getId() == R.id.legs_underlying)
                    value = BaseUIUtil.formatUnderlying(value);
                else if (tv.getId() == R.id.legs_index)
                    value = BidiFormatter.getInstance().unicodeWrap((String)value);

                tv.setText(value);
                tv.setVisibility(View.VISIBLE);
            }
            container.addView(legDetailView);
        }
    }

    /**
     * Returns a list of token lists. For example, "Buy 1 A<br>Sell 2 B" becomes
     * [[Buy,1,A],[Sell,2,B]]. A null input gives an empty list. An empty string gives one leg
     * holding one empty token, and double spaces give empty tokens.
     */
    public static List parseLegs(String legsText) {
        List legs = new ArrayList();
        if (legsText == null)
            return legs;
        String[] Legs = legsText.split("<br>");
        if (Legs == null)
            return legs;
        for (String legstr : Legs) {
            String[] sleg;
            sleg = legstr.split(" ");
            if (sleg == null)
                continue;
            List<String> leg = new ArrayList<String>(Arrays.asList(sleg));
            legs.add(leg);
        }
        return legs;
    }

    /**
     * Reparses only after bindViews has found the container, and only when the new text differs
     * from the stored one compared through StringUtils.notNull. While the container is null, the
     * new text is not stored. An empty parse leaves the old rows and count in place.
     */
    @Override
    public void updateFromRecord(Record record) {
        final String legsText = record.comboLegs();
        if (legsDetailsContainer != null && !StringUtils.equals(this.legsText, StringUtils.notNull(legsText))) {
            this.legsText = legsText;
            List legs = parseLegs(legsText);
            if (legs.size() > 0)
                showLegsCount(legs);
        }
    }

    /**
     * Writes the count into the header view and rebuilds the rows. An empty list changes nothing.
     */
    public final void showLegsCount(List legs) {
        if (legs.size() > 0) {
            if (this.legsCountView != null)
                this.legsCountView.setText("" + legs.size());
            populateLegs(legsDetailsContainer, legs, buyColor, sellColor);
        }
    }

    @Override
    public FieldSet getFlags() {
        return fieldSet;
    }

    @Override
    public void initSection(Object data) {
        // Theme colors are resolved from the host activity once, before any rows are populated.
        buyColor = BaseUIUtil.getThemeColor(getHost().activity(), R.attr.buy_blue_100);
        sellColor = BaseUIUtil.getThemeColor(getHost().activity(), R.attr.common_red_100);

        legsCountView = (TextView) sectionHeaderView.findViewById(R.id.legs_sum);

        // Stores the data's legs text for bindViews to render, and sets only the header count
        // here, not the rows.
        List legs = parseLegs(legsText = getData().comboLegs());
        if (legs.size() > 0 && legsCountView != null) {
            legsCountView.setText("" + legs.size());
        }
    }

    @Override
    public View createSectionView(String secName) {
        View view = super.createSectionView(secName);
        final ViewGroup headerExtra = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
        // With a non-null root, inflate attaches the header to headerExtra and returns headerExtra
        // itself. findViewById still reaches the header's children through it.
        sectionHeaderView = LayoutInflater.from(view.getContext()).inflate(R.layout.combo_legs_section_header, headerExtra);
        return view;
    }

    @Override
    public void bindViews() {
        View v = getSectionView();

        legsDetailsContainer = (LinearLayout) v.findViewById(R.id.legs_details_description);
        legsWatchListButton = (Button) v.findViewById(R.id.legs_details_button);
        // The button delegates to the host to open the legs watch list.
        legsWatchListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHost().openLegsWatchList();
            }
        });

        // Builds the rows from the text stored by initSection or by an earlier update.
        showLegsCount(parseLegs(legsText));
    }
}

/*
 * Bottom sheet explaining mid-price orders, with a help link and an example image. For new orders
 * it also lets the user pick a price cap, an offset and an offset type from a PriceCapPreset taken
 * from the order-edit subscription. setPresetFromSubscription loads the preset and fills the three
 * editors; it runs once before the views exist and again after they are inflated, and the init
 * methods skip while their view or the preset is null. Apply sends the chosen values to an order
 * preview, Apply-and-save stores them, and cancelling with changed values asks for confirmation.
 * The chosen values, and whether that confirmation was open, survive recreation through the
 * saved-instance bundle.
 */
package cylerel.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.Control;
import control.OrderSide;

import cylerel.app.R;
import cylerel.shared.activity.orders.PriceCapPreset;
import cylerel.shared.activity.orders.PriceCapValues;
import cylerel.shared.app.BaseClient;
import cylerel.shared.ui.component.LinkTextView;
import cylerel.shared.ui.editor.NumberSpinnerAdapter;
import cylerel.shared.ui.editor.SpinnerEditorAdapter;
import cylerel.shared.ui.editor.TwsSpinnerEditor;
import cylerel.shared.ui.tooltip.TooltipFactory;
import cylerel.shared.ui.tooltip.TooltipType;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.DarkThemeChecker;
import cylerel.shared.util.LinksUtils;

import strings.ResourceStrings;

import java.util.List;

import util.StringUtils;

import utils.LabelValue;
import utils.LogUtils;

public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {

    /**
     * Preset value meaning no price cap. Choosing it disables the offset controls, and it is the
     * fallback selection when the default matches no entry.
     */
    private static final String NONE = "NONE";

    private BottomSheetBehavior<FrameLayout> m_behavior;
    private View m_content;
    private LinkTextView m_helpText;
    private ImageView m_orderExampleImage;
    private TextView m_priceCapText;
    private Spinner m_priceCapSpinner;
    private TwsSpinnerEditor m_offsetEditor;
    private Spinner m_offsetTypeSpinner;
    private View m_applyBtn;
    private Button m_skipBtn;
    private OrderSide m_orderSide;
    private PriceCapPreset m_priceCapPreset;
    private View m_presetsContainer;
    /**
     * True when the fragment reports delayed data. The apply button is then dimmed, and tapping it
     * shows a tooltip instead of applying.
     */
    private boolean m_delayedData;
    private FrameLayout m_presetsContainerOuter;
    private AlertDialog m_alert;
    /**
     * Defaults restored from saved state; null means the preset's own default is used. Non-null
     * values take precedence in the init methods.
     */
    private String m_defaultPriceCap = null;
    private Double m_defaultOffset = null;
    private String m_defaultOffsetType = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press only hides the sheet, while cancel goes through the discard check instead of
        // closing right away.
        Dialog dialog = new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                skipPriceCapSetting();
            }

            @Override
            public void cancel() {
                discardDialog();
            }
        };

        // True only if the discard confirmation was open when state was saved.
        final boolean shouldShowDialog = savedInstanceState != null && savedInstanceState.getBoolean("cylerel.activity.order.midprice.show_dialog");

        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                m_behavior = BottomSheetBehavior.from(bottomSheet);
                // Peek height is five sixths of the screen; for example, a 1920 px screen gives
                // 1600 px.
                m_behavior.setPeekHeight(BaseUIUtil.getScreenHeight(getContext()) * 5 / 6);

                // m_alert is null in a recreated fragment, so if the confirmation had been open
                // before, the sheet comes back hidden.
                if (shouldShowDialog && !dialogIsShown()) {
                    m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation, so only the preset and the saved defaults are loaded here. The
        // editors are filled when setPresetFromSubscription runs again at the end.
        restoreData(savedInstanceState);

        m_content = inflater.inflate(R.layout.mid_price_help, null);
        boolean showPriceCapSetting = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            m_orderSide = OrderSide.fromCode(bundle.getChar("cylerel.act.contractdetails.orderSide"));
            // Without arguments, m_orderSide stays null and showPriceCapSetting stays false, so
            // the price cap section is hidden.
            showPriceCapSetting = bundle.getBoolean("cylerel.activity.order.midprice.is.new.order", false);
        }

        m_helpText = (LinkTextView)m_content.findViewById(R.id.help_text);
        Spanned helpText = Html.fromHtml(ResourceStrings.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
        m_helpText.stripUnderLines();
        Spanned readMore = BaseUIUtil.createLinkSpan(ResourceStrings.getString(R.string.ZERO_SPREAD_HELP_LINK));
        m_helpText.setText(TextUtils.concat(helpText, " ", readMore), TextView.BufferType.SPANNABLE);
        // Clicking the link asks the subscription for the mid-price link, then validates the login
        // with the URL it returns.
        m_helpText.linkClickCallback(() -> {
            OrderEditFragment fragment = orderEditFragment();
            if (fragment != null) {
                ((OrderEditSubscription) fragment.getSubscription()).requestLink("mid_price_more", LinksUtils.getPrimaryWebsiteUrl(), new LinksUtils.LoggingUrlCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        onUrlSelected((String) o);
                    }

                    public void onUrlSelected(String url) {
                        BaseClient.getInstance().validateLogin(url);
                    }
                });
            }
        }, true);

        m_orderExampleImage = (ImageView)m_content.findViewById(R.id.order_example_image);
        // Picks the example image that matches the current dark or light theme.
        m_orderExampleImage.setImageResource(DarkThemeChecker.isDarkTheme(getContext())
                ? R.drawable.midprice_help_dark
                : R.drawable.midprice_help_light);

        m_presetsContainer = m_content.findViewById(R.id.mid_price_preset_container);
        m_presetsContainerOuter = m_content.findViewById(R.id.mid_price_preset_container_outer);

        // The price cap section is built only for new orders with the pin-required control
        // enabled; otherwise its container is hidden.
        if (Control.getInstance().pinRequired().isEnabled() && showPriceCapSetting) {
            // Stays hidden until a preset is known; setPresetFromSubscription shows it later.
            BaseUIUtil.setVisible(m_presetsContainer, m_priceCapPreset != null);

            m_priceCapText = m_content.findViewById(R.id.price_cap_text);
            m_priceCapText.setText(m_orderSide.isBuy() ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2
                                                       : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);

            m_priceCapSpinner = m_content.findViewById(R.id.priceCapSpinner);
            initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
            m_priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // When the chosen cap maps to NONE, the offset editor and type spinner are
                    // disabled and any text selection in the offset field is removed. Picking
                    // another cap enables them again.
                    if (m_priceCapPreset != null) {
                        String selectedPriceCap = (String)m_priceCapSpinner.getAdapter().getItem(position);
                        boolean isDisabled = StringUtils.areEqual(m_priceCapPreset.priceCapValueForLabel(selectedPriceCap), NONE);
                        m_offsetEditor.setEnabled(!isDisabled);
                        m_offsetTypeSpinner.setEnabled(!isDisabled);
                        if (!m_offsetEditor.isEnabled()) {
                            Selection.removeSelection(m_offsetEditor.getText());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ((TextView)m_content.findViewById(R.id.offset_text))
                    .setText(m_orderSide.isBuy() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);

            m_offsetEditor = (TwsSpinnerEditor)m_content.findViewById(R.id.priceCapOffsetEditor);
            initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);

            m_offsetTypeSpinner = m_content.findViewById(R.id.priceCapOffsetTypeSpinner);
            initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);

            initSavePresetButtons();

            m_skipBtn = m_content.findViewById(R.id.skip_btn);
            m_skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipPriceCapSetting();
                }
            });

            // Second call, now with every editor inflated: it fills the editors from the preset
            // and saved defaults, and dims the apply button when data is delayed.
            setPresetFromSubscription();
        } else {
            m_presetsContainer.setVisibility(View.GONE);
        }

        return m_content;
    }

    private void restoreData(Bundle savedInstanceState) {
        setPresetFromSubscription();
        if (savedInstanceState != null) {
            m_defaultPriceCap = savedInstanceState.getString("cylerel.activity.order.midprice.price.cap");
            // A bundle double cannot be null, so Double.MAX_VALUE marks an absent offset.
            // onSaveInstanceState writes the offset only when the editor has a selection.
            double offset = savedInstanceState.getDouble("cylerel.activity.order.midprice.offset", Double.MAX_VALUE);
            m_defaultOffset = offset != Double.MAX_VALUE ? offset : null;
            m_defaultOffsetType = savedInstanceState.getString("cylerel.activity.order.midprice.offset.type");
        } else {
            // On a fresh start, the preset defaults apply.
            m_defaultPriceCap = null;
            m_defaultOffset = null;
            m_defaultOffsetType = null;
        }
    }

    private void skipPriceCapSetting() {
        m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void setPresetFromSubscription() {
        OrderEditFragment fragment = orderEditFragment();
        if (fragment != null) {
            PriceCapPreset priceCapPreset = fragment.getSubscription().getPriceCap();
            // A null preset from the subscription keeps whatever preset is already held.
            if (priceCapPreset != null) {
                m_priceCapPreset = priceCapPreset;
            }
            m_delayedData = fragment.isDataDelayed();
        }

        if (m_presetsContainer != null) {
            BaseUIUtil.setVisible(m_presetsContainer, m_priceCapPreset != null);
        }

        // Each init returns early while its view or the preset is null.
        initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
        initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);
        initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);
        if (m_applyBtn != null && m_delayedData) {
            m_applyBtn.setAlpha(0.5f);
        }
    }

    private void initSavePresetButtons() {
        m_content.findViewById(R.id.applySaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike apply, saving is not blocked by delayed data.
                savePriceCapPreset();
                dismiss();
            }
        });


        m_applyBtn = m_content.findViewById(R.id.applyButton);
        m_applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With delayed data nothing is applied; instead a preset error tooltip is shown,
                // placed using the outer container and the tapped button.
                if (m_delayedData) {
                    TooltipFactory.getInstance()
                            .createTooltip(getContext(), TooltipType.PRESET_ERROR_HELP,
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                            .show(m_presetsContainerOuter,
                                    v);
                } else {
                    applyPriceCapValue();
                    dismiss();
                }
            }
        });
    }

    private void initPriceCapEditor(Spinner priceCapSpinner, PriceCapPreset preset, String def) {
        if (priceCapSpinner == null || preset == null) {
            return;
        }

        // Selects the entry whose value equals the saved or preset default, and the last match
        // wins. Otherwise it selects the NONE entry, or index 0 if there is none. Example: values
        // [A, NONE, B] with default C give cnt -1, so index 1 is selected.
        def = def != null ? def : preset.defaultPriceCap();
        List<LabelValue> priceCap = preset.priceCaps();
        String[] selectValues = new String[priceCap.size()];
        int cnt = -1;
        int noneIdx = 0;
        for (int i = 0; i < priceCap.size(); i++) {
            LabelValue o = priceCap.get(i);
            selectValues[i] = o.getLabel();
            if (StringUtils.areEqual(def, o.getValue())) {
                cnt = i;
            }
            if (NONE.equals(o.getValue())) {
                noneIdx = i;
            }
        }
        priceCapSpinner.setAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                selectValues));
        priceCapSpinner.setSelection(cnt > -1 ? cnt : noneIdx);
    }

    private void initPriceOffsetEditor(TwsSpinnerEditor<SpinnerEditorAdapter> offsetEditor, PriceCapPreset preset, Double value) {
        if (offsetEditor == null || preset == null) {
            return;
        }

        double offset = 0D;
        try {
            // A saved offset takes precedence over the preset default. If the default cannot be
            // parsed, the offset stays 0 and an error is logged.
            offset = value == null ? Double.parseDouble(preset.defaultOffset()) : value;
        } catch (NumberFormatException e) {
            LogUtils.logError("Could not parse default price cap offset from presets. Offset value=" + preset.defaultOffset());
        }

        // The cast truncates the value to 10737418, so the adapter receives -10737418 and 10737417
        // as bounds, with 0.01 and 2 as its other arguments.
        int limit = (int) 1.073741823E7;
        offsetEditor.setAdapter(new NumberSpinnerAdapter(getActivity(),
                -limit, limit - 1, 0.01, 2));

        // The offset is selected by its string form; for example, 1.5 becomes "1.5".
        offsetEditor.setSelection(Double.toString(offset));
    }

    private void initPriceOffsetTypeEditor(Spinner offsetTypeSpinner,
                                           PriceCapPreset preset, String def) {

        if (offsetTypeSpinner == null || preset == null) {
            return;
        }

        // Falls back to the first entry when neither the saved default nor the preset default
        // matches any value.
        def = def != null ? def : preset.defaultOffsetType();
        List<LabelValue> offsetTypes = preset.offsetTypes();
        String[] selectValues = new String[offsetTypes.size()];

        int cnt = 0;
        for (int i = 0; i < offsetTypes.size(); i++) {
            LabelValue o = offsetTypes.get(i);
            selectValues[i] = o.getLabel();
            if (StringUtils.areEqual(def, o.getValue())) {
                cnt = i;
            }
        }
        offsetTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                selectValues));
        offsetTypeSpinner.setSelection(cnt);
    }

    /**
     * Apply and save differ only in the subscription call: apply sends the values to the order
     * preview, and save stores them. Both first update the preset and mark the price cap as
     * changed by the user.
     */
    private void applyPriceCapValue() {
        if (isPresetEnabled()) {
            PriceCapValues priceCapData = createPriceCapData();
            m_priceCapPreset.update(priceCapData);
            OrderEditFragment fragment = orderEditFragment();
            if (fragment != null) {
                fragment.markPriceCapAsChangedByUser();
                fragment.getSubscription().applyOrderPreview(priceCapData);
            }
        }
    }

    private void savePriceCapPreset() {
        if (isPresetEnabled()) {
            PriceCapValues priceCapData = createPriceCapData();
            m_priceCapPreset.update(priceCapData);
            OrderEditFragment fragment = orderEditFragment();
            if (fragment != null) {
                fragment.markPriceCapAsChangedByUser();
                fragment.getSubscription().savePriceCap(priceCapData);
            }
        }
    }

    private OrderEditFragment orderEditFragment() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            return ((OrderEditActivity)activity).fragment();
        }
        return null;
    }

    private PriceCapValues createPriceCapData() {
        // Spinner labels are mapped back to preset values. A null offset selection stays null
        // instead of being formatted.
        String priceCap = m_priceCapPreset.priceCapValueForLabel((String)m_priceCapSpinner.getSelectedItem());
        final Double selection = (Double)m_offsetEditor.getSelection();
        final String priceCapOffset = selection != null
                ? Double.toString(selection)
                : null;
        String priceCapOffsetType = m_priceCapPreset.offsetTypeValueForLabel((String)m_offsetTypeSpinner.getSelectedItem());
        return new PriceCapValues(priceCap, priceCapOffset, priceCapOffsetType);
    }

    private boolean isPresetEnabled() {
        // True only when the price cap section was built and a preset exists; every read of the
        // editors is guarded by this check.
        return m_priceCapSpinner != null &&
                m_offsetEditor != null &&
                m_offsetTypeSpinner != null &&
                m_priceCapPreset != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Editor values are saved only when the section exists; restoreData reads them back as
        // defaults.
        if (isPresetEnabled()) {
            outState.putString("cylerel.activity.order.midprice.price.cap",
                    m_priceCapPreset.priceCapValueForLabel((String)m_priceCapSpinner.getSelectedItem()));
            final Double offsetSelection = (Double) m_offsetEditor.getSelection();
            if (offsetSelection != null) {
                outState.putDouble("cylerel.activity.order.midprice.offset", offsetSelection);
            }
            outState.putString("cylerel.activity.order.midprice.offset.type",
                    m_priceCapPreset.offsetTypeValueForLabel((String) m_offsetTypeSpinner.getSelectedItem()));
        }
        // Lets onCreateDialog hide the sheet after recreation if the discard confirmation was
        // open.
        outState.putBoolean("cylerel.activity.order.midprice.show_dialog", dialogIsShown());
    }

    private boolean dialogIsShown() {
        return m_alert != null && m_alert.isShowing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the confirmation together with the fragment so it is not left showing.
        if (dialogIsShown()) {
            m_alert.dismiss();
        }
    }

    private void discardDialog() {
        // Confirmation is asked only when the editor values differ from the preset's current data.
        // Otherwise, or when there is no price cap section, the sheet is dismissed allowing state
        // loss.
        if (isPresetEnabled() &&
                !createPriceCapData().equals(m_priceCapPreset.currentData())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the confirmation brings a hidden sheet back to collapsed
                            // so editing can continue; cancelling it does the same below.
                            if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
            m_alert = builder.create();
            m_alert.show();
        } else {
            dismissAllowingStateLoss();
        }
    }
}

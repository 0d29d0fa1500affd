/*
 * Layout ids for inflation, for example with LayoutInflater.inflate or setContentView. Each id
 * names a layout file, and file-based resource names may hold only lower-case letters, digits and
 * underscores. So the camel-case or upper-case constants map onto lower-cased file names, as
 * actionSnackbar maps to actionsnackbar and B2 maps to b2.
 */
package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the layout of that name.
 */
public abstract class LayoutIds {
    public static final int B2 = R.layout.b2;
    public static final int E1 = R.layout.e1;
    public static final int G = R.layout.g;
    public static final int G0 = R.layout.g0;
    public static final int L0 = R.layout.l0;
    public static final int N2 = R.layout.n2;
    /**
     * This differs from OE_SPINNER_ITEM_ACCOUNT below and from account_spinner_item. The three
     * account layouts are separate files, and changing one leaves the others as they are.
     */
    public static final int OE_ACCOUNT_SPINNER = R.layout.oe_account_spinner;
    public static final int OE_SPINNER_ITEM_ACCOUNT = R.layout.oe_spinner_item_account;
    public static final int Q1 = R.layout.q1;
    public static final int R1 = R.layout.r1;
    public static final int S1 = R.layout.s1;
    public static final int SPACER_LAYOUT = R.layout.spacer_layout;
    public static final int T1 = R.layout.t1;
    public static final int U1 = R.layout.u1;
    public static final int V0 = R.layout.v0;
    public static final int V1 = R.layout.v1;
    public static final int account_spinner_item = R.layout.account_spinner_item;
    public static final int actionSnackbar = R.layout.actionsnackbar;
    /**
     * The NoClose variant is a file of its own, not an option on actionSnackbar, so switching
     * between them means inflating the other id.
     */
    public static final int actionSnackbarNoClose = R.layout.actionsnackbarnoclose;
    public static final int additionalOptionField = R.layout.additionaloptionfield;
    public static final int additionalOptionLabel = R.layout.additionaloptionlabel;
    public static final int additionalOptionSubmit = R.layout.additionaloptionsubmit;
    public static final int alraFenRow = R.layout.alrafenrow;
    public static final int badge = R.layout.badge;
    public static final int bottom_sheet_compliance = R.layout.bottom_sheet_compliance;
    public static final int bottom_sheet_container = R.layout.bottom_sheet_container;
    public static final int certificate_dialog = R.layout.certificate_dialog;
    public static final int chart_spinner_editor = R.layout.chart_spinner_editor;
    public static final int compliance_annotation_detail_item = R.layout.compliance_annotation_detail_item;
    public static final int compliance_annotation_item = R.layout.compliance_annotation_item;
    public static final int directDebitNotificationSheet = R.layout.directdebitnotificationsheet;
    /**
     * The Wide layout is a separate file from directDebitNotificationSheet. With width qualifiers
     * one id would pick the file by itself, but with two ids the code that inflates them must
     * choose the width case.
     */
    public static final int directDebitNotificationSheetWide = R.layout.directdebitnotificationsheetwide;
    public static final int i1 = R.layout.i1;
    /**
     * init here and release below are layout ids, not the lifecycle calls of ResourceCache that
     * bear the same names.
     */
    public static final int init = R.layout.init;
    public static final int k = R.layout.k;
    public static final int k0 = R.layout.k0;
    public static final int l3 = R.layout.l3;
    public static final int last_nbbo_cell = R.layout.last_nbbo_cell;
    public static final int m3 = R.layout.m3;
    public static final int n1 = R.layout.n1;
    public static final int n3 = R.layout.n3;
    public static final int nbboColumn = R.layout.nbbocolumn;
    public static final int orderDialog = R.layout.orderdialog;
    /**
     * As with the direct debit sheets, orderDialog and orderDialogWide are two ids, so the caller
     * decides which one to inflate.
     */
    public static final int orderDialogWide = R.layout.orderdialogwide;
    public static final int orderTimeContainer = R.layout.ordertimecontainer;
    public static final int order_condition_group = R.layout.order_condition_group;
    public static final int order_condition_item = R.layout.order_condition_item;
    public static final int order_condition_separator = R.layout.order_condition_separator;
    public static final int p2 = R.layout.p2;
    public static final int priceWheelLayout = R.layout.pricewheellayout;
    /**
     * price_wheel_item keeps its underscores while wheelItem below maps to wheelitem, so the two
     * fields name separate files.
     */
    public static final int price_wheel_item = R.layout.price_wheel_item;
    public static final int q2 = R.layout.q2;
    public static final int r2 = R.layout.r2;
    public static final int rawColumn = R.layout.rawcolumn;
    public static final int recordWheelLayout = R.layout.recordwheellayout;
    public static final int release = R.layout.release;
    public static final int rp_last_cell = R.layout.rp_last_cell;
    public static final int selectAuthDialog = R.layout.selectauthdialog;
    public static final int selectAuthItem = R.layout.selectauthitem;
    public static final int simpleWheelLayout = R.layout.simplewheellayout;
    public static final int suppressibleDialog = R.layout.suppressibledialog;
    public static final int swap_bottom_sheet = R.layout.swap_bottom_sheet;
    public static final int swap_bottom_sheet_target = R.layout.swap_bottom_sheet_target;
    public static final int textWheelLayout = R.layout.textwheellayout;
    public static final int time_picker_panel = R.layout.time_picker_panel;
    public static final int tradingRestrictedBottomSheet = R.layout.tradingrestrictedbottomsheet;
    public static final int webviewUnavailable = R.layout.webviewunavailable;
    public static final int wheelContent = R.layout.wheelcontent;
    public static final int wheelItem = R.layout.wheelitem;
}

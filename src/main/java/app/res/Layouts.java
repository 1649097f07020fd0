package app.res;

/**
 * Names the code uses for its layouts, mapped to the layout files (res/layout). File names are the
 * snake_case of the code name, since resource files take only [a-z0-9_]; fragmentItemList
 * (ItemListFragment2) is fragment_item_list2 because fragment_item_list is ItemListFragment's.
 */
public final class Layouts {

    private Layouts() {
    }

    public static final int actionRow = R.layout.action_row;
    public static final int actionRowDefault = R.layout.action_row_default;
    public static final int activity_welcome = R.layout.activity_welcome;
    public static final int add_card = R.layout.add_card;
    public static final int barcodeScanner = R.layout.barcode_scanner;
    public static final int data_form = R.layout.data_form;
    public static final int data_view = R.layout.data_view;
    public static final int dateField = R.layout.date_field;
    public static final int dialogPopup = R.layout.dialog_popup;
    public static final int fragmentChangePassword = R.layout.fragment_change_password;
    public static final int fragmentConfirmation = R.layout.fragment_confirmation;
    public static final int fragmentContainer = R.layout.fragment_container;
    public static final int fragmentInfo = R.layout.fragment_info;
    public static final int fragmentItemList = R.layout.fragment_item_list2;
    public static final int fragmentPaymentWeb = R.layout.fragment_payment_web;
    public static final int fragmentPriceList = R.layout.fragment_price_list;
    public static final int fragmentPromotion = R.layout.fragment_promotion;
    public static final int fragmentRegistration = R.layout.fragment_registration;
    public static final int fragment_card = R.layout.fragment_card;
    public static final int fragment_checkout = R.layout.fragment_checkout;
    public static final int fragment_contact = R.layout.fragment_contact;
    public static final int fragment_dialog_message = R.layout.fragment_dialog_message;
    public static final int fragment_item_list = R.layout.fragment_item_list;
    public static final int fragment_map = R.layout.fragment_map;
    public static final int fragment_payments = R.layout.fragment_payments;
    public static final int infoRow = R.layout.info_row;
    public static final int inputField = R.layout.input_field;
    public static final int itemOrder = R.layout.item_order;
    public static final int itemOrderLine = R.layout.item_order_line;
    public static final int itemPromotion = R.layout.item_promotion;
    public static final int itemTicket = R.layout.item_ticket;
    public static final int linkRow = R.layout.link_row;
    public static final int loginActivity = R.layout.login_activity;
    public static final int menubottomsheet = R.layout.menubottomsheet;
    public static final int optionCard = R.layout.option_card;
    public static final int optionCheckable = R.layout.option_checkable;
    public static final int optionSingle = R.layout.option_single;
    public static final int optionToggle = R.layout.option_toggle;
    public static final int rememberPasswordDialog = R.layout.remember_password_dialog;
    public static final int spinner_item = R.layout.spinner_item;
    public static final int splashActivity = R.layout.splash_activity;
}

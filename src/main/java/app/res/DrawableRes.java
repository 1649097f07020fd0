package app.res;

/** Names the code uses for its images; the drawable files are named in snake_case (aapt allows only [a-z0-9_]). */
public final class DrawableRes {
    public static final int appIcon = R.drawable.app_icon;
    public static final int button_disabled = R.drawable.button_disabled;
    public static final int button_enabled = R.drawable.button_enabled;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int ic_contact = R.drawable.ic_contact;
    public static final int ic_home = R.drawable.ic_home;
    public static final int ic_info = R.drawable.ic_info;
    public static final int ic_logout = R.drawable.ic_logout;
    public static final int ic_my_data = R.drawable.ic_my_data;
    public static final int ic_orders = R.drawable.ic_orders;
    public static final int ic_password = R.drawable.ic_password;
    public static final int machineBadgeActive = R.drawable.machine_badge_active;
    public static final int machineBadgeInactive = R.drawable.machine_badge_inactive;
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int successIcon = R.drawable.success_icon;

    private DrawableRes() {}
}

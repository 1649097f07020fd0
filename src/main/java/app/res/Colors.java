package app.res;

/** Names the code uses for its colours, mapped to the colour resources of the same name. */
public final class Colors {
    public static final int accent = R.color.accent;
    public static final int activeText = R.color.activeText;
    public static final int alertButton = R.color.alertButton;
    public static final int colorSelected = R.color.colorSelected;
    public static final int colorUnselected = R.color.colorUnselected;
    public static final int dialogButton = R.color.dialogButton;
    public static final int dialog_button = R.color.dialog_button;
    public static final int drawer_scrim = R.color.drawer_scrim;
    public static final int iconActive = R.color.iconActive;
    public static final int iconInactive = R.color.iconInactive;
    public static final int inactiveText = R.color.inactiveText;
    public static final int machineText = R.color.machineText;
    public static final int optionButton = R.color.optionButton;
    public static final int passwordHidden = R.color.passwordHidden;
    public static final int passwordShown = R.color.passwordShown;
    public static final int rowBackground = R.color.rowBackground;
    public static final int rowBackgroundAlt = R.color.rowBackgroundAlt;
    public static final int rowHighlighted = R.color.rowHighlighted;
    public static final int rowNormal = R.color.rowNormal;
    public static final int singleOptionButton = R.color.singleOptionButton;

    private Colors() {}
}

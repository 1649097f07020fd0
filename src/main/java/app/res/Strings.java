package app.res;

/** Names the code uses for its texts, mapped to the string resources of the same name. */
public final class Strings {
    public static final int birthDateLabel = R.string.birthDateLabel;
    public static final int emailLabel = R.string.emailLabel;
    public static final int emailPrefilledLabel = R.string.emailPrefilledLabel;
    public static final int helpFullWash = R.string.helpFullWash;
    public static final int helpPaymentMethods = R.string.helpPaymentMethods;
    public static final int helpPriceList = R.string.helpPriceList;
    public static final int helpPromotions = R.string.helpPromotions;
    public static final int helpQuickWash = R.string.helpQuickWash;
    public static final int helpScan = R.string.helpScan;
    public static final int helpTitle = R.string.helpTitle;
    public static final int languageCode = R.string.languageCode;
    public static final int nameLabel = R.string.nameLabel;
    public static final int noConnection = R.string.noConnection;
    public static final int passwordLabel = R.string.passwordLabel;
    public static final int registerButton = R.string.registerButton;
    public static final int registrationError = R.string.registrationError;
    public static final int registrationSuccess = R.string.registrationSuccess;
    public static final int registrationTitle = R.string.registrationTitle;
    public static final int sendingRegistration = R.string.sendingRegistration;
    public static final int status205Message = R.string.status205Message;
    public static final int termsLabel = R.string.termsLabel;
    public static final int termsNotAccepted = R.string.termsNotAccepted;
    public static final int termsTitle = R.string.termsTitle;
    public static final int welcomeCodeLabel = R.string.welcomeCodeLabel;

    private Strings() {}
}

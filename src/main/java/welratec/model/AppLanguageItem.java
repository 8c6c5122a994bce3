package welratec.model;

/**
 * A language the app offers: its code (as used for the locale) and its display name.
 */
public class AppLanguageItem {

    private final String languageCode;
    private final String languageName;

    public AppLanguageItem(String languageCode, String languageName) {
        this.languageCode = languageCode;
        this.languageName = languageName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }
}

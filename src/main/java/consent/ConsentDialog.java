/*
 * Wraps the fragment's setters under other names and swaps its after-save step for a callback set
 * through a chainable setter.
 */
package consent;

/**
 * The consent dialog of the privacy center: boxes start from the stored values, and a save runs
 * the change callback instead of applying the consent.
 */
public class ConsentDialog extends ConsentDialogFragment {

    // Not kept when the dialog is recreated
    private Runnable onConsentChanged;

    public void setPrivacyPolicyUrl(String url) {
        setPrivacyUrl(url);
    }

    public void addConsentItem(String[] item) {
        setOptions(item);
    }

    public ConsentDialog setOnConsentChanged(Runnable onConsentChanged) {
        this.onConsentChanged = onConsentChanged;
        return this;
    }

    @Override
    protected void onSaved() {
        // Without a callback the save still stores the choice but runs nothing further.
        if (onConsentChanged != null) {
            onConsentChanged.run();
        }
    }
}

/*
 * Builds a dialog with one checkbox row per consent item from the fragment's arguments. On save it
 * collects each box's key and state into a map for PermissionUtil.storeConsent, then calls onSaved
 * and closes. Items are a flat string list read three entries at a time.
 */
package consent;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetor.ocrscreenshot.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.ui.anim.PermissionUtil;

/**
 * Asks for consent to each item ([key, title, description]) and offers the privacy policy. Save
 * stores the boxes' values and applies them. The URL and items live in the arguments, so a
 * recreated dialog shows them again.
 */
public class ConsentDialogFragment extends DialogFragment {

    /**
     * Arguments are set here so the setters can write into them before the dialog is shown; the
     * empty list lets setOptions append.
     */
    public ConsentDialogFragment() {
        Bundle args = new Bundle();
        args.putStringArrayList("items", new ArrayList<>());
        setArguments(args);
    }

    public void setPrivacyUrl(String url) {
        getArguments().putString("url", url);
    }

    public ConsentDialogFragment setOptions(String[] item) {
        // onCreateDialog takes entries in threes as key, title and description, so six entries
        // make two rows.
        Collections.addAll(getArguments().getStringArrayList("items"), item);
        return this;
    }

    /** Runs after the choice is stored. */
    protected void onSaved() {
        PermissionUtil.applyConsent();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppDialogTheme);
        dialog.setContentView(R.layout.consent_dialog);
        LinearLayout list = dialog.findViewById(R.id.consent_items);
        ArrayList<String> items = getArguments().getStringArrayList("items");
        for (int i = 0; i < items.size(); i += 3) {
            View row = dialog.getLayoutInflater().inflate(R.layout.consent_item, list, false);
            CheckBox box = row.findViewById(R.id.consent_item_box);
            // The key rides on the tag so save can read it back.
            box.setTag(items.get(i));
            box.setText(items.get(i + 1));
            // A stored value wins; otherwise the option's default
            Boolean checked = PermissionUtil.getConsentValues().get(items.get(i));
            if (checked == null) {
                checked = PermissionUtil.getOptions().get(items.get(i));
            }
            // A key with neither a stored value nor a registered default stays unchecked.
            box.setChecked(Boolean.TRUE.equals(checked));
            ((TextView) row.findViewById(R.id.consent_item_description)).setText(items.get(i + 2));
            list.addView(row);
        }
        dialog.findViewById(R.id.consent_policy).setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("url")))));
        dialog.findViewById(R.id.consent_save).setOnClickListener(v -> save(list));
        return dialog;
    }

    private void save(LinearLayout list) {
        HashMap<String, Boolean> choice = new HashMap<>();
        // Every child of list is a row added in onCreateDialog, so each holds a box; two rows with
        // one key leave the later row's state in choice.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.consent_item_box);
            choice.put((String) box.getTag(), box.isChecked());
        }
        // Stored first so onSaved, and any callback it runs, sees the new values.
        PermissionUtil.storeConsent(choice);
        onSaved();
        dismiss();
    }
}

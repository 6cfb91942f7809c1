/*
 * Runs a two-step rating prompt: picking thumbs up or thumbs down reveals an action area with a
 * matching title, and the yes button then opens either the app's store page or an email chooser,
 * depending on which thumb is checked. Every choice is logged through AnalyticsLogger under the
 * rating_action event. Both buttons dismiss the fragment, which in turn notifies the optional
 * dismiss listener.
 */
package app.dialog;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.core.AnalyticsLogger;

import com.sytetor.ocrscreenshot.R;

public class RatingDialogFragment extends DialogFragment {

    public interface RatingDismissListener {
        void onRatingDismissed();
    }

    private RatingDismissListener dismissListener;

    /**
     * Receives the opposite checkbox as checkBox, so checking one thumb unchecks the other. That
     * uncheck fires the other listener with checked false, which the guard ignores, so no extra
     * event is logged and no title is set.
     */
    private void onThumbsUpChecked(CheckBox checkBox, ViewGroup actionLayout, TextView actionTv,
            CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AnalyticsLogger.logEvent(getActivity(), "rating_action", "thumbs_up");
            checkBox.setChecked(false);
            actionLayout.setVisibility(View.VISIBLE);
            actionTv.setText(R.string.rating_positive_title);
        }
    }

    private void onThumbsDownChecked(CheckBox checkBox, ViewGroup actionLayout, TextView actionTv,
            CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AnalyticsLogger.logEvent(getActivity(), "rating_action", "thumbs_down");
            checkBox.setChecked(false);
            actionLayout.setVisibility(View.VISIBLE);
            actionTv.setText(R.string.rating_negative_title);
        }
    }

    /**
     * checkBox is the thumbs-up box, and its state alone chooses the branch, so an unchecked
     * thumbs-up, including no choice at all, leads to the feedback email.
     */
    private void onSubmitClicked(CheckBox checkBox, View v) {
        if (checkBox.isChecked()) {
            AnalyticsLogger.logEvent(getActivity(), "rating_action", "leave_review");
            // Launch market app.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.ocrscreenshot"));
            // Pinning the store app's package opens the page in that app; when it is not
            // installed, startActivity throws ActivityNotFoundException and the catch retries
            // without a package.
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No store app: the same page opens in a browser.
                intent.setPackage(null);
                startActivity(intent);
            }
        } else {
            AnalyticsLogger.logEvent(getActivity(), "rating_action", "leave_feedback");
            Intent intent=new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@contact.example" });
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            // The chooser lets the user pick any app that handles text/html sends, with the
            // recipient and subject prefilled.
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));

        }
        // Dismissing after either branch closes the prompt while the started activity comes to the
        // front.
        dismiss();
    }

    private void onNoClicked(View v) {
        AnalyticsLogger.logEvent(getActivity(), "rating_action", "no_feedback");
        dismiss();
    }

    public static RatingDialogFragment newInstance() {
        return new RatingDialogFragment();
    }

    public void setDismissListener(RatingDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Unlike the permission dialog, this one can be cancelled by the back key or an outside
        // tap; onDismiss still runs then, so the listener hears about every way of closing.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rating, container, false);
        final CheckBox thumbsUp = view.findViewById(R.id.thumbs_up_btn);
        final CheckBox thumbsDown = view.findViewById(R.id.thumbs_down_btn);
        final ViewGroup actionLayout = view.findViewById(R.id.action_layout);
        final TextView actionTv = view.findViewById(R.id.action_tv);
        final Button yesBtn = view.findViewById(R.id.yes_btn);
        final Button noBtn = view.findViewById(R.id.no_btn);
        thumbsUp.setOnCheckedChangeListener((compoundButton, checked) -> {
            onThumbsUpChecked(thumbsDown, actionLayout, actionTv, compoundButton, checked);
        });
        thumbsDown.setOnCheckedChangeListener((compoundButton, checked) -> {
            onThumbsDownChecked(thumbsUp, actionLayout, actionTv, compoundButton, checked);
        });
        // Buttons
        yesBtn.setOnClickListener(v -> onSubmitClicked(thumbsUp, v));
        noBtn.setOnClickListener(v -> onNoClicked(v));
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            dismissListener.onRatingDismissed();
        }
    }
}

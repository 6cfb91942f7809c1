/*
 * Wraps MessageDialog in a DialogFragment whose content is described entirely by an argument
 * bundle, so the dialog is rebuilt from those arguments each time onCreateDialog runs. The
 * fragment builder fills the bundle and attaches it in build(); onCreateDialog later reads each
 * known key and forwards it to a MessageDialog.Builder. Positive, neutral and negative clicks are
 * reported to the hosting activity through ButtonListener, tagged with this fragment's tag.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {

    public static enum ButtonType {
        POSITIVE_BUTTON,
        NEGATIVE_BUTTON,
        NEUTRAL_BUTTON
    }

    /**
     * Implemented by the hosting activity; the tag lets one activity tell several of these dialogs
     * apart.
     */
    public interface ButtonListener {
        void onButtonClicked(String tag, ButtonType type);
    }

    public static class FragmentBuilder {
        private MessageDialogFragment dialog;
        private Bundle arguments;

        /**
         * The context is not used; the dialog gets its context from the fragment's activity when
         * it is created.
         */
        public FragmentBuilder(Context context) {
            dialog = new MessageDialogFragment();
            arguments = new Bundle();
        }

        /**
         * Arguments must be attached before the fragment is shown, since onCreateDialog reads them
         * without a null check.
         */
        public MessageDialogFragment build() {
            dialog.setArguments(arguments);
            return dialog;
        }

        public FragmentBuilder setCancelable(boolean cancelable) {
            arguments.putBoolean("cancelable", cancelable);
            return this;
        }

        public FragmentBuilder setMessageRes(int messageRes) {
            arguments.putInt("message_res", messageRes);
            return this;
        }

        public FragmentBuilder setNeutralButton(String text) {
            arguments.putString("neutral_button", text);
            return this;
        }

        public FragmentBuilder setTitleRes(int titleRes) {
            arguments.putInt("title_res", titleRes);
            return this;
        }

        public FragmentBuilder setTitleImage(int titleImageRes) {
            arguments.putInt("title_image", titleImageRes);
            return this;
        }
   }

    public MessageDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
        // A literal text key wins over its resource-id counterpart: with both title and title_res
        // present, only the text is shown.
        if (bundle.containsKey("title")) {
            builder.setTitleText(bundle.getString("title"));
        } else if (bundle.containsKey("title_res")) {
            builder.setTitleRes(bundle.getInt("title_res"));
        }
        if (bundle.containsKey("title_image")) {
            builder.setTitleImageRes(bundle.getInt("title_image"));
        }
        if (bundle.containsKey("message")) {
            builder.setMessageText(bundle.getString("message"));
        } else if (bundle.containsKey("message_res")) {
            builder.setMessageRes(bundle.getInt("message_res"));
        }
        // Cancelability is set on the fragment, not on the built dialog, because DialogFragment
        // applies its own setting to the dialog it shows.
        if (bundle.containsKey("cancelable")) {
            setCancelable(bundle.getBoolean("cancelable"));
        }
        // Both this key and neutral_button fill the same neutral button; if both are present, the
        // neutral_button block runs later and its text and listener win.
        if (bundle.containsKey("dismiss_button")) {
            builder.setNeutralButton(bundle.getString("dismiss_button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        if (bundle.containsKey("positive_button")) {
            // The host activity must implement ButtonListener or this cast fails at click time;
            // after the callback returns, MessageDialog dismisses itself.
            builder.setPositiveButton(bundle.getString("positive_button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((MessageDialogFragment.ButtonListener) getActivity()).onButtonClicked(MessageDialogFragment.this.getTag(), MessageDialogFragment.ButtonType.POSITIVE_BUTTON);
                }
            });
        }
        if (bundle.containsKey("neutral_button")) {
            builder.setNeutralButton(bundle.getString("neutral_button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((MessageDialogFragment.ButtonListener) getActivity()).onButtonClicked(MessageDialogFragment.this.getTag(), MessageDialogFragment.ButtonType.NEUTRAL_BUTTON);
                }
            });
        }
        if (bundle.containsKey("negative_button")) {
            builder.setNegativeButton(bundle.getString("negative_button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((MessageDialogFragment.ButtonListener) getActivity()).onButtonClicked(MessageDialogFragment.this.getTag(), MessageDialogFragment.ButtonType.NEGATIVE_BUTTON);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, destroying the view on a configuration change dismisses the
        // dialog; clearing its dismiss message stops that dismissal from reaching the fragment,
        // which would otherwise treat itself as closed and be removed.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}

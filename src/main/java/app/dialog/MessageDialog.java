/*
 * Builds a themed message dialog from one inflated layout: the constructor sets the content view,
 * and each setter then finds its view by id, fills it and makes it visible. The nested builder
 * wraps a single dialog created up front, so each builder call changes that dialog at once and
 * create() simply hands it back. Each button runs its optional listener with the matching
 * DialogInterface button constant and then dismisses the dialog, so callers never need to dismiss
 * it themselves.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetor.ocrscreenshot.R;

public class MessageDialog extends Dialog {

    /**
     * Calls can come in any order and can repeat; a later call for the same part overwrites the
     * earlier text or listener, because each one writes straight into the held dialog.
     */
    public static class Builder {
        private MessageDialog dialog;

        public Builder(Context context) {
            dialog = new MessageDialog(context);
        }

        /**
         * Returns the same instance on every call rather than a new dialog, so calling it twice
         * gives two references to one dialog.
         */
        public MessageDialog create() {
            return dialog;
        }

        public Builder setMessageRes(int messageRes) {
            dialog.setMessage(dialog.getContext().getString(messageRes));
            return this;
        }

        public Builder setMessageText(String message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setNeutralButton(text, listener);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setPositiveButton(text, listener);
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            dialog.setTitle(dialog.getContext().getString(titleRes));
            return this;
        }

        public Builder setTitleText(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setTitleImageRes(int titleImageRes) {
            // Loads the drawable through the dialog's context resources, so the id must name a
            // drawable resource or the lookup throws.
            Drawable drawable = dialog.getContext().getResources().getDrawable(titleImageRes);
            dialog.setTitleImage(drawable);
            return this;
        }
    }

    public MessageDialog(Context context) {
        super(context, R.style.AppDialogTheme);
        // Must stay before any setter runs, because findViewById in the setters can only find
        // views of this inflated layout.
        setContentView(R.layout.dialog_generic);
    }

    public void setMessage(String message) {
        TextView messageTv = findViewById(R.id.textview_message);
        messageTv.setText(message);
    }

    public void setNegativeButton(String text, final DialogInterface.OnClickListener listener) {
        Button button = findViewById(R.id.btn_negative);
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        // The click handler captures the listener, so replacing it means calling this method
        // again; a null listener still dismisses on click.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    public void setNeutralButton(String text, final DialogInterface.OnClickListener listener) {
        Button button = findViewById(R.id.btn_neutral);
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEUTRAL);
                }
                dismiss();
            }
        });
    }

    public void setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
        Button button = findViewById(R.id.btn_positive);
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
    }

    /**
     * Makes the title view visible on each call, so setting a title is enough to show it.
     */
    public void setTitle(String title) {
        TextView titleTv = findViewById(R.id.textview_title);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(title);
    }

    public void setTitleImage(Drawable drawable) {
        ImageView imageView = findViewById(R.id.imageview_title);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(drawable);
    }
}

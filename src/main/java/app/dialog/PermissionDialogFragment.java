/*
 * Shows a fixed layout as a frameless dialog that the back key or an outside tap cannot close;
 * only its OK button dismisses it, and an optional listener is told about the dismissal.
 */
package app.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytetor.ocrscreenshot.R;

public class PermissionDialogFragment extends DialogFragment {

    public interface DismissListener {
        void onPermissionDismissed();
    }

    public static PermissionDialogFragment newInstance() {
        return new PermissionDialogFragment();
    }

    private DismissListener dismissListener;

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Disabling cancel leaves the OK button as the only user path to close the dialog, so the
        // listener fires after that press or after a dismiss made in code.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_screenshot_permission, container, false);
        final Button okBtn = view.findViewById(R.id.button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the framework's own dismiss handling; a null listener just skips the
        // notification.
        if (dismissListener != null) {
            dismissListener.onPermissionDismissed();
        }
    }
}

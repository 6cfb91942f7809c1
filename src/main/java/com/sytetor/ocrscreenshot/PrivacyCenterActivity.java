/*
 * Shows a privacy screen with one row for each consent entry read from PermissionUtil, each row
 * marked accepted or declined, plus the last-modified time. onCreate builds the rows only for
 * display. The change-consent button opens a ConsentDialog seeded from the same map's keys. When
 * consent changes, the rows are rebuilt from that captured map with settings applied to Firebase
 * Analytics and Crashlytics, and then a restart notice is shown.
 */
package com.sytetor.ocrscreenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import consent.ConsentDialog;
import app.ui.anim.PermissionUtil;

public class PrivacyCenterActivity extends AppCompatActivity {
	/**
	 * Shows the settings/state for the specified Firebase Analytics item on the GDPR screen.
	 * @param item The View to set item data on
	 * @param granted Whether Firebase Analytics is enabled in the GDPR flows
	 * @param setAnalytics Whether setting this should change active Firebase Analytics settings
	 */
	private void bindAnalyticsItem(ConstraintLayout item, boolean granted, boolean setAnalytics) {
		((TextView)item.findViewById(R.id.textViewPermissionName)).setText(R.string.app_analytics);
		// The state label is set first. The data line then shows the device's secure Android ID
		// after the word "Crashlytics".
		TextView tv = item.findViewById(R.id.textViewState);
		setStateText(tv, granted);
		String analyticsItemDescription = "Crashlytics %s";
		String analyticsId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		analyticsItemDescription = String.format(analyticsItemDescription, analyticsId);
		((TextView)item.findViewById(R.id.textViewData)).setText(analyticsItemDescription);
		// Only onConsentChanged passes true. The first build in onCreate therefore shows the state
		// without changing any collection settings.
		if (setAnalytics) {
			FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
			fa.setAnalyticsCollectionEnabled(granted);
			if (granted) { //Analytics was newly accepted
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			} else { // Analytics was newly declined
				// Declining turns off Crashlytics collection and also clears the stored analytics
				// data. Accepting only re-enables collection.
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
				fa.resetAnalyticsData();
			}
		}

	}

	/**
	 * Sets the label to the accepted string with the text_focused color when true, and to the
	 * declined string with the text_declined color when false.
	 */
	private void setStateText(TextView tv, boolean stateVal) {
		if (stateVal) {
			tv.setText(getString(R.string.accepted));
			tv.setTextColor(getResources().getColor(R.color.text_focused));
		} else {
			tv.setText(getString(R.string.declined));
			tv.setTextColor(getResources().getColor(R.color.text_declined));
		}
	}

	/**
	 * The row layout is inflated into a new ConstraintLayout passed as the root. The returned
	 * wrapper holds the inflated views and is a fresh view tree on every call.
	 */
	private ConstraintLayout inflateItem(LayoutInflater vi) {
		ConstraintLayout item = new ConstraintLayout(this);
		vi.inflate(R.layout.privacy_center_item, item);
		return item;
	}

	private void populateItems(HashMap<String, Boolean> vals, boolean setAnalytics) {
		LinearLayout itemsLayout = findViewById(R.id.itemList);
		// Clearing first keeps a rebuild after a consent change from stacking new rows under the
		// old ones.
		itemsLayout.removeAllViews();
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for(Map.Entry<String, Boolean> item : vals.entrySet()) {
			ConstraintLayout newItem = inflateItem(vi);
			// Only the "app_analytics" key is bound. Any other key still adds a row, showing
			// whatever the layout holds by default.
			switch (item.getKey()) {
				case "app_analytics":
					bindAnalyticsItem(newItem, item.getValue(), setAnalytics);
					break;
			}
			itemsLayout.addView(newItem);
		}
		updateLastModified();
	}

	private void onConsentChanged(HashMap<String, Boolean> vals) {
		populateItems(vals, true);
		showRestartDialog();
	}

	private void onChangeConsentClicked(HashMap<String, Boolean> vals, View view) {
		ConsentDialog gdpr = new ConsentDialog();
		gdpr.setPrivacyPolicyUrl("https://www.vendor.example/privacy/apps");

		// The dialog gets one consent item for each recognised key, so its contents follow the
		// keys of the map read in onCreate.
		for (String item : vals.keySet()) {
			switch (item) {
				case "app_analytics":
					gdpr.addConsentItem(getResources().getStringArray(R.array.app_analytics));
					break;
			}
		}

		// setOnConsentChanged is chained into show, so it returns the dialog. The callback reuses
		// the same map instance.
		gdpr
			.setOnConsentChanged( () -> onConsentChanged(vals))
			.show(getFragmentManager(), "gdprDialog");
	}

	private void onPrivacyPolicyClicked(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy/apps")));
	}

	// Nothing to do when the restart notice is acknowledged
	private static void onRestartAcknowledged(DialogInterface dlg, int which) { }

	/**
	 * The OK button only dismisses the dialog. No restart is triggered from here.
	 */
	private void showRestartDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.restart_recommended))
				.setMessage(getString(R.string.restart_recommended_msg))
				.setPositiveButton(getString(android.R.string.ok), (dlg, which) -> onRestartAcknowledged(dlg, which))
				.show();
	}

	private void updateLastModified() {
		// lastModified is shared static state. Once it is filled with the current time, later
		// calls reuse that moment.
		if (PermissionUtil.lastModified == null) { //fallback to now
			Calendar cal = Calendar.getInstance();
			PermissionUtil.lastModified = cal.getTime();
		}
		// The pattern gives an abbreviated month, the day, the year, the literal "at", a 12-hour
		// hour, two-digit minutes and an AM/PM marker.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, y 'at' h:mma");
		String formatted = dateFormat.format(PermissionUtil.lastModified);
		TextView tv = findViewById(R.id.textViewLastModified);
		tv.setText(formatted);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated views pick it up.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.privacy_center);
		HashMap<String, Boolean> vals = PermissionUtil.getConsentValues();
		populateItems(vals, false);

		findViewById(R.id.buttonChangeConsent).setOnClickListener(v -> onChangeConsentClicked(vals, v));
		findViewById(R.id.buttonPrivacyPolicy).setOnClickListener(v -> onPrivacyPolicyClicked(v));
	}
}

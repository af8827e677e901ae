/*
 * Launches MainActivity once under Robolectric and prints the URL its WebView loaded, each
 * AlertDialog still showing with its title and message, and the latest toast, as a quick look at
 * the start-up screen without asserting anything.
 */
package com.lanvetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lanvetec.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host: MainActivity launched under Robolectric, then prints what the screen
 * holds. Left out of the plain test run; run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is an AlertDialog, so the loading dialog is printed too; a dialog
			// with no title prints only its message.
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				System.out.println("Dialog: " + (TextUtils.isEmpty(title) ? "" : title + ": ")
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}

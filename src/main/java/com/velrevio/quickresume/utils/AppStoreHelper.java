/*
 * Static helpers that hand work to other apps through intents. They open the store listing, share
 * the listing link as text, start an email to support, and share a PDF whose result returns to the
 * calling activity. isEmail checks an address's format locally.
 */
package com.velrevio.quickresume.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Store page, sharing, email and the email format check.
 */
public class AppStoreHelper
{
    /** MainActivity and PdfPreviewAcivity count a finished share by this request code. */
    public static final int SHARE_REQUEST_CODE = 666;
    public static final String SUPPORT_EMAIL = "support@velrevio.com";
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    public static void openAppStore(Activity activity, String packageName) {
        try {
            // The market scheme opens the store app; when no app handles it, the same listing
            // opens by its web address instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
        }
    }

    public static void tellFriend(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB_URL + packageName);
        // A null chooser title leaves the system's default title.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void sendEmail(Activity activity, String subject, EditText body) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto. The body is read
        // from the field at call time.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.getText().toString());
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Sends the PDF through a chooser; the result comes back with SHARE_REQUEST_CODE. */
    public static void sharePdf(Activity activity, String path, String title) {
        // The package name serves as the FileProvider authority. The manifest's provider must use
        // that authority and cover this path, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Without this grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, title), SHARE_REQUEST_CODE);
    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

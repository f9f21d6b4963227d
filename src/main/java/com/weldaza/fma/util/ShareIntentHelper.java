/*
 * Builds plain-text send intents. The class variant formats the class name, date and time into a
 * message and passes it to the general variant. The general variant adds the studio name as the
 * subject. The studio contact is read from the credentials manager on every call, so when no gym
 * info is held, the app name and an empty site id are used instead.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Contact;

import java.text.DateFormat;

/**
 * Share intents (through the chooser) for the studio and its classes; the text ends with the
 * studio's web schedule link.
 */
public class ShareIntentHelper {

    public static Intent createShareClassIntent(Context context, CredentialsManager credentialsManager, ClassData classData) {
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(classData.getStartDateTime());
        String time = DateFormatHelper.getSupportedTimeFormatter().format(classData.getStartDateTime());
        // The class name may contain HTML markup or entities; fromHtml turns it into plain text,
        // so "Yoga &amp; Core" becomes "Yoga & Core".
        String name = Html.fromHtml(classData.getClassDescription().getName()).toString();
        String message = context.getString(R.string.share_class_message, name, getStudioName(context, credentialsManager), date, time);
        return createShareIntent(context, credentialsManager, message);
    }

    public static Intent createShareIntent(Context context, CredentialsManager credentialsManager, String message) {
        String studioName = getStudioName(context, credentialsManager);
        Contact contact = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getContact() : null;
        // The contact's site id fills the placeholder in the web schedule format.
        String link = String.format(ApplicationConstants.DEFAULT_CLIENTS_WEB, contact != null ? contact.getSiteid() : "");
        String text;
        // When the custom share flag is on, the message passed in is dropped and a fixed resource
        // text made from the studio name and the link is used instead.
        if (ApplicationConstants.CUSTOMIZATIONS_USE_CUSTOM_SHARE_MESSAGE) {
            text = context.getString(R.string.share_custom_message, studioName, link);
        } else {
            // A null, empty or whitespace-only message gives the link alone; otherwise the text is
            // the message, a space, then the link.
            text = StringUtil.isEmpty(message) ? link : message + " " + link;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, studioName);
        send.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(send, context.getString(R.string.dialog_share));
    }

    private static String getStudioName(Context context, CredentialsManager credentialsManager) {
        Contact contact = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getContact() : null;
        // A missing or blank contact title falls back to the app name.
        return contact != null && !StringUtil.isEmpty(contact.getTitle()) ? contact.getTitle() : context.getString(R.string.app_name);
    }
}

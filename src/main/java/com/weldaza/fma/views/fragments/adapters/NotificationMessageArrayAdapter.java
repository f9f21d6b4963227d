/*
 * Shows each NotificationMessage in a notification_message_row. getView reuses the row it is given
 * or inflates a new one, then sets the title, the sent date and the text. A message with no sent
 * date gets an empty date field. A new medium date formatter is made on each call.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.NotificationMessage;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the studio's messages: title, date sent and text.
 */
public class NotificationMessageArrayAdapter extends ArrayAdapter<NotificationMessage> {

    public NotificationMessageArrayAdapter(Context context, List<NotificationMessage> messages) {
        super(context, R.layout.notification_message_row, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.notification_message_row, parent, false);
        NotificationMessage message = getItem(position);
        ((TextView) row.findViewById(R.id.message_title)).setText(message.getTitle());
        ((TextView) row.findViewById(R.id.message_date)).setText(message.getSent() != null
                ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(message.getSent()) : "");
        ((TextView) row.findViewById(R.id.message_text)).setText(message.getMessage());
        return row;
    }
}

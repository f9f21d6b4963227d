/*
 * Displays a list of ReservationCellInfo items, each as a reservation_row showing a title, a text
 * and an optional right arrow. getView inflates a row only when no recycled view is passed in,
 * storing a ReservationHolder in its tag, and bindView then fills that holder for every position.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class ReservationArrayAdapter extends ArrayAdapter<ReservationCellInfo> {

    public ReservationArrayAdapter(Context context, List<ReservationCellInfo> objects) {
        // Resource 0 is passed because getView inflates rows itself rather than through the
        // superclass.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Context ctx = getContext();

        if (convertView == null) {
            convertView = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reservation_row, parent, false);
            createHolder(convertView);
        }
        // Binding runs for recycled rows too, and all three views are set on every pass, so no
        // earlier item's values remain.
        bindView(position, convertView, parent);
        return convertView;
    }

    private void createHolder(View convertView) {
        ReservationHolder holder = new ReservationHolder();
        holder.text = (TextView) convertView.findViewById(R.id.reservation_text);
        holder.title = (TextView) convertView.findViewById(R.id.reservation_title);
        holder.arrow = (IconTextView) convertView.findViewById(R.id.arrow_right);
        convertView.setTag(holder);
    }

    private void bindView(int position, View convertView, ViewGroup parent) {
        ReservationCellInfo item = getItem(position);
        ReservationHolder holder = (ReservationHolder) convertView.getTag();

        holder.text.setText(item.getText());
        holder.title.setText(item.getTitle());
        // The arrow is taken out of the layout (GONE) rather than just hidden when isShowArrow is
        // false.
        holder.arrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
    }

    private class ReservationHolder {
        TextView text;
        TextView title;
        IconTextView arrow;
    }
}

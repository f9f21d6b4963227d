/*
 * Shows services in a sectioned list grouped by upper-cased type group, each row giving the name,
 * price, an optional struck-through original price and a tax amount, all in the studio's currency.
 * The currency formatter is built once from the location settings of the given CredentialsManager.
 * Selection is tracked by list position in selectedItems: callers toggle or clear it, and
 * bindItemView disables the background of each selected row.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.CurrencyHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

public class ServicesArrayAdapter extends SectionArrayAdapter<Service> {
    /**
     * Keys are list positions, not services; a position that is not in the array reads as
     * unselected.
     */
    private final SparseBooleanArray selectedItems;
    private final NumberFormat formatter;

    public ServicesArrayAdapter(Context context, CredentialsManager credentialManager, List<Service> objects) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects, new Sectionizer<Service>() {

            @Override
            public String getSection(Service item) {
                return (item.getTypeGroup() != null ? item.getTypeGroup().toUpperCase() : "");
            }
        });
        this.selectedItems = new SparseBooleanArray();

        LocationMBOSettings mboSettings = credentialManager.getMBOSettings();
        // getMBOSettings must return settings here, as both its locale and its currency flag are
        // read at once.
        this.formatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
    }

    /**
     * Clears selections and redraws the rows; resetSelectedItems clears without notifying, so rows
     * keep their look until the next refresh.
     */
    public void clearSelections() {
        this.selectedItems.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public boolean isEnabled(int position) {
        // With the checkout customization flag on, every position reports not enabled, so no row
        // responds to clicks.
        return ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT ? false : super.isEnabled(position);
    }

    public void resetSelectedItems() {
        this.selectedItems.clear();
    }

    public void toggleItemAtPosition(int position) {
        boolean selected = selectedItems.get(position, false);

        this.selectedItems.put(position, !selected);
        notifyDataSetInvalidated();
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.services_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        ServiceHolder holder = new ServiceHolder();
        holder.row = (ViewGroup) convertView.findViewById(R.id.row_bg);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.originalPrice = (TextView) convertView.findViewById(R.id.original_price);
        holder.taxes = (TextView) convertView.findViewById(R.id.taxes);
        // Strike-through is set once here, as paint flags stay on the view through recycling and
        // this view only shows the price before the promo.
        holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        Service item = getItem(position);
        ServiceHolder holder = (ServiceHolder) convertView.getTag();

        holder.name.setText(Html.fromHtml(item.getName()));

        // Adjust and setup what prices to show, and how to calculate them.
        BigDecimal onlinePrice = BigDecimal.valueOf(item.getOnlinePrice()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal appliedPrice = onlinePrice;
        if (item.getAppliedPromo() != null) {
            holder.originalPrice.setVisibility(View.VISIBLE);
            holder.originalPrice.setText(formatter.format(onlinePrice));
            appliedPrice = BigDecimal.valueOf(item.getPriceWithPromo());
        } else {
            holder.originalPrice.setVisibility(View.GONE);
        }
        holder.price.setText(formatter.format(appliedPrice));

        // A missing tax rate counts as zero; compareTo is used because equals would treat 0 and
        // 0.00 as different.
        BigDecimal taxRate = (item.getTaxRate() != null ? BigDecimal.valueOf(item.getTaxRate()) : BigDecimal.ZERO);
        if (taxRate.compareTo(BigDecimal.ZERO) == 0) {
            holder.taxes.setVisibility(View.GONE);
        } else {
            holder.taxes.setVisibility(View.VISIBLE);
            // Tax is the applied price times the rate, rounded half-even: 20.00 at a rate of 0.08
            // gives 1.6000, shown as 1.60.
            BigDecimal tax = appliedPrice.multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            holder.taxes.setText(formatter.format(tax));
        }

        boolean selected = selectedItems.get(position, false);
        // A selected row's background is disabled, so it takes whatever disabled look the row_bg
        // view defines.
        holder.row.setEnabled(!selected);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    private class ServiceHolder {
        ViewGroup row;
        TextView name;
        TextView price;
        TextView originalPrice;
        TextView taxes;
    }
}

/*
 * Lists SaleItems under month sections. The Sectionizer gives each item its month and year of sale
 * as a key, and SectionArrayAdapter places rows under those keys. The currency formatter is chosen
 * once, in the constructor, and used for price, discount, tax and amount paid.
 * createItemViewHolder keeps the row's six views in a PurchaseHolder in the tag, and bindItemView
 * reads them back.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.util.CurrencyHelper;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The client's sale items in sections by month of sale, in the order given; amounts in the studio's
 * currency.
 */
public class ProfileMyPurchasesAdapter extends SectionArrayAdapter<SaleItem> {

    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Built from the studio's locale and its use-region-currency setting. When there are no MBO
     * settings, it falls back to the en-US locale code.
     */
    private final NumberFormat currencyFormatter;

    public ProfileMyPurchasesAdapter(Context context, CredentialsManager credentialsManager, List<SaleItem> items) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, items, new Sectionizer<SaleItem>() {
            // Every sale in the same month gives the same upper-cased key. A sale with no date
            // goes under the empty key.
            private final DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

            @Override
            public String getSection(SaleItem item) {
                return item.getSaleDateTime() != null ? formatter.format(item.getSaleDateTime()).toUpperCase() : "";
            }
        });
        LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        currencyFormatter = mboSettings != null
                ? CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency())
                : CurrencyHelper.getFormatterFromLocaleCode("en-US");
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.profile_mypurchases_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        PurchaseHolder holder = new PurchaseHolder();
        holder.description = (TextView) convertView.findViewById(R.id.purchase_description);
        holder.date = (TextView) convertView.findViewById(R.id.purchase_date);
        holder.quantity = (TextView) convertView.findViewById(R.id.purchase_quantity);
        holder.discount = (TextView) convertView.findViewById(R.id.purchase_discount);
        holder.tax = (TextView) convertView.findViewById(R.id.purchase_tax);
        holder.amountPaid = (TextView) convertView.findViewById(R.id.purchase_amount_paid);
        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        SaleItem item = getItem(position);
        PurchaseHolder holder = (PurchaseHolder) convertView.getTag();
        Context context = getContext();
        holder.description.setText(item.getDescription());
        // A missing sale date leaves the date field empty.
        holder.date.setText(item.getSaleDateTime() != null ? dateFormatter.format(item.getSaleDateTime()) : null);
        // The quantity string gets both the count and the unit price in the studio's currency.
        holder.quantity.setText(context.getString(R.string.profile_mypurchases_quantity,
                item.getQuantity(), currencyFormatter.format(item.getPrice())));
        // A discount or a tax of nothing is not shown.
        holder.discount.setVisibility(item.getDiscount() != 0 ? View.VISIBLE : View.GONE);
        // The discount and tax texts are set even while hidden, so a recycled row never keeps the
        // last item's amount.
        holder.discount.setText(context.getString(R.string.profile_mypurchases_discount, currencyFormatter.format(item.getDiscount())));
        holder.tax.setVisibility(item.getTax() != 0 ? View.VISIBLE : View.GONE);
        holder.tax.setText(context.getString(R.string.profile_mypurchases_tax, currencyFormatter.format(item.getTax())));
        // The amount paid is shown as given; it is not computed here from price, discount and tax.
        holder.amountPaid.setText(currencyFormatter.format(item.getAmountPaid()));
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    private static class PurchaseHolder {
        TextView description;
        TextView date;
        TextView quantity;
        TextView discount;
        TextView tax;
        TextView amountPaid;
    }
}

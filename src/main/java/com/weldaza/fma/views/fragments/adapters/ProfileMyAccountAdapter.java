/*
 * Backs a sectioned account list with three row kinds: client profile details, account balance
 * with unpaid classes, and purchased services. Each item's MyAccountType ordinal is its view type,
 * and that one value chooses the layout, the holder class stored in the row's tag and the bind
 * method. A purchased service is grouped under a header built from its payment month and year.
 * Studio and gym settings, read once in the constructor, fix the currency format and whether
 * profile photos are shown for the adapter's lifetime.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.widgets.CircleImageView;
import com.galrelor.data.services.http.services.MbDataService;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileMyAccountAdapter extends SectionArrayAdapter<MyAccountItem<?>> {

    /**
     * Uses the device's default locale in short style, for unpaid class dates and service dates.
     */
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Built once from the studio's locale settings, or from "en-US" when no location settings are
     * available.
     */
    private final NumberFormat currencyFormatter;
    /**
     * May be null. In that case tapping the unpaid classes text does nothing.
     */
    private final OnUnpaidClassesClickListener unpaidClassesClickListener;
    /**
     * Set only in the constructor. It hides the profile photo and also moves the edit icon next to
     * the name.
     */
    private boolean hideUserPhoto;

    /**
     * Receives every unpaid class as "name date" text, not only the up to three shown in the row.
     */
    public interface OnUnpaidClassesClickListener {
        void onUnpaidClassesClicked(String[] unpaidClasses);
    }

    /**
     * The Sectionizer groups rows by header text. Only ClientService items with a payment date get
     * a non-empty section. Any other item, or a service with no payment date, returns "".
     */
    public ProfileMyAccountAdapter(Context context, CredentialsManager credentialManager, List<MyAccountItem<?>> items, OnUnpaidClassesClickListener unpaidClassesClickListener) {
        super(
                context,
                R.layout.appointment_header_row,
                android.R.id.text1,
                items,
                new Sectionizer<MyAccountItem<?>>() {

                    // Gives the full month name and year in the default locale. The result is
                    // upper-cased so each payment month becomes one capitalised header.
                    private DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                    @Override
                    public String getSection(MyAccountItem<?> item) {

                        String s = "";

                        if (item.getData() instanceof ClientService) {

                            ClientService clientService = (ClientService) item.getData();
                            if (clientService.getPaymentDate() != null) {
                                s = formatter.format(clientService.getPaymentDate()).toUpperCase();
                            }

                        }

                        return s;

                    }
                }
        );

        // Either settings object may be missing, so both are null-checked below before they are
        // used.
        LocationMBOSettings mboSettings = credentialManager.getMBOSettings();
        //Fetch global user profile photo flag from gym/location settings
        GymSettings settings = credentialManager.getGymInfo() != null ? credentialManager.getGymInfo().getSettings() : null;
        // Falls back to showing photos when there is no gym info or no settings object.
        hideUserPhoto = settings != null ? settings.getHideUserPhoto() : false;
        currencyFormatter = mboSettings != null ?
                CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency()) :
                CurrencyHelper.getFormatterFromLocaleCode("en-US");
        this.unpaidClassesClickListener = unpaidClassesClickListener;
    }


    /**
     * Header positions keep the parent's header type. Every other position reports its item's
     * MyAccountType ordinal, so the same number can later index MyAccountType.values().
     */
    @Override
    public int getItemViewType (int position) {
        int superType = super.getItemViewType(position);
        if (superType != VIEW_TYPE_HEADER)
        {
            MyAccountItem<?> item = getItem(position);
            superType = item.getType().ordinal();
        }
        return superType;
    }

    @Override
    public int getViewTypeCount() {
        // The parent's count includes one item type, which is replaced here by one type per
        // MyAccountType value. For example, a parent count of 2 and three enum values give 1 + 3 =
        // 4.
        int superCount = super.getViewTypeCount() - 1; //the header cant be counted in there
        return  superCount + MyAccountItem.MyAccountType.values().length;
    }

    /**
     * Reads getItemViewType as a MyAccountType ordinal, so it is only valid for item positions,
     * not header positions. Every type other than BalanceInfo and ClientInfo shares the generic
     * service row layout.
     */
    @Override
    protected int getItemResource(int position) {
        //The type here refers to MyAccountItem.MyAccountType
        MyAccountItem.MyAccountType accountType = MyAccountItem.MyAccountType.values()[getItemViewType(position)];
        int itemResource;
        switch (accountType) {
            case BalanceInfo:
               itemResource = R.layout.profile_myaccount_balance_row;
               break;
            case ClientInfo:
               itemResource = R.layout.profile_myaccount_client_row;
               break;
            default:
              itemResource = R.layout.profile_myaccount_row;
              break;
        }

        return itemResource;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {

        // This switch must stay in step with bindItemView, which casts the tag back to the holder
        // class picked here for the same type.
        MyAccountItem.MyAccountType viewType = MyAccountItem.MyAccountType.values()[getItemViewType(position)];

        switch (viewType)
        {
            case BalanceInfo:
            {
                MyAccountBalanceHolder holder = new MyAccountBalanceHolder(convertView);
                convertView.setTag(holder);
                break;
            }
            case ClientInfo:
            {
                MyAccountProfileHolder holder = new MyAccountProfileHolder(convertView);
                convertView.setTag(holder);
                break;
            }
            default:
            {
                MyAccountServicesHolder holder = new MyAccountServicesHolder(convertView);
                convertView.setTag(holder);
                break;
            }
        }



    }

    /**
     * mutate() gives these layers their own state. Recolouring them then does not change other
     * drawables loaded from the same resource. Border and fill come from the same base colour,
     * using two different darkening factors.
     */
    private void applyColorToLeftBg(int color, LayerDrawable background)
    {
        Context context = getContext();
        Resources res = context.getResources();


        //We need to get the drawable for the border, and for the background
        GradientDrawable selectedBgBorder = (GradientDrawable)background.findDrawableByLayerId(R.id.border).mutate();
        GradientDrawable selectedBg = (GradientDrawable)background.findDrawableByLayerId(R.id.background).mutate();

        int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * 0.8f); //make the border a little darker than the background
        int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

        selectedBgBorder.setStroke(
                (int) res.getDimension(R.dimen.schedule_time_border_width),
                borderColor,
                res.getDimension(R.dimen.schedule_time_border_dash_width),
                res.getDimension(R.dimen.schedule_time_border_dash_gap));

        selectedBg.setColor(darkenBackgroundColor);

    }

    /**
     * A StateListDrawable uses the first entry whose states all match. Pressed, focused and
     * selected therefore win over plain enabled. A disabled row matches none of the first four
     * entries and falls through to disabledColor.
     */
    private StateListDrawable createStateDrawableColorBackground(int pressedColor, int normalColor, int disabledColor)
    {
        StateListDrawable bgDrawableStateList = new StateListDrawable();

        bgDrawableStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(normalColor));
        bgDrawableStateList.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(disabledColor));

        return bgDrawableStateList;
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {

        // viewType is the ordinal produced by getItemViewType, so it maps straight back to the
        // enum.
        MyAccountItem.MyAccountType viewItemType = MyAccountItem.MyAccountType.values()[viewType];

        switch (viewItemType)
        {
            case ClientInfo:
                bindClientInfoView(position, (MyAccountProfileHolder)convertView.getTag());
                break;

            // Where default sits among the cases does not affect matching. BalanceInfo still
            // reaches its own case below.
            default:
                bindAccountItemView(position, (MyAccountServicesHolder)convertView.getTag());
                break;

            case BalanceInfo:
                bindBalanceInfoView(position, (MyAccountBalanceHolder)convertView.getTag());
                break;
        }



    }

    /**
     * Builds the label for every unpaid class and keeps the first three for display. For example,
     * five unpaid classes give five labels for the click listener and three lines in the row. With
     * none, the row shows the upper-cased "none" text.
     */
    private void bindBalanceInfoView(int position, MyAccountBalanceHolder holder)
    {
        MyAccountItem<?> item = getItem(position);
        final ClientBalanceItem clientBalanceItem = (ClientBalanceItem)item.getData();

        final List<Visit> unpaidClassesList = clientBalanceItem.getUnpaidClasses();
        final String[] allUnpaidClasses = new String[unpaidClassesList.size()];
        // Math.min keeps the array at zero length when the list is empty, which sends the row into
        // the "none" branch below.
        final String[] unpaidClasses = new String[Math.min(unpaidClassesList.size(), 3)]; // Limitting to the first 3 classes
        for (int i = 0; i < allUnpaidClasses.length; i++) {
            Visit unpaidClass = unpaidClassesList.get(i);
            allUnpaidClasses[i] = String.format("%s %s",
                    unpaidClass.getName(),
                    dateFormatter.format(unpaidClass.getStartDateTime()));

            // Only the first unpaidClasses.length labels are copied. The loop still goes on to
            // fill allUnpaidClasses for the listener.
            if (i < unpaidClasses.length) {
                unpaidClasses[i] = allUnpaidClasses[i];
            }
        }


        holder.balance.setText(currencyFormatter.format(clientBalanceItem.getBalance()));
        if (unpaidClasses.length > 0) {
            holder.unpaidClasses.setText(StringUtil.join(unpaidClasses, "\n"));
            // The listener is set again on each bind because rows are recycled. It passes the
            // complete array, not the shortened one.
            holder.unpaidClasses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (unpaidClassesClickListener != null) {
                        unpaidClassesClickListener.onUnpaidClassesClicked(allUnpaidClasses);
                    }
                }
            });
        } else {
            holder.unpaidClasses.setText(getContext().getString(R.string.profile_myaccount_none).toUpperCase());
            // Clears a listener left by an earlier bind of this recycled row, so the "none" text
            // does not open the list.
            holder.unpaidClasses.setOnClickListener(null);
        }

    }

    /**
     * Fills the profile row from the client on the item. It then sets photo visibility, the edit
     * icon's position and the credit card button, all from the item's click listeners.
     */
    private void bindClientInfoView(int position, MyAccountProfileHolder holder)
    {
        Resources res = getContext().getResources();

        MyAccountItem<?>item = getItem(position);
        ClientAccountItem clientItem = (ClientAccountItem)item.getData();
        Client mboClient = clientItem.getMboClient();


        // Setting up name, email address and phone
        holder.name.setText(mboClient.getFirstName() + " " + mboClient.getLastName());
        holder.email.setText(mboClient.getEmail());
        holder.address.setText(mboClient.getAddressLine1());
        holder.city.setText(mboClient.getCity());
        holder.country.setText(mboClient.getCountry());

        String state = mboClient.getState();
        String zipCode = mboClient.getPostalCode();
        // With both values present the text is "zip, state". If state is null or empty, only the
        // zip code is shown, which may itself be null or empty. Otherwise, with zip missing, only
        // the state is shown.
        if (state == null || "".equals(state) || zipCode == null || "".equals(zipCode)) {
            if (state == null || "".equals(state)) {
                holder.zipCodeState.setText(zipCode);
            } else {
                holder.zipCodeState.setText(state);
            }
        } else {
            holder.zipCodeState.setText(String.format("%1$s, %2$s", zipCode, state));
        }

        holder.phone.setText(mboClient.getHomePhone());

        //Manage profile photo
        holder.profilePic.setVisibility(hideUserPhoto ? View.GONE : View.VISIBLE);
        holder.profilePic.setFillColorResource(R.color.menuPrimaryText);
        holder.profilePic.setBorderColorResource(R.color.menuPrimaryText);
        holder.profilePic.setDefaultImageResId(R.drawable.staff_profile);

        String photoURL = mboClient.getPhotoURL();
        // A photo is loaded only when a URL exists and photos are not hidden. In the other cases
        // the image view is either gone or left with its default resource.
        if( photoURL != null && !hideUserPhoto) {
            holder.profilePic.setImageUrl(photoURL, MbDataService.getServiceInstance().getImageLoader());
        }

        // Setting up edit icon,
        holder.profileEdit.setVisibility(clientItem.getClientEditOnClickListener() != null ? View.VISIBLE : View.INVISIBLE);
        RelativeLayout.LayoutParams params;
        int topMargin;
        int leftMargin;
        // Without a photo, the icon sits to the right of the name and lines up with its bottom,
        // 10dp to the side. For example, at a density of 2 that is 20 px.
        if (hideUserPhoto) {

            params = (RelativeLayout.LayoutParams) holder.profileEdit.getLayoutParams();

            topMargin = 0;
            leftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
            //Clears any previous rules
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.client_name);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.client_name);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;

        } else {
            //Positioning some negative margins to align the edit icon with the profile pic
            topMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15, res.getDisplayMetrics());
            leftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -35, res.getDisplayMetrics());

            params = (RelativeLayout.LayoutParams) holder.profileEdit.getLayoutParams();

            //Clears any previous rules
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            // Anchors the icon below and to the right of the photo, and the negative margins then
            // move it back onto the photo.
            params.addRule(RelativeLayout.BELOW, R.id.profile_pic);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.profile_pic);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;

        }

        // Photo and icon share one listener. If it is null, both taps do nothing.
        holder.profilePic.setOnClickListener(clientItem.getClientEditOnClickListener());
        holder.profileEdit.setOnClickListener(clientItem.getClientEditOnClickListener());

        if (clientItem.getMemberCreditCardOnClickListener() == null) {
            // INVISIBLE keeps the button's space in the layout when there is no credit card
            // action.
            holder.creditCardButton.setVisibility(View.INVISIBLE);

        } else {

            holder.creditCardButton.setVisibility(View.VISIBLE);
            holder.creditCardButton.setOnClickListener(clientItem.getMemberCreditCardOnClickListener());
        }
            
    }

    /**
     * Shows one purchased service: name, purchase and expiry dates, and remaining and total
     * counts. An active or inactive label follows, and an "active since" line appears only for
     * active items.
     */
    private void bindAccountItemView(int position, MyAccountServicesHolder holder)
    {
        MyAccountItem<?>item = getItem(position);
        ClientService clientServiceItem = (ClientService)item.getData();

        Resources res = getContext().getResources();
        holder.itemName.setText(clientServiceItem.getName());

        Date paidDate = clientServiceItem.getPaymentDate();
        Date expDate = clientServiceItem.getExpirationDate();
        Date activeDate = clientServiceItem.getActiveDate();

        // Expiration and active dates are formatted directly, so every ClientService shown here
        // must have them; a service with no payment date shows no purchase line.
        holder.expirationDate.setText(res.getString(R.string.profile_myaccount_item_expires, dateFormatter.format(expDate)));
        holder.purchaseDate.setText(paidDate != null ? res.getString(R.string.profile_myaccount_item_purchased, dateFormatter.format(paidDate)) : null);

        // Passed as strings into the remaining format, for example remaining 3 of count 10.
        final String remaining = String.valueOf(clientServiceItem.getRemaining());
        final String totalCount = String.valueOf(clientServiceItem.getCount());
        holder.remaining.setText(res.getString(R.string.profile_myaccount_item_remaining, remaining, totalCount));

        // A service counts as active only when it has not yet expired and is flagged current. One
        // that expired yesterday reads inactive even if current is true.
        boolean isExpired = expDate.before(Calendar.getInstance().getTime());
        if (!isExpired && clientServiceItem.getCurrent()) {

            holder.since.setVisibility(View.VISIBLE);
            holder.since.setText(res.getString(R.string.profile_myaccount_item_since, dateFormatter.format(activeDate)));

            //Set active state
            holder.active.setText(R.string.profile_myaccount_item_active);
            holder.active.setTextColor(ContextCompat.getColor(getContext(), R.color.successAction));

        } else {
            holder.active.setText(R.string.profile_myaccount_item_inactive);
            holder.active.setTextColor(ContextCompat.getColor(getContext(), R.color.cancelAction));
            // Hidden, not just emptied, so a recycled row does not keep an old "since" line.
            holder.since.setVisibility(View.GONE);
        }

    }

    @Override
    protected CharSequence getEmptySectionText() {
        return getContext().getString(R.string.profile_myaccount_empty_section);
    }

    /**
     * Caches the profile row's views so each bind skips findViewById. The zipCodeState field is
     * bound to the client_state view.
     */
    private class MyAccountProfileHolder {

        CircleImageView profilePic;
        TextView name;
        TextView address;
        TextView city;
        TextView zipCodeState;
        TextView country;
        TextView phone;
        TextView email;
        ImageView profileEdit;
        Button creditCardButton;

        MyAccountProfileHolder(View itemView) {
            profilePic = (CircleImageView) itemView.findViewById(R.id.profile_pic);
            name = (TextView) itemView.findViewById(R.id.client_name);
            address = (TextView) itemView.findViewById(R.id.client_address);
            city = (TextView) itemView.findViewById(R.id.client_city);
            zipCodeState = (TextView) itemView.findViewById(R.id.client_state);
            country = (TextView) itemView.findViewById(R.id.client_country);
            phone = (TextView) itemView.findViewById(R.id.client_phone);
            email = (TextView) itemView.findViewById(R.id.client_mail);
            profileEdit = (ImageView) itemView.findViewById(R.id.profile_edit);
            creditCardButton = (Button)itemView.findViewById(R.id.member_card_button);
        }
    }

    /**
     * Caches the balance text and the unpaid classes text of a balance row.
     */
    private class MyAccountBalanceHolder {
        TextView unpaidClasses;
        TextView balance;

        MyAccountBalanceHolder(View itemView) {
            balance = (TextView) itemView.findViewById(R.id.user_balance);
            unpaidClasses = (TextView) itemView.findViewById(R.id.unpaid_classes);
        }
    }

    /**
     * Caches the service row's views. It also installs that row's state-dependent backgrounds
     * once, when the view is first created.
     */
    private class MyAccountServicesHolder {
        TextView active;
        TextView since;
        TextView itemName;
        TextView remaining;
        TextView purchaseDate;
        TextView expirationDate;
        MyAccountServicesHolder(View itemView) {
            active = (TextView)itemView.findViewById(R.id.item_active);
            since = (TextView)itemView.findViewById(R.id.item_active_since);
            itemName = (TextView)itemView.findViewById(R.id.item_name);
            remaining = (TextView)itemView.findViewById(R.id.item_remaining);
            purchaseDate = (TextView)itemView.findViewById(R.id.item_purchased);
            expirationDate = (TextView)itemView.findViewById(R.id.item_expires);

            Context context = getContext();

            //The stuff below needs to happen to apply the schedule colors over the background.

            View row = itemView.findViewById(R.id.row);
            View itemRowLeft = itemView.findViewById(R.id.item_row_left);

            StateListDrawable rowBgDrawableStateList = createStateDrawableColorBackground(
                    ContextCompat.getColor(context, R.color.scheduleBackgroundSelected),
                    ContextCompat.getColor(context, R.color.scheduleBackgroundNormal),
                    ContextCompat.getColor(context, R.color.scheduleBackgroundUnavailable));

            // The whole row gets a solid colour for each state, from the schedule background
            // colours.
            row.setBackgroundDrawable(rowBgDrawableStateList);

            //Do exactly the same with the gradient
            StateListDrawable leftBgDrawableStateList = (StateListDrawable)ContextCompat.getDrawable(context, R.drawable.class_row_left_bg);
            itemRowLeft.setBackgroundDrawable(leftBgDrawableStateList);

            //We will take the state list drawable apply a different color in the layers, and set the state
            //Normal
            LayerDrawable normalBgDrawable = (LayerDrawable)leftBgDrawableStateList.getCurrent().mutate();
            applyColorToLeftBg(ContextCompat.getColor(context, R.color.scheduleBackgroundNormal), normalBgDrawable);

            //pressed color - this will make the tablebackground change accordingly when the state changes (when it get focus, is pressed, etc)
            int[] currentState = leftBgDrawableStateList.getState();

            leftBgDrawableStateList.setState(new int[] { android.R.attr.state_pressed });
            LayerDrawable pressedBgDrawable = (LayerDrawable)leftBgDrawableStateList.getCurrent().mutate();
            applyColorToLeftBg(ContextCompat.getColor(context, R.color.scheduleBackgroundSelected), pressedBgDrawable);

            //disabled color
            leftBgDrawableStateList.setState(new int[] { -android.R.attr.state_enabled });
            LayerDrawable disabledBgDrawable = (LayerDrawable)leftBgDrawableStateList.getCurrent().mutate();
            applyColorToLeftBg(ContextCompat.getColor(context, R.color.scheduleBackgroundUnavailable), disabledBgDrawable);

            //restore the original state
            leftBgDrawableStateList.setState(currentState);
        }
    }
}

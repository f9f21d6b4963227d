/*
 * Turns a list of menu drawer items into an expandable list. Each top-level item is a group, and
 * the entries of its submenu are that group's children. Group rows are inflated by item type:
 * header and section share a row layout, logo has a layout of its own, and user shows client
 * details. Child rows always use the menu row layout. A view holder is stored in each row's tag
 * when the row is inflated and read back when it is bound, so inflation and binding must agree on
 * the row's type.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.views.widgets.CircleImageView;
import com.weldaza.fma.views.widgets.StateDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.galrelor.data.services.http.services.MbDataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class MenuDrawerExpandableArrayAdapter extends android.widget.BaseExpandableListAdapter {
    private Context mContext;
    /**
     * The adapter keeps the caller's list itself rather than a copy. Changes the caller makes to
     * that list show here too, but the rows are only redrawn after notifyDataSetChanged.
     */
    private ArrayList<MenuDrawerItem> mItems;
    /**
     * Caches the three views of the menu_row layout. It is set as the row's tag so that binding
     * skips findViewById.
     */
    private class MenuItemHolder{
        TextView tabName;
        IconTextView leftIcon;
        IconTextView rightIcon;
    }

    /**
     * Caches the views of the menu_client layout for user rows. It is stored in the row tag like
     * MenuItemHolder.
     */
    private class UserItemHolder{
        TextView userName;
        TextView userEmail;
        Button membershipCard;
        CircleImageView profilePic;
    }


    public MenuDrawerExpandableArrayAdapter(Context context, ArrayList<MenuDrawerItem> items){
        this.mItems = items ;
        this.mContext = context ;
    }


    /**
     * Unlike addAllItems and clearAll, this skips the add when the list is null, but it still
     * notifies the list.
     */
    public void addItem(MenuDrawerItem item) {
        if (mItems != null) {
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    public void addAllItems(Collection<MenuDrawerItem> items){
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAll(){
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null submenu counts as zero children, so such a group has no child rows to show.
        return mItems.get(groupPosition).getSubmenu() == null ? 0 : mItems.get(groupPosition).getSubmenu().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when there is no submenu. With a null submenu, getChildrenCount reports
        // zero, so no valid child position reaches this case.
        return mItems.get(groupPosition).getSubmenu() == null ? null : mItems.get(groupPosition).getSubmenu().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the item's menu ID. Because hasStableIds returns false, the list does
        // not rely on these ids staying the same across data changes.
        return mItems.get(groupPosition).getMenuID();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The cast relies on submenu elements being MenuDrawerItem instances.
        MenuDrawerItem item = (MenuDrawerItem)getChild(groupPosition, childPosition);
        return item.getMenuID();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public int getChildTypeCount() {
        // There is one view type per enum constant, so each row type's ordinal falls between zero
        // and this count. The list only hands a recycled view to rows of the same type.
        return MenuDrawerItem.MenuDrawerItemType.values().length;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        MenuDrawerItem item = (MenuDrawerItem)getChild(groupPosition, childPosition);
        return item.getType().ordinal();
    }

    @Override
    public int getGroupTypeCount() {
        return MenuDrawerItem.MenuDrawerItemType.values().length;
    }

    @Override
    public int getGroupType(int groupPosition) {
        MenuDrawerItem item = (MenuDrawerItem)getGroup(groupPosition);
        return item.getType().ordinal();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        // A recycled view only comes from a group of the same type, so its tag already holds the
        // holder that matches this item.
        if (view == null) {
            view = createGroupViewForItemType(groupPosition, isExpanded, viewGroup);
        }

        MenuDrawerItem item = mItems.get(groupPosition);

        // The ordinal from getGroupType maps back to the enum constant. Logo has no case here, so
        // logo rows keep their inflated layout without any binding.
        switch (MenuDrawerItem.MenuDrawerItemType.values()[getGroupType(groupPosition)]){
            case header:
            case section:
                bindMenuItem(item, false, isExpanded, view);
                break;
            case user:
                bindMenuClientItem((MenuDrawerItemClient)item, view);
                break;
        }

        return view;
    }

    /**
     * Header and section items get the header label colour, and all other types get the primary
     * text colour. This colour tints resource icons in their normal and disabled states.
     */
    private int getDefaultTextColor(MenuDrawerItem item){
        int color = ContextCompat.getColor(mContext, R.color.menuPrimaryText);
        switch (item.getType()){
            case header:
            case section:
                color = ContextCompat.getColor(mContext, R.color.menuHeaderLabel);
                break;
        }

        return color;
    }




    /**
     * Header and section share menu_row with a MenuItemHolder in the tag. Logo gets its own layout
     * with no holder, because it is never bound. User gets menu_client with a UserItemHolder.
     */
    private View createGroupViewForItemType(int groupPosition, boolean isExpanded, ViewGroup parentView){
        View view = null;
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (MenuDrawerItem.MenuDrawerItemType.values()[getGroupType(groupPosition)]){
            case header:
            case section:
                MenuItemHolder  menuHolder = new MenuItemHolder();
                // Passing the parent with attachToRoot false lets the parent set the layout
                // parameters while leaving the list to attach the row itself.
                view = mLayoutInflater.inflate(R.layout.menu_row, parentView, false);
                menuHolder.rightIcon = (IconTextView)view.findViewById(R.id.rightIcon);
                menuHolder.tabName = (TextView)view.findViewById(R.id.menuName);
                menuHolder.leftIcon = (IconTextView)view.findViewById(R.id.leftIcon);
                view.setTag(menuHolder);
                break;
            case logo:
                view = mLayoutInflater.inflate(R.layout.menu_item_logo, parentView, false);
                break;
            case user:
                UserItemHolder userHolder = new UserItemHolder();
                view = mLayoutInflater.inflate(R.layout.menu_client, parentView, false);
                userHolder.profilePic = (CircleImageView)view.findViewById(R.id.profile_pic);
                userHolder.userName = (TextView)view.findViewById(R.id.client_name);
                userHolder.userEmail = (TextView)view.findViewById(R.id.client_mail);
                userHolder.membershipCard = (Button)view.findViewById(R.id.member_card_button);
                view.setTag(userHolder);
                break;
        }

        return view;
    }



    /**
     * Shows the name as first name, a space, then last name. The photo is fetched through the
     * shared image loader only when it is shown.
     */
    private void bindMenuClientItem(MenuDrawerItemClient menuItem, View view){
        UserItemHolder holder = (UserItemHolder)view.getTag();
        Client client = menuItem.getMboClient();
        holder.userName.setText(client.getFirstName()+" "+client.getLastName());
        holder.userEmail.setText(client.getEmail());
        holder.profilePic.setFillColorResource(R.color.menuPrimaryText);
        holder.profilePic.setBorderColorResource(R.color.menuPrimaryText);
        holder.profilePic.setDefaultImageResId(R.drawable.staff_profile);

        holder.profilePic.setVisibility(menuItem.hideUserPhoto() ? View.GONE : View.VISIBLE);

        if (!menuItem.hideUserPhoto()){
            holder.profilePic.setImageUrl(client.getPhotoURL(), MbDataService.getServiceInstance().getImageLoader());
        }

        holder.membershipCard.setVisibility(menuItem.hideMembershipCard() ? View.GONE : View.VISIBLE);
        // The listener is set on every bind, so a recycled row does not keep the previous item's
        // click handler.
        holder.membershipCard.setOnClickListener(menuItem.getMembershipCardOnClickListener());

    }


    /**
     * Picks the text colour state list by type: header and section use the header list, and
     * everything else uses the normal row list.
     */
    private ColorStateList getDefaultColorStateTextColor(MenuDrawerItem item){
        ColorStateList color = ContextCompat.getColorStateList(mContext, R.color.menu_row_text);
        switch (item.getType()){
            case header:
            case section:
                color = ContextCompat.getColorStateList(mContext, R.color.menu_header_row_text);
                break;
        }

        return color;
    }



    /**
     * Picks the row background by type in the same way: header and section get the header
     * background.
     */
    private Drawable getDefaultColorStateBgColor(MenuDrawerItem item){
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.menu_item_bg);
        switch (item.getType()){
            case header:
            case section:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.menu_row_header_bg);
                break;
        }

        return drawable;
    }



    /**
     * Binds a menu_row view. For the left icon, a drawable resource id greater than zero takes
     * priority over a font icon; with neither, the icon is hidden.
     */
    private void bindMenuItem(MenuDrawerItem menuItem, boolean lastChild, boolean isExpanded, View convertView){

        MenuItemHolder holder = (MenuItemHolder)convertView.getTag();

        FontAwesomeIcons icon = menuItem.getAwesomeIcon();
        if (menuItem.getIconResource() > 0){
            Drawable drawable = ContextCompat.getDrawable(mContext, menuItem.getIconResource());
            // The resource drawable is wrapped so it is tinted with the default colour when normal
            // or disabled, and with the selected colour when pressed.
            StateDrawable sDrawable = new StateDrawable(new Drawable[]{drawable});
            sDrawable.setNormalColor(getDefaultTextColor(menuItem));
            sDrawable.setPressedColor(ContextCompat.getColor(mContext, R.color.menuSelectedText));
            sDrawable.setDisabledColor(getDefaultTextColor(menuItem));
            // The text is cleared so a glyph left from a recycled row does not draw over the
            // drawable.
            holder.leftIcon.setText("");
            holder.leftIcon.setBackgroundDrawable(sDrawable);
            holder.leftIcon.setVisibility(View.VISIBLE);

        } else if(icon != null){
            holder.leftIcon.setVisibility(View.VISIBLE);
            // The background is cleared because a recycled row may still carry a drawable icon
            // from an earlier item.
            holder.leftIcon.setBackgroundDrawable(null);
            holder.leftIcon.setTextColor(getDefaultColorStateTextColor(menuItem));
            // The key is wrapped in braces so that the IconTextView renders it as the matching
            // font glyph.
            holder.leftIcon.setText("{" + icon.key() + "}");
        }else{
            holder.leftIcon.setVisibility(View.GONE);
        }

        convertView.setBackgroundDrawable(getDefaultColorStateBgColor(menuItem));
        holder.tabName.setText(menuItem.getTitle());
        holder.tabName.setTextColor(getDefaultColorStateTextColor(menuItem));
        FontAwesomeIcons entryIcon;

        // Headers show an up arrow when expanded and a down arrow otherwise, and only when the
        // item can collapse. Sections and other types show a chevron that points in the reading
        // direction.
        switch (menuItem.getType()){
            case header:
                holder.rightIcon.setVisibility(menuItem.canCollapse() ? View.VISIBLE: View.GONE);
                holder.rightIcon.setTextColor(getDefaultColorStateTextColor(menuItem));
                entryIcon = isExpanded ? FontAwesomeIcons.fa_arrow_up : FontAwesomeIcons.fa_arrow_down;
                holder.rightIcon.setText("{"+entryIcon.key()+"}");
                break;
            case section:
            default:
                boolean isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
                holder.rightIcon.setTextColor(getDefaultColorStateTextColor(menuItem));
                // In a right-to-left locale the chevron points left; otherwise it points right.
                entryIcon = isRTL ? FontAwesomeIcons.fa_chevron_left : FontAwesomeIcons.fa_chevron_right;
                holder.rightIcon.setText("{"+entryIcon.key()+"}");
                break;
        }
    }




    /**
     * Child rows always use menu_row whatever their child type. They are bound with isExpanded
     * false, so a header child always shows the down arrow.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        if (view == null) {
            MenuItemHolder  menuHolder = new MenuItemHolder();
            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mLayoutInflater.inflate(R.layout.menu_row, viewGroup, false);
            menuHolder.rightIcon = (IconTextView)view.findViewById(R.id.rightIcon);
            menuHolder.tabName = (TextView)view.findViewById(R.id.menuName);
            menuHolder.leftIcon = (IconTextView)view.findViewById(R.id.leftIcon);
            view.setTag(menuHolder);
        }

        MenuDrawerItem item = (MenuDrawerItem)getChild(groupPosition, childPosition);
        bindMenuItem(item, isLastChild, false, view);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so clicks on children reach the list's child click
        // handling.
        return true;
    }
}

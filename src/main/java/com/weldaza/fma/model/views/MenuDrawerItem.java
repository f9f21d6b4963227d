/*
 * Holds the data for one entry of a navigation drawer menu: its kind, title, description, an icon
 * given either as a resource id or as a Font Awesome icon, a menu id, and an optional list of
 * child items with a flag for whether they can collapse. The members are plain getter and setter
 * pairs, except that the type falls back to primary when none was set.
 */
package com.weldaza.fma.model.views;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

public class MenuDrawerItem {

	public enum MenuDrawerItemType {
		logo, user, header, primary, section
	}

	private int iconResource;
	private int menuID;
	private MenuDrawerItemType type;
	private String title;
	/**
	 * Child entries of this item; this stays null unless setSubmenu is called, so readers must
	 * handle null.
	 */
	private List<MenuDrawerItem> submenu;
	private boolean canCollapse;
	private FontAwesomeIcons awesomeIcon;
	private String description;

	public int getIconResource() {
		return iconResource;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	public int getMenuID() {
		return menuID;
	}

	public void setMenuID(int menuID) {
		this.menuID = menuID;
	}

	public MenuDrawerItemType getType() {
		// An item built without calling setType reports primary, so callers never get null from
		// this getter.
		return type == null ? MenuDrawerItemType.primary : type;
	}

	public void setType(MenuDrawerItemType type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<MenuDrawerItem> getSubmenu() {
		return submenu;
	}

	public void setSubmenu(List<MenuDrawerItem> submenu) {
		this.submenu = submenu;
	}

	public boolean canCollapse() {
		return canCollapse;
	}

	public void setCanCollapse(boolean canCollapse) {
		this.canCollapse = canCollapse;
	}

	public FontAwesomeIcons getAwesomeIcon() {
		return awesomeIcon;
	}

	public void setAwesomeIcon(FontAwesomeIcons awesomeIcon) {
		this.awesomeIcon = awesomeIcon;
	}

	public String getMenuItemDescription() {
		return this.description;
	}

	public void setMenuItemDescription (String pDescription) {
		this.description = pDescription;
	}
}

import javax.microedition.lcdui.Image;

public class StageInfo {
	String imgPath = null;
	Image icon = null;
	boolean isShopShow;
	boolean isDrop;
	boolean isUsable,
	isEquip,
	isWeapon,
	isHovered,
	isPressed, isFocused,
	isLocked,
	isDone,
	isHidden,
	isDirty,
	isActive, isChecked;
	int imgId, id;
	ItemData items[];
	String name;
	/**
	 * Returns the first item whose id equals id, or null when none match; items must be
	 * non-null.
	 */
	ItemData findItem(int id) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].id == id)
				return items[i];
		}
		return null;
	}
}

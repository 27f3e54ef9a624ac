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
	ItemData units[];
	String name;
	/**
	 * Returns the first unit whose level equals type, or null when none match; units must be
	 * non-null.
	 */
	ItemData findUnit(int type) {
		for (int i = 0; i < units.length; i++) {
			if (units[i].level == type)
				return units[i];
		}
		return null;
	}
}

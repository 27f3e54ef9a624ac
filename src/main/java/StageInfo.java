import javax.microedition.lcdui.Image;

public class StageInfo {
	String title = null;
	Image icon = null;
	boolean isBusy;
	boolean isLoaded;
	boolean isVisible,
	isSelected,
	isEnabled,
	isHovered,
	isPressed, isFocused,
	isLocked,
	isDone,
	isHidden,
	isDirty,
	isActive, isChecked;
	int index, columns;
	ItemData units[];
	String caption;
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

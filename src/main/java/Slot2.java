/**
 * Plain field holder with no behaviour; every field starts at its Java default.
 */
public class Slot2 {
	int id,
	count, level,
	cost, value, rank,
	type, amount, flag;
	String name;
	String label,
			description;
}

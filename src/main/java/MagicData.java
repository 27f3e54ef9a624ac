/**
 * Record with no behaviour: nine int settings plus intro, name and script strings.
 */
public class MagicData {
	int id,
	group, power,
	targetType, effectType, mpCost,
	chance, turns, percent;
	String intro;
	String name,
			script;
}

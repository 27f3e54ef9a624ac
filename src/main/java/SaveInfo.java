/**
 * Plain record of a name and head path, both starting empty, and two ids.
 */
public class SaveInfo {
	String name = "", headPath = "";
	int id,
	mapManId;
}

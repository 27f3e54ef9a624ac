/**
 * Holds a count that increment raises by one, plus a limit.
 */
public class Counter {
	int count = 0;
	int limit = 0;
	void increment() {
		count++;
	}
}

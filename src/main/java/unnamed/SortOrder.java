/*
 * Interface whose only member is a constant table of six ints, named order.
 */
package unnamed;

public interface SortOrder {
	int[] order = {0, 1, 2, 3, 8, 4};
}

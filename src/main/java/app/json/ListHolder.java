/*
 * Generic holder whose only member is a private list of elements.
 */
package app.json;

import java.util.List;

public class ListHolder<E> {
	private List<E> items;
}

/*
 * Compares two Strings by their Locale.US lowercase forms, so case is ignored; null or non-String
 * arguments throw.
 */
package app.ordering;

import java.util.Comparator;
import java.util.Locale;

public class LowercaseComparator implements Comparator
{
	public LowercaseComparator(SeriesUpdateListener listener)
	{
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		String s1 = (String) o1;
		String s2 = (String) o2;
		return s1.toLowerCase(Locale.US).
				compareTo(
						s2.toLowerCase(Locale.US));
	}
}

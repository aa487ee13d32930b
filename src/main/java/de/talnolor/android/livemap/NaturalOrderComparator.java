/*
 * Orders strings so that a number at the same position compares by value, putting "S9" before
 * "S10", and uses plain String order otherwise.
 */
package de.talnolor.android.livemap;

import java.util.Comparator;

/**
 * Implementiert eine Sortierung, die beachtet, dass Wörter auch Zahlen enthalten
 * können und dabei nicht zB 10 < 9, sondern 9 < 10 gelten muss.
 */
class NaturalOrderComparator implements Comparator {
	final TrainProvider provider;

	NaturalOrderComparator(TrainProvider provider) {
		this.provider = provider;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareNatural((String) o1, (String) o2);
	}

	public int compareNatural(String a, String b) {
		int ret = 0;
		for(int i=0;i<a.length() && i<b.length();++i) {
			if(Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(i))) {
				try {
					// At the first position where both strings have a digit, the rest of each
					// string is parsed as one number. For "S9" and "S10" this gives 9 < 10. If
					// either rest holds non-digits, parsing fails and plain order decides.
					int a1 = Integer.parseInt(a.substring(i));
					int a2 = Integer.parseInt(b.substring(i));
					ret = a1 == a2?0:a1<a2?-1:1;
				} catch(Exception e) {
					ret = a.compareTo(b);
				}
				return ret;
			} else if(a.charAt(i) != b.charAt(i)) {
				ret = a.compareTo(b);
				break;
			}
		}
		if(ret == 0) {
			ret = a.compareTo(b);
		}
		return ret;
	}
}

/*
 * Plain TalnolorFragment subclass, built through the TalnolorFragment constructor that takes a
 * context and a parent fragment.
 */
package de.talnolor.framework;

/**
 * Beschreibt ein untergeordnetes Fragment.
 */
public class ChildFragment extends TalnolorFragment {

	public ChildFragment(AppContext context, TalnolorFragment parent) {
		super(context, parent);
	}

}

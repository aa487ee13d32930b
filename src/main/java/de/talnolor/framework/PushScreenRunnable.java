/*
 * Updates a named stack of screens for a push without loading anything. A new stack gets next as
 * its only entry. In an existing stack, next is either returned to by popping the screens above
 * it, or pushed after the stack is trimmed by mode. Result codes on the app record the outcome: 2
 * for a return to an existing entry, 1 when mode 7 removed nothing, otherwise 4.
 */
package de.talnolor.framework;

import android.util.Log;

import java.util.Stack;

class PushScreenRunnable implements Runnable {
	final TalnolorBaseApp app;
	final String name;
	final TalnolorFragment current;
	final TalnolorFragment next;
	final int mode;
	
	PushScreenRunnable(TalnolorBaseApp app, String name, TalnolorFragment current,
			TalnolorFragment next, int mode) {
		this.app = app;
		this.name = name;
		this.current = current;
		this.next = next;
		this.mode = mode;
	}
	
	@Override
	public void run() {
		String stack = name;
		TalnolorFragment curr = current;
		
		// A DialogContent as next passes the cast and reaches the throw, while any other screen
		// fails the cast and goes on. A null next also passes the cast and is rejected here.
		try {
			DialogContent dummy = (DialogContent) next;
			throw new IllegalArgumentException("next is dialog");
		} catch (ClassCastException ignore) {
		}
		
		if(next == null) {
			throw new IllegalArgumentException("added next with null");
		}
		if (stack == null) {
			stack = app.currentStackName;
		}
		
		// A missing stack may only be started with no current screen; next becomes its sole entry.
		if (!app.stacksByName.containsKey(stack)) {
			if (curr != null) {
				throw new IllegalArgumentException("current set with empty stack");
			} else {
				Stack<TalnolorFragment> s = new Stack<TalnolorFragment>();
				s.push(next);
				app.stacksByName.put(stack, s);
			}
		} else {
			Stack<TalnolorFragment> s = (Stack<TalnolorFragment>) app.stacksByName.get(stack);
			boolean nextInStack = false;
			// Mode 12 always pushes afresh. Otherwise next counts as in the stack when there is no
			// current screen, when next is current, or when next lies below current. For example,
			// with stack [A,B,C], curr C and next A, the match is at index 0.
			if (s.contains(next) && mode != 12) {
				if (curr == null || (next == curr && s.contains(curr))) {
					nextInStack = true;
				} else {
					//next must lie below curr on the stack
					for (int i=0; i < s.size() && s.get(i) != curr; i++) {
						if (s.get(i) == next) {
							nextInStack = true;
							break;
						}
					}
				}
			}
			
			if(nextInStack) {
				//remove top screens
				while (s.peek() != next) {
					s.pop();
				}
				app.lastResultCode = 2;
			} else if (!nextInStack && curr != null && !s.contains(curr)) {
				if(!next.d()) {
					Log.e("TALNOLOR View", "error with current:" + curr + ", next:" + next);
					throw new IllegalArgumentException("current not found on stack:" 
						+ curr + ", next:" + next);
				} else {
					app.showFragment(next);
				}
			} else {				
				// With no current screen given, the top of the stack acts as current for the modes
				// below.
				if (curr == null && !s.empty()) {
					//use the top of the stack as current display
					curr = s.peek();
				}
				// Mode 7 pops down to curr and keeps it, mode 9 pops up to and including curr, and
				// mode 12 empties the stack. For [A,B,C] with curr B, mode 7 leaves [A,B] and mode
				// 9 leaves [A] before next is pushed.
				switch (mode) {
				case 7:
					//to go back to some screen, all others must be removed from stack
					app.lastResultCode = 1;
					//remove top screens
					while (!s.empty() && s.peek() != curr) {
						s.pop();
						app.lastResultCode = 4;
					}
					break;
				case 9:
					while (!s.empty()) {
						Object o = s.pop();
						if (o == curr) {
							//stop after removing curr
							break; 
						}
					}
					app.lastResultCode = 4;
					break;
				case 12:
					//clear the whole stack 
					s.clear();
					app.lastResultCode = 4;
					break;
				default:
					throw new IllegalArgumentException("no such mode supported: " + mode);
				}				
				//okay - push
				s.push(next);
			}
		}
	}
}

/*
 * Callback that takes one untyped argument to act on.
 */
package org.selletor.vnet.core;

public interface Executable {
	void execute(Object o);
}

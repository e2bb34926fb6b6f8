/*
 * Abstract factory where a subclass decides which Component each createComponent call returns.
 */
package base;

import component.Component;

public abstract class BaseFactory {

	public abstract Component createComponent();
}

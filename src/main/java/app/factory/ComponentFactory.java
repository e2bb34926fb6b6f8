/*
 * Overrides BaseFactory's createComponent to hand out DefaultComponent objects.
 */
package app.factory;

import base.BaseFactory;
import component.Component;
import impl.DefaultComponent;

public class ComponentFactory extends BaseFactory {

	@Override
	public Component createComponent() {
		// Each call builds a new instance; none is cached or reused.
		return new DefaultComponent();
	}
}

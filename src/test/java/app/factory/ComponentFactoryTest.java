/*
 * Checks that ComponentFactory hands out a DefaultComponent and that two calls give two distinct
 * objects, not one shared instance.
 */
package app.factory;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import component.Component;
import impl.DefaultComponent;

import org.junit.Test;

public class ComponentFactoryTest {
    @Test
    public void eachCallGivesAFreshDefaultComponent() {
        ComponentFactory factory = new ComponentFactory();
        Component first = factory.createComponent();
        assertTrue(first instanceof DefaultComponent);
        assertNotSame(first, factory.createComponent());
    }
}

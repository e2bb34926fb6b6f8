/*
 * Member-less Component; ComponentFactoryTest expects ComponentFactory to return a new one on each
 * call.
 */
package impl;

import component.Component;

public class DefaultComponent implements Component {
}

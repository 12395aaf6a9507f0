/*
 * Focus order comes entirely from the wrapped list. The next and previous lookups step through it
 * cyclically and skip disabled components, while first, last and default ignore enabled state; the
 * container argument is never consulted.
 */
package com.galnotro.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.List;

/**
 * A {@link FocusTraversalPolicy} that wraps a list of components.
 */
public class ListFocusTraversalPolicy extends FocusTraversalPolicy {
    /**
     * Traversal order; must be non-empty, since every lookup indexes into it or divides by its
     * size.
     */
    private List<? extends Component> components;
    private Component defaultComponent;

    public ListFocusTraversalPolicy(List<? extends Component> components) {
        this.components = components;
    }

    public Component getComponentAfter(Container container, Component c) {
        // A component not in the list gives indexOf -1, so idx becomes 0 and traversal starts at
        // the first entry; from the last entry the modulo wraps to 0.
        int idx = (components.indexOf(c) + 1) % components.size();

        Component comp = components.get(idx);
        // Disabled components are skipped by stepping on from them; with none enabled there is
        // no component to go to.
        return comp.isEnabled() ? comp :
            components.stream().noneMatch(Component::isEnabled) ? null :
            getComponentAfter(container, comp);
    }

    public Component getComponentBefore(Container container, Component c) {
        // A missing component gives -2 and the first entry gives -1; both map to the last entry
        // below.
        int idx = components.indexOf(c) - 1;

        Component comp = components.get(idx < 0 ? components.size() -1 : idx);
        // With [a, b, c] and b disabled, the lookup before c lands on b and recurses from b to a.
        return comp.isEnabled() ? comp :
            components.stream().noneMatch(Component::isEnabled) ? null :
            getComponentBefore(container, comp);
    }

    public Component getDefaultComponent(Container container) {
        // Without an explicit default, the first list entry serves whether or not it is enabled.
        return defaultComponent != null ? defaultComponent : components.get(0);
    }

    public Component getFirstComponent(Container container) {
        return components.get(0);
    }

    public Component getLastComponent(Container container) {
        return components.get(components.size() - 1);
    }

    public void setDefaultComponent(Container container, Component c) {
        defaultComponent = c;
    }
}

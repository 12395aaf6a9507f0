package com.galnotro.common.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

/**
 * A GridBagLayout whose String constraints are keys of a bundle. The key's value lists
 * GridBagConstraints fields as comma-separated name=value pairs, e.g.
 * "gridx=0, gridy=RELATIVE, fill=HORIZONTAL, weightx=1.0, insets=2 4 2 4". An int field takes a
 * number or the name of a GridBagConstraints constant, weightx and weighty take decimals, and
 * insets takes four ints (top left bottom right) separated by spaces.
 */
@SuppressWarnings("serial")
public class ResourceBundleGridBagLayout extends GridBagLayout {
    private ResourceBundle bundle;

    public ResourceBundleGridBagLayout(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof String) {
            constraints = parseConstraints(bundle.getString((String) constraints));
        }
        super.addLayoutComponent(comp, constraints);
    }

    private GridBagConstraints parseConstraints(String spec) {
        GridBagConstraints c = new GridBagConstraints();
        for (String pair : spec.split(",")) {
            String[] nv = pair.split("=", 2);
            String value = nv[1].trim();
            try {
                Field f = GridBagConstraints.class.getField(nv[0].trim());
                if (f.getType() == int.class) {
                    f.setInt(c, Character.isLetter(value.charAt(0))
                            ? GridBagConstraints.class.getField(value).getInt(null)
                            : Integer.parseInt(value));
                } else if (f.getType() == double.class) {
                    f.setDouble(c, Double.parseDouble(value));
                } else {
                    String[] i = value.split("\\s+");
                    c.insets = new Insets(Integer.parseInt(i[0]), Integer.parseInt(i[1]),
                            Integer.parseInt(i[2]), Integer.parseInt(i[3]));
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(spec, e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(spec, e);
            }
        }
        return c;
    }
}

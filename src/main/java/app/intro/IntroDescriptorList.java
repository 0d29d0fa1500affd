/*
 * Base ArrayList of intro descriptors, built empty or pre-filled with the given collection's
 * elements.
 */
package app.intro;

import cylerel.shared.intro.IntroDescriptor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base list of intro descriptors.
 */
public abstract class IntroDescriptorList extends ArrayList<IntroDescriptor> {

    public IntroDescriptorList(Collection<? extends IntroDescriptor> list) {
        super(list);
    }

    public IntroDescriptorList() {
        super();
    }
}

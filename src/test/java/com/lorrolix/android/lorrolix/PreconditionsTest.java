/*
 * Checks that Preconditions.requireNonNull passes a non-null value without throwing, and for null
 * throws IllegalArgumentException carrying the given message.
 */
package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import it.obvono.coverflow.components.validation.Preconditions;

import org.junit.Test;

public class PreconditionsTest {

    @Test
    public void nullThrowsWithTheMessage() {
        Preconditions.requireNonNull("set", "unused");
        assertEquals("device", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.requireNonNull(null, "device")).getMessage());
    }
}

/*
 * Tests the static helpers of PetBehaviorSettings. Each default passes through clamp unchanged and
 * maps back to its own key index, and out-of-range values are pulled to the ends of their range.
 * Unknown or null keys give -1, and dockSide returns a side only for a slow release close to an
 * edge.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public final class PetBehaviorSettingsTest {
    @Test
    public void valuesAreClampedAndUnknownKeysIgnored() {
        for (int i = 0; i < PetBehaviorSettings.KEYS.length; i++) {
            assertEquals(PetBehaviorSettings.KEYS[i], PetBehaviorSettings.DEFAULTS[i],
                    PetBehaviorSettings.clamp(i, PetBehaviorSettings.DEFAULTS[i]));
            assertEquals(i, PetBehaviorSettings.index(PetBehaviorSettings.KEYS[i]));
        }
        int period = PetBehaviorSettings.index("speechPeriod");
        // speechPeriod's range runs from 60 to 2000. A value of 0 rises to the minimum, 99999
        // drops to the maximum, and startupMotion likewise lifts -5 to 1.
        assertEquals(60, PetBehaviorSettings.clamp(period, 0));
        assertEquals(2000, PetBehaviorSettings.clamp(period, 99999));
        assertEquals(1, PetBehaviorSettings.clamp(PetBehaviorSettings.index("startupMotion"), -5));
        assertEquals(-1, PetBehaviorSettings.index("noSuchSetting"));
        assertEquals(-1, PetBehaviorSettings.index(null));
    }

    @Test
    public void releaseNearAnEdgeDocksOnlyWhenSlowAndClose() {
        assertEquals(-1, PetBehaviorSettings.dockSide(10f, 500f, 100f, 48, 1200));
        assertEquals(1, PetBehaviorSettings.dockSide(500f, 10f, 100f, 48, 1200));
        // Neither position is near an edge, so there is no docking (0). In the next call the
        // positions match the first case, but the speed argument rises from 100 to 2000, which
        // also gives 0.
        assertEquals(0, PetBehaviorSettings.dockSide(200f, 200f, 100f, 48, 1200));
        assertEquals(0, PetBehaviorSettings.dockSide(10f, 500f, 2000f, 48, 1200));
    }
}

package com.syrilix.gravitypet;

/** Pure rules for merging pets: resulting skin, size, mass and survivor. */
final class PetMergePolicy {
    private PetMergePolicy() {}

    /**
     * Two same Countryballs keep their ID. Pairs that form the EU give skin 19;
     * every other pair returns -1.
     */
    static int resultSkin(int firstSkin, int secondSkin) {
        // Both IDs are canonicalised before the equality and EU checks.
        firstSkin = CountryPetPolicy.canonicalSkin(firstSkin);
        secondSkin = CountryPetPolicy.canonicalSkin(secondSkin);
        // -1 means the pair has no merge result.
        if (firstSkin == secondSkin) return firstSkin;
        return CountryPetPolicy.formsEu(firstSkin, secondSkin)
                ? CountryPetPolicy.EU : -1;
    }

    static float diameterForSkin(int baseDiameterDp, int skin, int massMultiple, int maximum) {
        // Treats the pet as not split-born.
        return diameterForSkin(baseDiameterDp, skin, massMultiple, maximum, false);
    }

    /**
     * splitBorn only matters for skins that are split children.
     */
    static float diameterForSkin(int baseDiameterDp, int skin, int massMultiple, int maximum,
            boolean splitBorn) {
        if (splitBorn && CountryPetPolicy.isSplitChild(skin)) {
            // Split children use their own fixed diameter.
            return CountryPetPolicy.splitDiameter(skin);
        }
        // Skin 20 has a fixed diameter.
        if (skin == CountryPetPolicy.USSR) return CountryPetPolicy.SOVIET_DIAMETER_DP;
        float single = CountryPetPolicy.diameter(baseDiameterDp, skin);
        // The diameter grows with sqrt(mass).
        float result = (float) (single * Math.sqrt(Math.max(1, massMultiple)));
        // Capped at the larger of the single diameter and the maximum.
        return Math.min(Math.max(single, maximum), result);
    }

    static int combinedMass(int firstMass, int secondMass) {
        // Each mass counts as at least 1, so the sum is at least 2.
        return Math.max(1, firstMass) + Math.max(1, secondMass);
    }

    /**
     * Clamped to [safeBase, safeMax]. For example, base 40 (at or above the minimum), mass 4 and
     * maximum 100 give round(40 * 2) = 80.
     */
    static int diameterDp(int baseDp, int combinedMass, int maxDp) {
        int safeBase = Math.max(CountryPetPolicy.MIN_NORMAL_DIAMETER_DP, baseDp);
        int safeMax = Math.max(safeBase, maxDp);
        double factor = Math.sqrt(Math.max(1, combinedMass));
        return Math.min(safeMax, Math.max(safeBase, (int) Math.round(safeBase * factor)));
    }

    /**
     * Active pets win over inactive ones. Otherwise prefer the larger mass,
     * then the lower identifier.
     */
    static int chooseSurvivor(boolean aActive, boolean bActive,
            int aMass, int bMass, int aId, int bId) {
        // Ties on both activity and mass fall to the lower ID, so the result does not depend on
        // argument order.
        if (aActive != bActive) return aActive ? aId : bId;
        if (aMass != bMass) return aMass > bMass ? aId : bId;
        return Math.min(aId, bId);
    }
}

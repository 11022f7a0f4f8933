/*
 * Translates Direct3D feature levels between enum values, numeric DXGI constants and text. Both
 * lookups scan values() in order and fall back to UNKNOWN instead of throwing, so callers always
 * get a non-null level.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * Direct3D feature levels with their DXGI constants (0xb000 is 11_0), so a higher level has a
 * higher constant. UNKNOWN has 0.
 */
public enum D3dFeatureLevel {
    D3D_FEATURE_LEVEL_UNKNOWN(0),
    D3D_FEATURE_LEVEL_9_1(0x9100),
    D3D_FEATURE_LEVEL_9_2(0x9200),
    D3D_FEATURE_LEVEL_9_3(0x9300),
    D3D_FEATURE_LEVEL_10_0(0xa000),
    D3D_FEATURE_LEVEL_10_1(0xa100),
    D3D_FEATURE_LEVEL_11_0(0xb000),
    D3D_FEATURE_LEVEL_11_1(0xb100),
    D3D_FEATURE_LEVEL_12_0(0xc000),
    D3D_FEATURE_LEVEL_12_1(0xc100),
    D3D_FEATURE_LEVEL_12_2(0xc200);

    private final int dxConstant;

    D3dFeatureLevel(int dxConstant) {
        this.dxConstant = dxConstant;
    }

    public int getDxConstant() {
        return dxConstant;
    }

    /**
     * An unlisted constant gives UNKNOWN.
     */
    public static D3dFeatureLevel getByDxConstant(int dxConstant) {
        // Matches the constant exactly. 0xb000 gives 11_0, but 0xb050 gives UNKNOWN rather than
        // the nearest level. 0 matches UNKNOWN itself.
        for (D3dFeatureLevel level : values()) {
            if (level.dxConstant == dxConstant) {
                return level;
            }
        }
        return D3D_FEATURE_LEVEL_UNKNOWN;
    }

    /**
     * Accepts the constant name ("D3D_FEATURE_LEVEL_11_0") or the level alone ("11_0" or "11.0").
     * Null or any other text gives UNKNOWN.
     */
    public static D3dFeatureLevel getByString(String text) {
        if (text == null) {
            return D3D_FEATURE_LEVEL_UNKNOWN;
        }
        // Trims the text and turns dots into underscores, so " 11.0 " becomes "11_0" and matches
        // through the prefixed name D3D_FEATURE_LEVEL_11_0. Matching is case-sensitive, so
        // "d3d_feature_level_11_0" gives UNKNOWN.
        String name = text.trim().replace('.', '_');
        for (D3dFeatureLevel level : values()) {
            if (level.name().equals(name) || level.name().equals("D3D_FEATURE_LEVEL_" + name)) {
                return level;
            }
        }
        return D3D_FEATURE_LEVEL_UNKNOWN;
    }
}

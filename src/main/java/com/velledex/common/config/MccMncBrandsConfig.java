/*
 * Holds an array of MccMncBrand entries, empty by default; getMccMncBrands wraps it with
 * Arrays.asList, giving a fixed-size list that writes through to the array.
 */
package com.velledex.common.config;

import java.util.Arrays;
import java.util.List;

public class MccMncBrandsConfig implements MoboConfigBase {
    public MccMncBrand[] mccMncBrands = new MccMncBrand[0];

    @Override
    public void validate() throws IllegalArgumentException {
    }

    public List<MccMncBrand> getMccMncBrands() {
        return Arrays.asList(this.mccMncBrands);
    }

    public void setMccMncBrands(MccMncBrand[] mccMncBrands) {
        this.mccMncBrands = mccMncBrands;
    }
}

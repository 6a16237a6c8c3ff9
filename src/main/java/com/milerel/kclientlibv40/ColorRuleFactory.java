/*
 * Passes the two color positions to the base constructor and keeps the rule array by reference, so
 * a() reports ColorRuleMapper.class and a(field) hands that same array to every mapper it builds.
 */
package com.milerel.kclientlibv40;

// The ColorRuleFactory creates ColorRuleMapper instances that share its color rules.

class ColorRuleFactory extends com.a.e.b_2 {
    IndexedTypeHolder [] colorRules = null;

    public ColorRuleFactory(int foreColorPosInt, int backColorPosInt, IndexedTypeHolder [] theColorRules) {
        super( foreColorPosInt, backColorPosInt);
        this.colorRules = theColorRules;
    }

    @Override
    public Class<? extends com.a.c.j> a() {
        return ColorRuleMapper.class;
    }

    @Override
    public com.a.c.j a(com.a.e.r field) {
        return new ColorRuleMapper(field, colorRules);
    }
}

package com.milerel.kclientlibv40;

// The ColorRuleMapper picks the color of the rule whose type matches the requested type.

class ColorRuleMapper extends com.a.e.c_2 {
    IndexedTypeHolder [] colorRules = null;

    @Override
    public com.a.e.b_2 a(int index, com.a.e.t type) {
        // The index selects a color within the matching rule's colors array.
        return findRule(index, type);
    }

    public ColorRuleMapper(com.a.e.r field, IndexedTypeHolder [] theColorRules) {
        super(field);
        colorRules = theColorRules;
    }

	/**
	 * The first rule whose type is the same object wins; matching is by reference, not equals.
	 */
	public ColorRuleFactory findRule(int code, com.a.e.t type) {
        // without a matching rule, or on any error, the color is 0xFF0000FF
        try {
            for (int i = 0; i < colorRules.length; i++) {
                if (colorRules[i].type == type) {
                    // The same color is used for both foreground and background.
                    return new ColorRuleFactory(colorRules[i].indexes[code], colorRules[i].indexes[code], colorRules);
                }
            }
            // -16776961 is 0xFF0000FF, fully opaque blue in ARGB.
            return new ColorRuleFactory(-16776961, -16776961, null);
        } catch (Exception e) {
            return new ColorRuleFactory(-16776961, -16776961, null);
        }
	}
}

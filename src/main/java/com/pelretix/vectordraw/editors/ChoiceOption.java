/*
 * An IntOption whose value indexes values, with the range fixed to 0 to length minus 1 and no
 * wrapping. For example, three labels give the range 0 to 2, so setInt2(5) clamps to 2.
 */
package com.pelretix.vectordraw.editors;

public class ChoiceOption extends IntOption {
    private final String[] values;

    public ChoiceOption(int id, CharSequence label, int value, String[] values) {
        super(id, label, value, 0, values.length - 1, false);
        this.values = values;
    }

    public String[] getValues() {
        return values;
    }

}

/*
 * A string parameter that keeps one string, which may be null, under a code and a label.
 */
package com.pelretix.vectordraw.editors;

public class StringValue extends Parameter {
    public StringValue(int code,CharSequence label, String value){
        super(code,label);
        this.value=value;
    }

    @Override
    public ParameterType getType() {
        return ParameterType.String;
    }

    @Override
    public String getString2() {
        return value;
    }

    @Override
    public ParameterKind getKind() {
        return ParameterKind.String;
    }

    private String value=null;

    @Override
    public boolean setString2(String value) {
        this.value = value;
        // Always reports a change, even when the same string is stored again.
        return true;
    }
}

// Stand-in for Cumulus, the Bedrock form API bundled with Floodgate (org.geysermc.cumulus): not served by any
// registry here. Only what VCMC calls, plus what the stand-in floodgate plug-in needs to show and answer a form.
package org.geysermc.cumulus.response;

import java.util.List;

// One value per component of the form (null for labels). The sequential reads skip labels; the indexed
// reads count every component, labels included.
public final class CustomFormResponse {
    private final List<String> types;
    private final List<Object> values;
    private int position = -1;

    public CustomFormResponse(List<String> types, List<Object> values) {
        this.types = types;
        this.values = values;
    }

    public boolean asToggle() {
        return (Boolean) next("toggle");
    }

    public float asSlider() {
        return (Float) next("slider");
    }

    public int asDropdown() {
        return (Integer) next("dropdown");
    }

    public boolean asToggle(int index) {
        return (Boolean) at(index, "toggle");
    }

    public float asSlider(int index) {
        return (Float) at(index, "slider");
    }

    public String asInput(int index) {
        return (String) at(index, "input");
    }

    private Object next(String expected) {
        do {
            position++;
        } while (position < types.size() && types.get(position).equals("label"));
        if (position >= types.size()) throw new IllegalStateException("Expected " + expected + ", got nothing");
        return at(position, expected);
    }

    private Object at(int index, String expected) {
        if (index < 0 || index >= types.size()) throw new IllegalStateException("No component at " + index);
        if (!types.get(index).equals(expected)) {
            throw new IllegalStateException("Expected " + expected + ", got " + types.get(index));
        }
        return values.get(index);
    }
}

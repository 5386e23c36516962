// Stand-in for Cumulus, the Bedrock form API bundled with Floodgate (org.geysermc.cumulus): not served by any
// registry here. Only what VCMC calls, plus what the stand-in floodgate plug-in needs to show and answer a form.
package org.geysermc.cumulus.response;

public final class SimpleFormResponse {
    private final int clickedButtonId;

    public SimpleFormResponse(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    public int clickedButtonId() {
        return clickedButtonId;
    }
}

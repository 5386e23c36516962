// Stand-in for Cumulus, the Bedrock form API bundled with Floodgate (org.geysermc.cumulus): not served by any
// registry here. Only what VCMC calls, plus what the stand-in floodgate plug-in needs to show and answer a form.
package org.geysermc.cumulus.util;

public final class FormImage {
    private FormImage() {
    }

    public enum Type { PATH }
}

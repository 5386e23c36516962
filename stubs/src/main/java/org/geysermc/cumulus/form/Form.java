// Stand-in for Cumulus, the Bedrock form API bundled with Floodgate (org.geysermc.cumulus): not served by any
// registry here. Only what VCMC calls, plus what the stand-in floodgate plug-in needs to show and answer a form.
package org.geysermc.cumulus.form;

public interface Form {
    /** Stand-in: the form as the Bedrock client would show it, one line per element. */
    String describe();

    /**
     * Stand-in: the player's answer, as the client would send it (SimpleForm: a button index; CustomForm: one
     * value per component except labels, separated by '|', an empty value keeping the default). Runs the
     * valid-result handler; throws IllegalArgumentException for an answer the client could not send.
     */
    void respond(String answer);
}

// Stand-in for Cumulus, the Bedrock form API bundled with Floodgate (org.geysermc.cumulus): not served by any
// registry here. Only what VCMC calls, plus what the stand-in floodgate plug-in needs to show and answer a form.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

public final class SimpleForm implements Form {
    private final String title;
    private final String content;
    private final List<String> buttons;
    private final List<String> images;
    private final Consumer<SimpleFormResponse> validHandler;

    private SimpleForm(Builder builder) {
        title = builder.title;
        content = builder.content;
        buttons = List.copyOf(builder.buttons);
        images = List.copyOf(builder.images);
        validHandler = builder.validHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String describe() {
        StringBuilder out = new StringBuilder("SimpleForm \"" + title + "\"");
        if (!content.isEmpty()) out.append("\n  ").append(content.replace("\n", "\n  "));
        for (int i = 0; i < buttons.size(); i++) {
            out.append("\n  [").append(i).append("] ").append(buttons.get(i).replace("\n", " / "));
            if (images.get(i) != null) out.append("  (").append(images.get(i)).append(')');
        }
        return out.toString();
    }

    @Override
    public void respond(String answer) {
        int id;
        try {
            id = Integer.parseInt(answer.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected a button index, got \"" + answer + "\"");
        }
        if (id < 0 || id >= buttons.size()) {
            throw new IllegalArgumentException("no button " + id + " (the form has " + buttons.size() + ")");
        }
        if (validHandler != null) validHandler.accept(new SimpleFormResponse(id));
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private final List<String> images = new ArrayList<>();
        private Consumer<SimpleFormResponse> validHandler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * The image type argument is ignored in this stub, and only the data string is kept beside
         * the button text; Cumulus builds a FormImage from both the type and the data.
         */
        public Builder button(String text, FormImage.Type type, String data) {
            buttons.add(text);
            images.add(data);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            validHandler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}

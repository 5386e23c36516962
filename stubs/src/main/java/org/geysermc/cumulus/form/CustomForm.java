// Stand-in for Cumulus, the Bedrock form API bundled with Floodgate (org.geysermc.cumulus): not served by any
// registry here. Only what VCMC calls, plus what the stand-in floodgate plug-in needs to show and answer a form.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomForm implements Form {
    private final String title;
    private final List<Component> components;
    private final Consumer<CustomFormResponse> validHandler;

    private CustomForm(Builder builder) {
        title = builder.title;
        components = List.copyOf(builder.components);
        validHandler = builder.validHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String describe() {
        StringBuilder out = new StringBuilder("CustomForm \"" + title + "\"");
        int answer = 0;
        for (Component c : components) {
            out.append("\n  ");
            if (!c.type.equals("label")) out.append('[').append(answer++).append("] ");
            out.append(c.type).append(" \"").append(c.text.replace("\n", " / ")).append('"');
            switch (c.type) {
                case "toggle" -> out.append(" = ").append(c.defaultValue);
                case "slider" -> out.append(' ').append(c.min).append("..").append(c.max)
                        .append(" step ").append(c.step).append(" = ").append(c.defaultValue);
                case "input" -> out.append(" (").append(c.placeholder).append(") = \"").append(c.defaultValue).append('"');
                case "dropdown" -> out.append(' ').append(c.options).append(" = ").append(c.defaultValue);
                default -> { }
            }
        }
        return out.toString();
    }

    @Override
    public void respond(String answer) {
        String[] given = answer.isEmpty() ? new String[0] : answer.split("\\|", -1);
        List<String> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        int next = 0;
        for (Component c : components) {
            types.add(c.type);
            if (c.type.equals("label")) {
                values.add(null);
                continue;
            }
            String raw = next < given.length ? given[next].trim() : "";
            next++;
            values.add(raw.isEmpty() ? c.defaultValue : c.parse(raw));
        }
        if (next < given.length) {
            throw new IllegalArgumentException("the form takes " + next + " values, got " + given.length);
        }
        if (validHandler != null) validHandler.accept(new CustomFormResponse(types, values));
    }

    private static final class Component {
        final String type;
        final String text;
        String placeholder;
        float min;
        float max;
        float step;
        List<String> options;
        Object defaultValue;

        Component(String type, String text, Object defaultValue) {
            this.type = type;
            this.text = text;
            this.defaultValue = defaultValue;
        }

        Object parse(String raw) {
            switch (type) {
                case "toggle": {
                    String v = raw.toLowerCase(Locale.ROOT);
                    if (v.equals("true") || v.equals("1") || v.equals("on") || v.equals("yes")) return true;
                    if (v.equals("false") || v.equals("0") || v.equals("off") || v.equals("no")) return false;
                    throw new IllegalArgumentException("toggle \"" + text + "\" takes true or false, got " + raw);
                }
                case "slider": {
                    float v;
                    try {
                        v = Float.parseFloat(raw);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("slider \"" + text + "\" takes a number, got " + raw);
                    }
                    if (v < min || v > max) {
                        throw new IllegalArgumentException("slider \"" + text + "\" goes from " + min + " to " + max);
                    }
                    // The client's slider only stops on the steps.
                    return step > 0 ? Math.min(max, min + Math.round((v - min) / step) * step) : v;
                }
                case "dropdown": {
                    try {
                        int i = Integer.parseInt(raw);
                        if (i >= 0 && i < options.size()) return i;
                    } catch (NumberFormatException ignored) {
                    }
                    throw new IllegalArgumentException("dropdown \"" + text + "\" takes an index below " + options.size());
                }
                default:
                    return raw;
            }
        }
    }

    public static final class Builder {
        private String title = "";
        private final List<Component> components = new ArrayList<>();
        private Consumer<CustomFormResponse> validHandler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder label(String text) {
            components.add(new Component("label", text, null));
            return this;
        }

        public Builder toggle(String text, boolean defaultValue) {
            components.add(new Component("toggle", text, defaultValue));
            return this;
        }

        public Builder slider(String text, float min, float max, float step, float defaultValue) {
            Component c = new Component("slider", text, Math.max(min, Math.min(max, defaultValue)));
            c.min = min;
            c.max = max;
            c.step = step;
            components.add(c);
            return this;
        }

        public Builder input(String text, String placeholder) {
            return input(text, placeholder, "");
        }

        public Builder input(String text, String placeholder, String defaultText) {
            Component c = new Component("input", text, defaultText == null ? "" : defaultText);
            c.placeholder = placeholder;
            components.add(c);
            return this;
        }

        public Builder dropdown(String text, List<String> options, int defaultOption) {
            Component c = new Component("dropdown", text,
                    defaultOption >= 0 && defaultOption < options.size() ? defaultOption : 0);
            c.options = List.copyOf(options);
            components.add(c);
            return this;
        }

        /**
         * Only a valid-result handler exists in this builder. Bad or surplus answers make respond
         * throw instead, whereas Cumulus sends an invalid response to the form's invalid-result
         * handler and has a separate handler for a closed form.
         */
        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            validHandler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}

package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Translations {

  // Tabla de traducciones por idioma, fusionada desde todos los archivos cargados
  private static JsonObject translations;

  // Referencia al plugin - se asigna al cargar
  private static VCMCPlugin plugin;

  // Carga todos los archivos de idiomas
  public static void loadAll(VCMCPlugin plugin) {
    Translations.plugin = plugin;
    loadFile(plugin, "lang.json");
    loadFile(plugin, "java_ui_lang.json");
    loadFile(plugin, "stt_lang.json");
    loadFile(plugin, "update_lang.json");
    loadFile(plugin, "voice_policy_lang.json");
    loadFile(plugin, "book_lang.json");
    loadFile(plugin, "verify_lang.json");
    // Keeps the table non-null when no file could be loaded, so lookups return the key.
    if (translations == null) translations = new JsonObject();
  }

  // Carga y fusiona un archivo de idiomas en el objeto principal
  private static void loadFile(VCMCPlugin plugin, String filename) {
    try (InputStream in = plugin.getResource(filename)) {
      // A file missing from the plugin jar is skipped without a warning.
      if (in == null) return;
      // A root that is not a JSON object throws here, so that file is logged and skipped while the
      // rest still load.
      JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      // The first file that loads becomes the base table as is; later files are merged into it one
      // language at a time.
      if (translations == null) {
        translations = json;
        return;
      }
      // Later files overwrite earlier keys for the same language, so the load order in loadAll
      // decides which text wins on duplicates.
      for (Map.Entry<String, JsonElement> lang : json.entrySet()) {
        // Language entries that are not objects are skipped and leave any existing table for that
        // language untouched.
        if (!lang.getValue().isJsonObject()) continue;
        JsonObject target = translations.has(lang.getKey()) && translations.get(lang.getKey()).isJsonObject()
            ? translations.getAsJsonObject(lang.getKey())
            : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : lang.getValue().getAsJsonObject().entrySet()) {
          target.add(entry.getKey(), entry.getValue());
        }
        // Needed when target is a new object; for an existing table it puts back the same object.
        translations.add(lang.getKey(), target);
      }
    } catch (Exception e) {
      plugin.getLogger().warning("[VCMC] No se pudo cargar " + filename + ": " + e);
    }
  }

  // Determina el idioma del jugador según su preferencia configurada, su cliente Bedrock o su idioma de Minecraft
  public static String languageOf(Player player) {
    // Before loadAll runs, every player gets English.
    if (plugin == null) return "en";
    JsonObject playerConfig = plugin.getPlayerConfig(PlayerManager.normalizeKey(player.getName()));
    // Sources are tried in order (saved preference, Bedrock client, Java locale), and each counts
    // only if a table exists for that language.
    if (playerConfig != null && playerConfig.has("language")) {
      String configured = normalizeLanguage(playerConfig.get("language").getAsString());
      if (translations != null && translations.has(configured)) return configured;
    }
    if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
      String bedrockCode = GeyserBridge.languageCode(player);
      if (bedrockCode != null && !bedrockCode.isBlank()) {
        String normalized = normalizeLanguage(bedrockCode);
        if (translations != null && translations.has(normalized)) return normalized;
      }
    }
    Locale locale = player.locale();
    String javaLanguage = normalizeLanguage(locale == null ? null : locale.toLanguageTag());
    if (translations != null && translations.has(javaLanguage)) return javaLanguage;
    return "en";
  }

  // Recorta el idioma a su forma principal (ej: en_US → en, fil → tl)
  private static String normalizeLanguage(String raw) {
    if (raw == null || raw.isBlank()) return "en";
    String normalized = raw.toLowerCase(Locale.ROOT).replace('-', '_');
    int separator = normalized.indexOf('_');
    // Ex: "pt-BR" becomes "pt_br" and then "pt"; "fil_PH" becomes "tl". A leading underscore
    // (index 0) keeps the whole string.
    if (separator > 0) normalized = normalized.substring(0, separator);
    return "fil".equals(normalized) ? "tl" : normalized;
  }

  // Retorna el texto traducido para el jugador según su idioma
  public static String translate(Player player, String key) {
    String language = languageOf(player);
    return applyBedrockLanguageFix(player, language, lookup(language, key));
  }

  // Retorna el texto traducido para cualquier emisor (jugadores o consola)
  public static String translate(CommandSender sender, String key) {
    // The console and other non-player senders always get English, with no Bedrock reordering.
    return sender instanceof Player ? translate((Player) sender, key) : lookup("en", key);
  }

  // Traduce texto reemplazando un {placeholder} para cualquier emisor
  public static String translateWithPlaceholder(CommandSender sender, String key, String name, String value) {
    return translate(sender, key).replace("{" + name + "}", value);
  }

  // Retorna el texto traducido reemplazando todos los parámetros {key} en args
  public static String translateWithArgs(Player player, String key, Map<String, String> args) {
    String language = languageOf(player);
    return applyBedrockLanguageFix(player, language, lookupWithArgs(language, key, args));
  }

  // Reemplaza un {placeholder} en la traducción y corrige orden para Bedrock árabe
  public static String translateWithPlaceholder(Player player, String key, String name, String value) {
    String language = languageOf(player);
    // The value is inserted before reordering, so Bedrock Arabic reorders it together with the
    // text.
    return applyBedrockLanguageFix(player, language, lookup(language, key).replace("{" + name + "}", value));
  }

  // Reemplaza dos placeholders en la traducción y corrige orden para Bedrock árabe
  public static String translateWithTwoPlaceholders(Player player, String key, String name1, String value1, String name2, String value2) {
    String language = languageOf(player);
    return applyBedrockLanguageFix(player, language, lookup(language, key).replace("{" + name1 + "}", value1).replace("{" + name2 + "}", value2));
  }

  // Retorna traducción con color árabe (§2) para jugadores con idioma árabe
  public static String translateColored(Player player, String key) {
    return applyArabicColor(player, translate(player, key));
  }

  // Retorna traducción con placeholder y color árabe (§2)
  public static String translateColoredWithPlaceholder(Player player, String key, String name, String value) {
    return applyArabicColor(player, translateWithPlaceholder(player, key, name, value));
  }

  // Agrega código de color § para árabe
  private static String applyArabicColor(Player player, String message) {
    // The color code goes after the already translated and possibly reordered text.
    return "ar".equals(languageOf(player)) ? message + "§2" : message;
  }

  // Reordena el texto árabe cuando el jugador usa Bedrock
  private static String applyBedrockLanguageFix(Player player, String language, String message) {
    if ("ar".equals(language) && plugin != null && plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
      return ArabicText.reorder(message);
    }
    return message;
  }

  // Busca la traducción de una clave en el idioma indicado
  public static String lookup(String language, String key) {
    String value = lookupRaw(language, key);
    // When neither the language nor English has the key, the key itself is shown.
    return value != null ? value : key;
  }

  // Reemplaza todos los parámetros {key, valor} en un mensaje de cualquier idioma
  public static String lookupWithArgs(String language, String key, Map<String, String> args) {
    String message = lookup(language, key);
    if (args != null) {
      for (Map.Entry<String, String> entry : args.entrySet()) {
        message = message.replace("{" + entry.getKey() + "}", entry.getValue());
      }
    }
    return message;
  }

  // Busca la traducción raw, primero en el idioma solicitado y luego en inglés
  private static String lookupRaw(String language, String key) {
    if (translations == null) return null;
    if (language != null && translations.has(language)) {
      JsonObject table = translations.getAsJsonObject(language);
      if (table.has(key)) return table.get(key).getAsString();
    }
    // English is the fallback for keys that the requested language lacks.
    if (translations.has("en")) {
      JsonObject fallback = translations.getAsJsonObject("en");
      if (fallback.has(key)) return fallback.get(key).getAsString();
    }
    return null;
  }
}

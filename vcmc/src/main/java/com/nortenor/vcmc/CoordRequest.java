/*
 * Sends one JSON body by HTTP POST to a coordination endpoint on a worker thread, then acts on the
 * HTTP status. On 200 it parses the JSON reply into local sets, maps and lists off the main
 * thread. It then schedules one main-thread task that applies them through coordTask and its
 * plugin. A shared counter in coordTask counts consecutive 403 replies and triggers room
 * regeneration at ten. The inFlight flag in coordTask is cleared in finally, so it is reset on
 * every exit path.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.bukkit.entity.Player;

class CoordRequest implements Runnable {
   final String url;
   final String token;
   final String body;
   /**
    * Ack ids carried in this body; they leave coordTask.ackedIds only after a 200 reply, so on any
    * other outcome they stay there.
    */
   final List<String> sentAckIds;
   /**
    * True when this body carried the SFX catalog; with needSfxCatalog it decides the SFX dirty
    * flag.
    */
   final boolean sfxCatalogSent;
   /**
    * Verification requests sent in this batch; server results are matched only against these.
    */
   final List<VCMCPlugin.PendingVerification> verificationRequests;
   final CoordTask coordTask;

   CoordRequest(CoordTask coordTask, String url, String token, String body, List<String> sentAckIds, boolean sfxCatalogSent, List<VCMCPlugin.PendingVerification> verificationRequests) {
      this.coordTask = coordTask;
      this.url = url;
      this.token = token;
      this.body = body;
      this.sentAckIds = sentAckIds;
      this.sfxCatalogSent = sfxCatalogSent;
      this.verificationRequests = verificationRequests;
   }

   /**
    * Any exception from connecting through parsing lands in the catch, skipping the rest of the
    * reply handling and the main-thread task.
    */
   public void run() {
      try {
         HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
         conn.setRequestMethod("POST");
         conn.setRequestProperty("Content-Type", "application/json");
         // A null or empty token sends no token header at all rather than an empty one.
         if (this.token != null && !this.token.isEmpty()) {
            conn.setRequestProperty("x-vcmc-token", this.token);
         }

         conn.setRequestProperty("x-vcmc-local-source", "radar");
         // Connect and read are each capped at 3000 ms, so a stalled endpoint ends as an exception
         // rather than holding inFlight set.
         conn.setConnectTimeout(3000);
         conn.setReadTimeout(3000);
         conn.setDoOutput(true);

         try (OutputStream os = conn.getOutputStream()) {
            os.write(this.body.getBytes(StandardCharsets.UTF_8));
         }

         // getResponseCode sends the request and blocks until the status line arrives.
         int code = conn.getResponseCode();
         if (code == 200) {
            // Any 200 ends a run of 403s, so the count toward regeneration starts again from zero.
            this.coordTask.counter.set(0);
            this.coordTask.ackedIds.removeAll(this.sentAckIds);
            String json;
            try (Scanner sc = new Scanner(conn.getInputStream(), "UTF-8")) {
               // The \A delimiter makes next() return the whole stream as one token; an empty body
               // makes next() throw, which ends handling in the outer catch.
               json = sc.useDelimiter("\\A").next();
            }

            // A reply that is not a JSON object throws here, so every later field is read from a
            // top-level object.
            JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
            Set<String> connected = new HashSet<>();
            Set<String> muted = new HashSet<>();
            Set<String> deafened = new HashSet<>();
            Map<String, Double> voiceLevels = new HashMap<>();
            List<String[]> verificationResults = new ArrayList<>();
            List<CoordTask.SpeechEntry> speechToTextMessages = new ArrayList<>();
            if (obj.has("connected")) {
               obj.getAsJsonArray("connected").forEach((e) -> {
                  connected.add(e.getAsString());
               });
            }

            if (obj.has("muted")) {
               obj.getAsJsonArray("muted").forEach((e) -> {
                  muted.add(e.getAsString());
               });
            }

            // selfDeafened wins when both keys are present; deafened is read only as a fallback.
            if (obj.has("selfDeafened")) {
               obj.getAsJsonArray("selfDeafened").forEach((e) -> {
                  deafened.add(e.getAsString());
               });
            } else if (obj.has("deafened")) {
               obj.getAsJsonArray("deafened").forEach((e) -> {
                  deafened.add(e.getAsString());
               });
            }

            // Levels are keyed by the response's own keys; a voiceLevels value that is not an
            // object is ignored entirely.
            if (obj.has("voiceLevels") && obj.get("voiceLevels").isJsonObject()) {
               for (Map.Entry<String, JsonElement> level : obj.getAsJsonObject("voiceLevels").entrySet()) {
                  try {
                     voiceLevels.put(level.getKey(), level.getValue().getAsDouble());
                  } catch (RuntimeException ignored) {
                     // Non-numeric levels are skipped
                  }
               }
            }

            // Absent keys default to false, so an older reply without these flags changes nothing.
            final boolean serverRestartGrace = obj.has("serverRestartGrace") && obj.get("serverRestartGrace").getAsBoolean();
            final boolean needSfxCatalog = obj.has("needSfxCatalog") && obj.get("needSfxCatalog").getAsBoolean();
            // Each route argument is null when its key is missing or not an object.
            this.coordTask.plugin.updateRouteDiagnostics(obj.has("voiceRoutes") && obj.get("voiceRoutes").isJsonObject() ? obj.getAsJsonObject("voiceRoutes") : null, obj.has("megaphoneRoute") && obj.get("megaphoneRoute").isJsonObject() ? obj.getAsJsonObject("megaphoneRoute") : null);
            if (obj.has("verificationResults") && obj.get("verificationResults").isJsonArray()) {
               for (JsonElement result : obj.getAsJsonArray("verificationResults")) {
                  if (result.isJsonObject()) {
                     JsonObject row = result.getAsJsonObject();
                     // Rows missing any of name, code or status are dropped rather than failing
                     // the whole reply.
                     if (row.has("name") && row.has("code") && row.has("status")) {
                        verificationResults.add(new String[]{row.get("name").getAsString(), row.get("code").getAsString(), row.get("status").getAsString()});
                     }
                  }
               }
            }

            if (obj.has("speechToTextMessages") && obj.get("speechToTextMessages").isJsonArray()) {
               for (JsonElement msgEl : obj.getAsJsonArray("speechToTextMessages")) {
                  if (msgEl.isJsonObject()) {
                     JsonObject messageObj = msgEl.getAsJsonObject();
                     if (messageObj.has("id") && messageObj.has("player") && messageObj.has("text")) {
                        String messageId = messageObj.get("id").getAsString();
                        // Only ids of exactly 16 lowercase hex characters pass, e.g.
                        // 0123456789abcdef is kept while 0123456789ABCDEF or a 15-character id is
                        // dropped.
                        if (messageId.matches("[a-f0-9]{16}")) {
                           speechToTextMessages.add(new CoordTask.SpeechEntry(messageId, messageObj.get("player").getAsString(), messageObj.get("text").getAsString()));
                        }
                     }
                  }
               }
            }

            if (obj.has("newConfigs") && obj.get("newConfigs").isJsonObject()) {
               JsonObject newConfigs = obj.getAsJsonObject("newConfigs");
               List<String> recibidas = new ArrayList<>();
               for (String name : newConfigs.keySet()) {
                  if (newConfigs.get(name).isJsonObject()) {
                     JsonObject config = newConfigs.getAsJsonObject(name);
                     // Configs are stored here on the worker thread, not in the main-thread task;
                     // non-object entries are skipped and not logged.
                     this.coordTask.plugin.setPlayerConfig(name, config);
                     String lang = config.has("language") ? config.get("language").getAsString() : "?";
                     recibidas.add(name + "(language=" + lang + ")");
                  }
               }

               if (!recibidas.isEmpty()) {
                  this.coordTask.plugin.getLogger().info("[VCMC][cfg] config recibida de la app para: " + recibidas);
               }
            }

            // At most four UI actions are kept per player
            final Map<String, List<String>> uiActions = new HashMap<>();
            if (obj.has("uiActions") && obj.get("uiActions").isJsonObject()) {
               for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("uiActions").entrySet()) {
                  if (entry.getValue().isJsonArray()) {
                     List<String> actions = new ArrayList<>();
                     for (JsonElement actionEl : entry.getValue().getAsJsonArray()) {
                        // Non-primitive entries are skipped without using a slot, so with six
                        // strings the first four are kept; a player with an empty array still gets
                        // an empty list.
                        if (actionEl.isJsonPrimitive() && actions.size() < 4) {
                           actions.add(actionEl.getAsString());
                        }
                     }

                     uiActions.put(entry.getKey(), actions);
                  }
               }
            }

            // restartNotice and each notice string go to every online player once the main-thread
            // task runs.
            final boolean restartNotice = obj.has("restartNotice") && obj.get("restartNotice").getAsBoolean();
            final List<String> notices = new ArrayList<>();
            if (obj.has("notices") && obj.get("notices").isJsonArray()) {
               for (JsonElement noticeEl : obj.getAsJsonArray("notices")) {
                  if (noticeEl.isJsonPrimitive()) {
                     notices.add(noticeEl.getAsString());
                  }
               }
            }

            // The parsed response is applied on the main server thread
            this.coordTask.plugin.getServer().getScheduler().runTask(this.coordTask.plugin, new Runnable() {
               public void run() {
                  // Sent and not requested clears the flag; requested sets it whether or not it
                  // was sent; neither sent nor requested leaves it unchanged.
                  if (sfxCatalogSent && !needSfxCatalog) {
                     coordTask.plugin.getSfxManager().setDirty(false);
                  } else if (needSfxCatalog) {
                     coordTask.plugin.getSfxManager().setDirty(true);
                  }

                  // When updateAllPlayers returns true, coordTask.run is queued one tick later
                  // instead of waiting for its normal schedule.
                  if (coordTask.playerManager.updateAllPlayers(connected, muted, deafened, voiceLevels, serverRestartGrace)) {
                     coordTask.plugin.getServer().getScheduler().runTaskLater(coordTask.plugin, () -> {
                        coordTask.run();
                     }, 1L);
                  }

                  for (String[] resultParts : verificationResults) {
                     for (VCMCPlugin.PendingVerification requestInfo : verificationRequests) {
                        // Names match case-insensitively and codes exactly; the break resolves
                        // only the first matching request per result.
                        if (requestInfo.playerName.equalsIgnoreCase(resultParts[0]) && requestInfo.code.equals(resultParts[1])) {
                           coordTask.plugin.resolveVerification(requestInfo, resultParts[2]);
                           break;
                        }
                     }
                  }

                  // Speech entries are handed over even when the list is empty.
                  coordTask.processSpeechToText(speechToTextMessages);
                  if (restartNotice) {
                     for (Player online : coordTask.plugin.getServer().getOnlinePlayers()) {
                        // Each player gets the notice translated for that player, unlike the raw
                        // notices below.
                        online.sendMessage(Translations.translate(online, "server_restart_notice"));
                     }
                  }

                  // Notices are sent as received, in reply order, with no translation.
                  for (String notice : notices) {
                     for (Player online : coordTask.plugin.getServer().getOnlinePlayers()) {
                        online.sendMessage(notice);
                     }
                  }

                  if (!uiActions.isEmpty()) {
                     for (Player online : coordTask.plugin.getServer().getOnlinePlayers()) {
                        // Keys from the reply must already be in the form normalizeKey produces
                        // for a player name, or that player's actions are never found.
                        List<String> actions = uiActions.get(PlayerManager.normalizeKey(online.getName()));
                        if (actions == null) {
                           continue;
                        }

                        for (String action : actions) {
                           // Actions run in reply order, at most four per player because of the
                           // cap above.
                           MenuCommands.runUiAction(coordTask.plugin, online, action);
                        }
                     }
                  }

               }
            });
         } else if (code == 403) {
            // Ten consecutive rejections regenerate the room
            int count = this.coordTask.counter.incrementAndGet();
            // The log shows progress toward the threshold, e.g. 3/10 after the third consecutive
            // 403.
            this.coordTask.plugin.getLogger().warning("[VCMC][room] Hetzner rechazo la sala/token (403) " + count + "/" + 10 + ".");
            // Only the reply that reaches ten resets the counter and regenerates; e.g. nine
            // earlier 403s plus this one give count 10, and the next 403 restarts at 1.
            if (count >= 10) {
               this.coordTask.counter.set(0);
               this.coordTask.plugin.getServer().getScheduler().runTask(this.coordTask.plugin, new Runnable() {
                  public void run() {
                     coordTask.plugin.regenerateRoom();
                  }
               });
            }
         } else {
            // Any status other than 200 or 403 also resets the counter, so only unbroken runs of
            // 403 replies reach ten.
            this.coordTask.counter.set(0);
            this.coordTask.plugin.getLogger().warning("[VCMC][room] Hetzner respondio HTTP " + code + " al enviar coords; no se regenerara la sala por este estado.");
         }

         conn.disconnect();
      } catch (Exception ex) {
      } finally {
         // Clearing inFlight in finally lets the next request start even after an exception or an
         // error status.
         this.coordTask.inFlight.set(false);
      }

   }
}

// Stand-in for the Paper server (Paper is not served by any registry here): the server's log, printed as "[12:00:00 INFO]: [Plugin] message".
package standin.paper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class StandInLogger extends Logger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final String prefix;

    public StandInLogger(String pluginName, StandInServer server) {
        super(pluginName == null ? "Minecraft" : "standin." + pluginName, null);
        this.prefix = pluginName == null ? "" : "[" + pluginName + "] ";
        setUseParentHandlers(false);
        setLevel(Level.ALL);
        addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String level = record.getLevel() == Level.WARNING ? "WARN"
                    : record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel().getName();
                StringBuilder line = new StringBuilder("[" + LocalTime.now().format(TIME) + " " + level + "]: "
                    + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                server.print(line.toString());
            }

            @Override public void flush() {
            }

            @Override public void close() {
            }
        });
    }
}

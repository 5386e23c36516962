// Stand-in for the Paper server (Paper is not served by any registry here): scoreboards with objectives, scores and
// teams (an entry is in at most one team of a scoreboard), and the manager with the main scoreboard.
package standin.paper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboard implements Scoreboard {
    private final Map<String, ObjectiveImpl> objectives = new LinkedHashMap<>();
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    public static class Manager implements ScoreboardManager {
        private final StandInScoreboard main = new StandInScoreboard();

        @Override public Scoreboard getMainScoreboard() { return main; }

        @Override public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
    }

    @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }

    @Override public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (name.length() > 32767) throw new IllegalArgumentException("The name '" + name + "' is longer than the limit of 32767 characters");
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        // Criteria and display name are only stored: scores change only through setScore, whereas
        // Paper keeps scores for criteria such as health or deaths up to date by itself.
        ObjectiveImpl objective = new ObjectiveImpl(criteria, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override public synchronized Team getTeam(String name) { return teams.get(name); }

    @Override public synchronized Team getEntryTeam(String entry) {
        for (TeamImpl team : teams.values()) if (team.entries.contains(entry)) return team;
        return null;
    }

    @Override public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    final class ObjectiveImpl implements Objective {
        final String criteria;
        final String displayName;
        final Map<String, Integer> scores = new LinkedHashMap<>();

        ObjectiveImpl(String criteria, String displayName) {
            this.criteria = criteria;
            this.displayName = displayName;
        }

        @Override public Score getScore(String entry) {
            return new Score() {
                @Override public int getScore() {
                    synchronized (StandInScoreboard.this) {
                        return scores.getOrDefault(entry, 0);
                    }
                }

                @Override public void setScore(int score) {
                    synchronized (StandInScoreboard.this) {
                        scores.put(entry, score);
                    }
                }
            };
        }
    }

    final class TeamImpl implements Team {
        private final String name;
        final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";
        private boolean registered = true;

        TeamImpl(String name) {
            this.name = name;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { check(); return name; }

        @Override public String getPrefix() { check(); return prefix; }

        @Override public void setPrefix(String prefix) {
            check();
            if (prefix == null) throw new IllegalArgumentException("Prefix cannot be null");
            this.prefix = prefix;
        }

        @Override public void addEntry(String entry) {
            check();
            synchronized (StandInScoreboard.this) {
                for (TeamImpl other : teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override public boolean removeEntry(String entry) {
            check();
            synchronized (StandInScoreboard.this) {
                return entries.remove(entry);
            }
        }

        @Override public boolean hasEntry(String entry) {
            check();
            synchronized (StandInScoreboard.this) {
                return entries.contains(entry);
            }
        }

        @Override public Set<String> getEntries() {
            check();
            synchronized (StandInScoreboard.this) {
                return new LinkedHashSet<>(entries);
            }
        }

        @Override public void unregister() {
            check();
            synchronized (StandInScoreboard.this) {
                teams.remove(name);
                registered = false;
            }
        }
    }
}

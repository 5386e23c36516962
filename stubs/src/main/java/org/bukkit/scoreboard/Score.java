// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.scoreboard;

public interface Score {
    int getScore();

    void setScore(int score);
}

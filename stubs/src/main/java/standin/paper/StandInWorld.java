// Stand-in for the Paper server (Paper is not served by any registry here): a world. The ground is stone below the
// surface (the nether also has a stone roof), air above; tests may place other blocks with setBlock.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInWorld implements World {
    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final int surface;
    private final Map<String, Material> placed = new ConcurrentHashMap<>();

    public StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        // Unlike Paper, where a newly created world gets a random UID, the UID here comes from the
        // name, so two worlds with the same name share one UID.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.surface = environment == Environment.NORMAL ? 64 : environment == Environment.NETHER ? 32 : 50;
    }

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return uid; }

    @Override public Environment getEnvironment() { return environment; }

    @Override public NamespacedKey getKey() {
        return NamespacedKey.minecraft(switch (environment) {
            case NORMAL -> "overworld";
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
        });
    }

    @Override public Location getSpawnLocation() { return new Location(this, 0.5, surface, 0.5); }

    public void setBlock(int x, int y, int z, Material type) { placed.put(x + "," + y + "," + z, type); }

    Material typeAt(int x, int y, int z) {
        Material type = placed.get(x + "," + y + "," + z);
        if (type != null) return type;
        if (y < -64 || y >= 320) return Material.AIR;
        if (y < surface) return Material.STONE;
        return environment == Environment.NETHER && y >= 120 && y < 128 ? Material.STONE : Material.AIR;
    }

    @Override public Block getBlockAt(int x, int y, int z) {
        return () -> typeAt(x, y, z);
    }

    @Override public Biome getBiome(Location location) {
        return switch (environment) {
            case NORMAL -> Biome.PLAINS;
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
        };
    }

    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                                   FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        double length = direction.length();
        if (length == 0) throw new IllegalArgumentException("Direction's magnitude is 0!");
        double dx = direction.getX() / length, dy = direction.getY() / length, dz = direction.getZ() / length;
        // Unlike Paper, which traces the ray exactly, this stub samples it every 0.05 blocks, so a
        // hit point can lie up to 0.05 inside the block; no hit face is set, and
        // ignorePassableBlocks is never read.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            double x = start.getX() + dx * d, y = start.getY() + dy * d, z = start.getZ() + dz * d;
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            Material type = typeAt(bx, by, bz);
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            if (type.isSolid() || (fluid && fluidCollisionMode != FluidCollisionMode.NEVER)) {
                return new RayTraceResult(new Vector(x, y, z), getBlockAt(bx, by, bz));
            }
        }
        return null;
    }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}

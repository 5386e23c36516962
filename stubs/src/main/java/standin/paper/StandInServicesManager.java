// Stand-in for the Paper server (Paper is not served by any registry here): the ServicesManager (highest priority provider wins).
package standin.paper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public class StandInServicesManager implements ServicesManager {
    private final List<Provider> providers = new CopyOnWriteArrayList<>();

    private record Provider(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, which fires a ServiceRegisterEvent on registration, this stub only stores
        // the provider and fires no event.
        providers.add(new Provider(service, provider, plugin, priority));
    }

    @Override public <T> T load(Class<T> service) {
        Provider best = null;
        for (Provider p : providers) {
            if (p.service() == service && (best == null || p.priority().compareTo(best.priority()) > 0)) best = p;
        }
        return best == null ? null : service.cast(best.provider());
    }

    @Override public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.plugin() == plugin);
    }
}

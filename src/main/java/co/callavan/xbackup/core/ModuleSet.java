package co.callavan.xbackup.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Keeps the active modules in line with a desired set, by key. */
final class ModuleSet {

    private final Logger logger;
    private final Map<String, Module> active = new LinkedHashMap<>();

    ModuleSet(Logger logger) {
        this.logger = logger;
    }

    /**
     * Turns the active set to match: modules no longer desired turn off, new keys turn on, and keys
     * already active are kept as they are.
     */
    void sync(Map<String, Supplier<Module>> desired) {
        // Loops over a copy because keys are removed from active inside the loop; removing through
        // the live key set would throw ConcurrentModificationException. Unwanted modules all turn
        // off before any new one turns on.
        for (String key : Map.copyOf(active).keySet()) {
            if (!desired.containsKey(key)) {
                disable(key, active.remove(key));
            }
        }
        // New modules turn on in the desired map's iteration order. active is a LinkedHashMap, so
        // it keeps that order too.
        desired.forEach((key, supplier) -> {
            if (!active.containsKey(key)) {
                // Declared outside the try so that a module whose enable() throws can still be
                // disabled. It is put in active only after enable() returns, so a failed module
                // never counts as on.
                Module module = null;
                try {
                    module = supplier.get();
                    module.enable();
                    active.put(key, module);
                } catch (RuntimeException | LinkageError e) {
                    logger.log(Level.SEVERE, "Couldn't turn on " + key + "; it stays off", e);
                    if (module != null) {
                        disable(key, module);
                    }
                }
            }
        });
    }

    /** Turns everything off. */
    void clear() {
        // An empty desired map makes every active key unwanted, so each one is turned off in turn.
        sync(Map.of());
    }

    /** How many modules are on. */
    int size() {
        return active.size();
    }

    /**
     * A throwing disable() is logged and swallowed, so one bad module can't keep the others from
     * turning off.
     */
    private void disable(String key, Module module) {
        try {
            module.disable();
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Couldn't turn off " + key + " cleanly", e);
        }
    }
}

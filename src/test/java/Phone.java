import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * The phone the tests play on: MicroEmulator's emulator without a window (as
 * org.microemu.app.Headless sets it up), a 240x320 device and record stores in memory, made once
 * per JVM. Every start of GMIDlet loads the game's classes afresh, as a phone does when the
 * application is started again, so a restart keeps only what the record stores kept. The game is
 * read and driven through its own fields and key handlers, by reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = 42;
    static final int POUND = 35;

    private static Common emulator;

    private final ClassLoader game;

    /** What the start showed, in the order first seen: "splash", "loading" (the loading bar), "menu". */
    final Set<String> startScreens = new LinkedHashSet<>();

    private Phone(ClassLoader game) {
        this.game = game;
    }

    /** Sets up the emulator and its device once: enough for images and record stores. */
    static synchronized Common device() {
        if (emulator == null) {
            try {
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                emulator = (Common) field.get(new Headless());
                List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory",
                        "--appclassloader", "system", "--resizableDevice", "240", "320"));
                emulator.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                // The build's JAD, as --propertiesjad gives it: the MIDlet's properties.
                JadProperties jad = new JadProperties();
                try (InputStream in = new URL(Phone.class.getClassLoader().getResource("GMIDlet.class"),
                        "../bowling.jad").openStream()) {
                    jad.read(in);
                }
                field = Common.class.getDeclaredField("jad");
                field.setAccessible(true);
                field.set(emulator, jad);
            } catch (Exception e) {
                throw new IllegalStateException("MicroEmulator did not start", e);
            }
        }
        return emulator;
    }

    /** Starts GMIDlet on a phone whose record stores are empty. */
    static Phone firstStart() throws Exception {
        device();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return start();
    }

    /** Ends this run of the game and starts GMIDlet again on the same record stores. */
    Phone restart() throws Exception {
        quit();
        return start();
    }

    /** Stops what this run of the game left running: the game loop, the menu animation, sound. */
    void quit() {
        set("Game.thread", null);
        set("MenuBox.animThread", null);
        call(null, "GMIDlet.stopSound");
    }

    private static Phone start() throws Exception {
        URL classes = Phone.class.getClassLoader().getResource("GMIDlet.class");
        URL folder = new URL(classes, ".");
        // Child first for the game's classes, so every start gets their static state afresh.
        ClassLoader loader = new URLClassLoader(new URL[] {folder}, Phone.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    if (type == null && name.indexOf('.') < 0) {
                        try {
                            type = findClass(name);
                        } catch (ClassNotFoundException e) {
                            type = null;
                        }
                    }
                    return type != null ? type : super.loadClass(name, resolve);
                }
            }
        };
        Phone phone = new Phone(loader);
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        Class<?> midlet = loader.loadClass("GMIDlet");
        MIDletAccess previous = MIDletBridge.getMIDletAccess(device().getLauncher().getCurrentMIDlet());
        // startApp loads everything before it returns, so it runs on a thread of its own.
        Thread thread = new Thread(() -> {
            try {
                startMidlet.invoke(device(), midlet, previous);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "start GMIDlet");
        thread.setDaemon(true);
        thread.start();
        phone.await("the first menu", 30000, () -> {
            phone.noteStartScreen();
            return !thread.isAlive() && phone.get("GameCanvas.currentScreen") != null;
        });
        phone.noteStartScreen();
        return phone;
    }

    private void noteStartScreen() {
        try {
            noteScreen();
        } catch (RuntimeException e) {
            // the start changed the screen while it was looked at; the next look will do
        }
    }

    private void noteScreen() {
        Object id = get("GameCanvas.instance.screenId");
        if (id != null && (Integer) id == -3) {
            startScreens.add("splash");
        }
        Object items = get("GameCanvas.currentScreen.items");
        if (items != null) {
            boolean loader = false;
            for (Object item : (Iterable<?>) items) {
                loader |= (Integer) read(item, "kind") == 6;
            }
            startScreens.add(loader ? "loading" : "menu");
        }
    }

    /** The MIDlet the phone runs now: this game's GMIDlet, or MicroEmulator's launcher after an exit. */
    static MIDlet running() {
        return device().getLauncher().getCurrentMIDlet();
    }

    /** The phone sends the game to the background, as for a call: MicroEmulator pauses the MIDlet. */
    void leave() {
        MIDletBridge.getMIDletAccess((MIDlet) get("GameCanvas.midlet")).pauseApp();
    }

    /** Moves down to the row showing the label (an index of the language file's labels) and selects it. */
    void choose(int label) {
        for (int row = 0; !label(label).equals(focused()); row++) {
            if (row == 10) {
                throw new AssertionError("no row " + label(label) + " in " + screen());
            }
            press(DOWN);
        }
        press(SELECT);
    }

    /** The running game's state (Game.state), or -1 when no game runs. */
    int state() {
        Object game = get("Game.instance");
        return game == null ? -1 : (Integer) read(game, "state");
    }

    /** Presses and releases each key on the game's canvas. */
    void press(int... keys) {
        Object canvas = get("GameCanvas.instance");
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            call(canvas, "keyReleased", key);
        }
    }

    /** Holds a key down until the game has seen it (the condition), then lets it go. */
    void hold(int key, String what, BooleanSupplier seen) {
        Object canvas = get("GameCanvas.instance");
        call(canvas, "keyPressed", key);
        try {
            await(what, 5000, seen);
        } finally {
            call(canvas, "keyReleased", key);
        }
    }

    /**
     * Confirms in a game: select is held until the game has taken it (it clears the key itself after
     * a moment), then let go, and the game's next step waited for.
     */
    void confirm() {
        hold(SELECT, "the game to take select", () -> {
            Object game = get("Game.instance");
            return game == null || (Boolean) read(game, "confirmHeld") || ((Integer) read(game, "keys") & 1) == 0;
        });
        await("the game to act on select", 5000, () -> {
            Object game = get("Game.instance");
            return game == null || !(Boolean) read(game, "confirmHeld");
        });
    }

    /** Waits until the game is in the given state. */
    void awaitState(int state, long millis) {
        await("game state " + state, millis, () -> state() == state);
    }

    void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Object game = get("Game.instance");
                throw new AssertionError("timed out waiting for " + what + (game == null ? "" : " (game state "
                        + read(game, "state") + ", keys " + read(game, "keys") + ", paused " + read(game, "paused") + ")"));
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the current screen's rows, as its items draw them. */
    List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (Object item : (Iterable<?>) get("GameCanvas.currentScreen.items")) {
            String text = text(item);
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** The text of the focused row. */
    String focused() {
        Object item = get("GameCanvas.currentScreen.focusedItem");
        return item == null ? null : text(item);
    }

    private String text(Object item) {
        int kind = (Integer) read(item, "kind");
        Object value = read(item, "value");
        int index = (Integer) read(item, "index");
        int[] ids = (int[]) read(item, "indices");
        String[] labels = (String[]) get("GameCanvas.labels");
        if (kind == 7) {
            return ((String[]) value)[0].trim() + " " + ((String[]) value)[1];
        }
        if (kind == 8) {
            return String.join(" ", (String[]) value);
        }
        if (kind == 10) {
            return value.toString();
        }
        if (kind != 0 && kind != 1) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof String[]) {
            return ((String[]) value)[index];
        }
        if (ids != null) {
            return labels[ids[ids.length > 1 && index < ids.length ? index : 0]];
        }
        return null;
    }

    /** A game label by its index in the language file's first section. */
    String label(int index) {
        return ((String[]) get("GameCanvas.labels"))[index];
    }

    /**
     * A dotted path: a game class, then fields, static or not; "Game.instance.state" is the running
     * game's state.
     */
    Object get(String path) {
        String[] parts = path.split("\\.");
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            value = read(i == 1 ? type(parts[0]) : value, parts[i]);
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    int num(String path) {
        return ((Number) get(path)).intValue();
    }

    boolean flag(String path) {
        return (Boolean) get(path);
    }

    /** Sets a static field: "Class.field". */
    void set(String path, Object value) {
        int dot = path.indexOf('.');
        try {
            field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** Calls a method of the game: on target, or a static one named "Class.method" when target is null. */
    Object call(Object target, String method, Object... args) {
        Class<?> owner = target == null ? type(method.substring(0, method.indexOf('.'))) : target.getClass();
        String name = target == null ? method.substring(method.indexOf('.') + 1) : method;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(method, e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    private Class<?> type(String name) {
        try {
            return game.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A field of an object, or a static one of a class, whatever its access. */
    static Object read(Object from, String name) {
        try {
            Class<?> owner = from instanceof Class ? (Class<?>) from : from.getClass();
            Field field = field(owner, name);
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : from);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Sets a field of an object, whatever its access. */
    static void write(Object to, String name, Object value) {
        try {
            field(to.getClass(), name).set(to, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }
}

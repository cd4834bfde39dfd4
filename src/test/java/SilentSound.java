import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The phone's sound device in the tests, where the machine may have none: a mixer whose lines
 * take every sound MicroEmulator's players give them and play nothing.
 */
public class SilentSound extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line();
    }

    /** One object for the mixer and its lines: anything asked of it gets a neutral answer. */
    private static Object line() {
        Class<?>[] kinds = {Mixer.class, Clip.class, SourceDataLine.class};
        return Proxy.newProxyInstance(SilentSound.class.getClassLoader(), kinds, (self, method, args) -> {
            Class<?> type = method.getReturnType();
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getLine":
                    return line();
                case "write":
                    return args[2];
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "silent line";
                default:
                    break;
            }
            if (type == boolean.class) {
                return false;
            } else if (type == int.class) {
                return 0;
            } else if (type == long.class) {
                return 0L;
            } else if (type == float.class) {
                return 0f;
            } else if (type.isArray()) {
                return Array.newInstance(type.getComponentType(), 0);
            }
            return null;
        });
    }
}

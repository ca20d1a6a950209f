// Stand-in for the host (Fabric Loader); not the real code.
package net.fabricmc.loader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Java agent of the stand-in launcher: sets up Mixin with the mixin configs named by every fabric.mod.json on
 * the class path, then runs each application class through the Mixin transformer as it is loaded.
 */
public final class StandInAgent {
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/google/",
        "net/fabricmc/loader/", "io/netty/", "it/unimi/", "org/slf4j/", "org/junit/", "org/opentest4j/",
        "org/apiguardian/", "org/apache/maven/", "org/codehaus/", "org/jetbrains/", "org/intellij/", "kotlin/",
    };
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);
    private static final List<String> FAILURES = new ArrayList<>();
    private static volatile boolean installed;

    private StandInAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : StandInLoader.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT); // without DEFAULT no mixin applies, silently
        IMixinTransformer transformer = StandInMixinService.transformer();
        if (transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer to " + StandInMixinService.class.getName());
        }
        instrumentation.addTransformer(new Transformer(transformer));
        installed = true;
    }

    /** True once premain has run (the JVM was started with -javaagent:stubs.jar). */
    public static boolean installed() {
        return installed;
    }

    /** Classes whose mixin transformation failed so far (each was printed when it happened). */
    public static synchronized List<String> failures() {
        return List.copyOf(FAILURES);
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to phase " + phase, e);
        }
    }

    private static boolean skipped(String internalName) {
        for (String prefix : SKIPPED) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Test classes are no mixin targets; Mixin would refuse those in a mixin package (the mixin tests' own). */
    private static boolean testClass(ProtectionDomain domain) {
        return domain != null && domain.getCodeSource() != null
                && String.valueOf(domain.getCodeSource().getLocation()).endsWith("/test-classes/");
    }

    private record Transformer(IMixinTransformer mixin) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                byte[] bytes) {
            if (loader == null || loader == ClassLoader.getPlatformClassLoader() || name == null
                    || redefined != null || TRANSFORMING.get() || skipped(name) || testClass(domain)) {
                return null;
            }
            TRANSFORMING.set(true); // classes loaded while Mixin works pass untouched
            try {
                String dotted = name.replace('/', '.');
                byte[] result = mixin.transformClassBytes(dotted, dotted, bytes);
                return result == bytes ? null : result;
            } catch (Throwable t) {
                return fail(name.replace('/', '.'), bytes, t);
            } finally {
                TRANSFORMING.set(false);
            }
        }
    }

    /**
     * The JVM ignores what a ClassFileTransformer throws, so a failed class would load unmixed. Instead print the
     * error and hand back the class with a static initializer that throws, so its first use fails loudly.
     */
    private static byte[] fail(String name, byte[] bytes, Throwable error) {
        boolean first;
        synchronized (StandInAgent.class) {
            first = FAILURES.isEmpty();
            FAILURES.add(name);
        }
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (first) {
            System.err.println("[StandInAgent] MIXIN FAILURE while transforming " + name + ":");
            error.printStackTrace();
        } else {
            System.err.println("[StandInAgent] MIXIN FAILURE while transforming " + name + ": " + cause);
        }
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            node.methods.removeIf(method -> method.name.equals("<clinit>"));
            MethodNode clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            InsnList code = clinit.instructions;
            code.add(new TypeInsnNode(Opcodes.NEW, "java/lang/Error"));
            code.add(new InsnNode(Opcodes.DUP));
            String message = "Mixin could not transform " + name + " (printed when it loaded): " + cause;
            code.add(new LdcInsnNode(message.length() > 2000 ? message.substring(0, 2000) : message));
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/Error", "<init>", "(Ljava/lang/String;)V"));
            code.add(new InsnNode(Opcodes.ATHROW));
            node.methods.add(clinit);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            return null;
        }
    }
}

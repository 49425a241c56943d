/*
 * Moves OpenGL releases out of the finalizers of three Zephyr UI classes and into the client game
 * loop. In each class's finalize()V, the call that frees GL state (ResourceData.clear,
 * FrameBuffer.delete, or the TextureUtil texture release) is redirected to a static defer method
 * here. That method runs the release at once when a GL context is present and queues it otherwise.
 * A call to drain() is inserted at the start of a Minecraft method, and it replays the queued
 * releases once a context exists. The rewrite happens only when lwjgl3ifyRuntime() is true. The
 * queues are shared between the finalizer threads that fill them and the thread that runs drain().
 */
package dev.anarchy.fspatches.patches.asm.patches;

import dev.anarchy.fspatches.patches.asm.BasePatch;

import fr.paladium.zephyrui.lib.opengl.framebuffer.FrameBuffer;
import fr.paladium.zephyrui.lib.resource.dto.ResourceData;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.renderer.texture.TextureUtil;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ZephyrGlFinalizeSafePatch extends BasePatch {

    /**
     * This internal name is written into the injected call sites. Moving or renaming this class,
     * or changing the defer methods' names, static modifier or descriptors, makes the patched
     * classes fail to link at runtime.
     */
    private static final String SELF = "dev/anarchy/fspatches/patches/asm/patches/ZephyrGlFinalizeSafePatch";
    private static final String RESOURCE_DATA = "fr.paladium.zephyrui.lib.resource.dto.ResourceData";
    private static final String FRAME_BUFFER = "fr.paladium.zephyrui.lib.opengl.framebuffer.FrameBuffer";
    private static final String ASYNC_RESOURCE_LOCATION = "fr.paladium.zephyrui.lib.resource.vanilla.AsyncResourceLocation";
    private static final String MINECRAFT = "net.minecraft.client.Minecraft";
    private static final String RESOURCE_DATA_INTERNAL = "fr/paladium/zephyrui/lib/resource/dto/ResourceData";
    private static final String FRAME_BUFFER_INTERNAL = "fr/paladium/zephyrui/lib/opengl/framebuffer/FrameBuffer";
    private static final String TEXTURE_UTIL = "net/minecraft/client/renderer/texture/TextureUtil";
    /**
     * Each queue holds at most 8192 entries. Once a queue reaches that size, further releases of
     * that kind are dropped instead of queued.
     */
    private static final int CAP = 8192;

    // GL releases requested without a current context, replayed later by drain()
    private static final Queue<ResourceData> PENDING_CLEAR = new ConcurrentLinkedQueue<>();
    /**
     * Concurrent queues are used because the defer methods and drain() can run on different
     * threads at the same time.
     */
    private static final Queue<FrameBuffer> PENDING_DELETE = new ConcurrentLinkedQueue<>();
    private static final Queue<Integer> PENDING_TEXTURE = new ConcurrentLinkedQueue<>();

    /**
     * Each flag is set once and never reset, so only the first overflow and the first failure are
     * printed for the life of the JVM.
     */
    private static boolean loggedSkip = false;
    private static boolean loggedError = false;

    public static void deferClear(final ResourceData data) {
        if (data == null) {
            return;
        }
        // With a context, the release runs immediately. Any Throwable is caught and logged, so an
        // error never escapes into finalize().
        if (glContextPresent()) {
            try {
                data.clear();
            } catch (final Throwable t) {
                logError("ResourceData.clear", t);
            }
            return;
        }
        // When the queue is full, the resource is dropped and its GL object is never freed by this
        // path.
        if (PENDING_CLEAR.size() >= CAP) {
            logSkip();
            return;
        }
        PENDING_CLEAR.add(data);
    }

    public static void deferDelete(final FrameBuffer framebuffer) {
        if (framebuffer == null) {
            return;
        }
        if (glContextPresent()) {
            try {
                framebuffer.delete();
            } catch (final Throwable t) {
                logError("FrameBuffer.delete", t);
            }
            return;
        }
        if (PENDING_DELETE.size() >= CAP) {
            logSkip();
            return;
        }
        PENDING_DELETE.add(framebuffer);
    }

    public static void deferTextureDelete(final int textureId) {
        // A texture id of -1 is treated as no texture and ignored, which also keeps it out of the
        // queue.
        if (textureId == -1) {
            return;
        }
        if (glContextPresent()) {
            try {
                TextureUtil.func_147942_a(textureId);
            } catch (final Throwable t) {
                logError("TextureUtil.deleteTexture", t);
            }
            return;
        }
        if (PENDING_TEXTURE.size() >= CAP) {
            logSkip();
            return;
        }
        // The id is autoboxed into an Integer for the queue, and drain() unboxes it again when it
        // calls the release.
        PENDING_TEXTURE.add(textureId);
    }

    public static void drain() {
        // The emptiness check comes first so the common case skips the context query. When there
        // is no context, the queued entries stay for a later call.
        if (PENDING_CLEAR.isEmpty() && PENDING_DELETE.isEmpty() && PENDING_TEXTURE.isEmpty()) {
            return;
        }
        if (!glContextPresent()) {
            return;
        }

        ResourceData data;
        // Each queue is polled until it returns null, so entries added by another thread during
        // the drain are handled in the same pass. The order is clears, then framebuffer deletes,
        // then textures.
        while ((data = PENDING_CLEAR.poll()) != null) {
            try {
                data.clear();
            } catch (final Throwable t) {
                logError("drain clear", t);
            }
        }

        FrameBuffer framebuffer;
        while ((framebuffer = PENDING_DELETE.poll()) != null) {
            try {
                framebuffer.delete();
            } catch (final Throwable t) {
                logError("drain delete", t);
            }
        }

        Integer textureId;
        while ((textureId = PENDING_TEXTURE.poll()) != null) {
            try {
                TextureUtil.func_147942_a(textureId);
            } catch (final Throwable t) {
                logError("drain texture", t);
            }
        }
    }

    private static void logSkip() {
        if (loggedSkip) {
            return;
        }
        loggedSkip = true;
        System.out.println("[FSASM] ZephyrGlFinalizeSafePatch : file pleine (" + CAP + "), suppressions GL abandonnées jusqu'au prochain vidage.");
    }

    private static void logError(final String what, final Throwable t) {
        if (loggedError) {
            return;
        }
        loggedError = true;
        System.out.println("[FSASM] ZephyrGlFinalizeSafePatch : échec " + what + " — " + t);
    }

    @Override
    public byte[] transform(final String name, final String transformedName, final byte[] basicClass) {
        if (basicClass == null) {
            return null;
        }

        if (!RESOURCE_DATA.equals(transformedName) && !FRAME_BUFFER.equals(transformedName) && !ASYNC_RESOURCE_LOCATION.equals(transformedName)
                && !MINECRAFT.equals(transformedName)) {
            return basicClass;
        }

        // Outside that runtime every target is returned unchanged, Minecraft included. In that
        // case drain() is never wired in and the finalizers keep their direct calls.
        if (!lwjgl3ifyRuntime()) {
            return basicClass;
        }

        final ClassNode node = new ClassNode();
        new ClassReader(basicClass).accept(node, 0);

        boolean patched = false;

        for (final MethodNode method : node.methods) {
            // The game loop replays, once a frame, the releases deferred without a GL context
            if (MINECRAFT.equals(transformedName) && "func_71411_J".equals(method.name) && "()V".equals(method.desc)) {
                // insert() with no anchor places the call before the first instruction, so it runs
                // on every entry to the method. It takes nothing from the stack and leaves nothing
                // on it.
                method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, SELF, "drain", "()V", false));
                patched = true;
                continue;
            }

            // Only the no-argument finalize() of each target class is searched, so calls in any
            // other method keep their original form.
            if (!"finalize".equals(method.name) || !"()V".equals(method.desc)) {
                continue;
            }

            for (final AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode)) {
                    continue;
                }

                final MethodInsnNode call = (MethodInsnNode) insn;

                if (RESOURCE_DATA.equals(transformedName)
                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && RESOURCE_DATA_INTERNAL.equals(call.owner)
                        && "clear".equals(call.name) && "()V".equals(call.desc)) {

                    // The swap is stack-neutral: the ResourceData receiver already on the stack
                    // becomes the single argument of deferClear, and both calls return void.
                    method.instructions.set(call, new MethodInsnNode(
                            Opcodes.INVOKESTATIC, SELF, "deferClear", "(L" + RESOURCE_DATA_INTERNAL + ";)V", false));
                    patched = true;

                } else if (FRAME_BUFFER.equals(transformedName)
                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && FRAME_BUFFER_INTERNAL.equals(call.owner)
                        && "delete".equals(call.name) && "()V".equals(call.desc)) {

                    // The same receiver-to-argument swap as above, with the FrameBuffer on the
                    // stack passed to deferDelete.
                    method.instructions.set(call, new MethodInsnNode(
                            Opcodes.INVOKESTATIC, SELF, "deferDelete", "(L" + FRAME_BUFFER_INTERNAL + ";)V", false));
                    patched = true;

                } else if (ASYNC_RESOURCE_LOCATION.equals(transformedName)
                        && call.getOpcode() == Opcodes.INVOKESTATIC
                        && TEXTURE_UTIL.equals(call.owner)
                        && "func_147942_a".equals(call.name) && "(I)V".equals(call.desc)) {

                    // The descriptor (I)V is identical, so the texture id already pushed is passed
                    // straight through.
                    method.instructions.set(call, new MethodInsnNode(
                            Opcodes.INVOKESTATIC, SELF, "deferTextureDelete", "(I)V", false));
                    patched = true;
                }
            }
        }

        if (!patched) {
            return basicClass;
        }

        System.out.println("[FSASM] ZephyrGlFinalizeSafePatch applied to " + transformedName);
        // Only COMPUTE_MAXS is used. Each edit keeps the stack shape the same at every point, so
        // the frames kept by ClassReader stay valid and need no rebuild.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}

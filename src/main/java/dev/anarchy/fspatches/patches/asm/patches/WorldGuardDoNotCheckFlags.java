/*
 * Replaces the bodies of three methods on one utility class so they no longer consult WorldGuard
 * flags. The StateFlag checkFlag returns its own boolean argument, the SetFlag checkFlag always
 * returns true, and getStates returns null. Methods are picked by name plus exact descriptor, so
 * overloads with other signatures keep their code. Each matched body is cleared together with its
 * exception table and refilled with a two-instruction stub, and the class is rewritten only if at
 * least one method matched.
 */
package dev.anarchy.fspatches.patches.asm.patches;

import dev.anarchy.fspatches.patches.asm.BasePatch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WorldGuardDoNotCheckFlags extends BasePatch {

    public static final String TARGET = "fr.paladium.palaforgeutils.lib.bukkit.WorldGuardUtils";
    /**
     * These descriptors must match the target byte for byte. If any parameter type differs, that
     * method keeps its original body and nothing reports it.
     */
    private static final String CHECK_FLAG_STATE = "(Lnet/minecraft/world/World;DDDLcom/sk89q/worldguard/protection/flags/StateFlag;Z)Z";
    private static final String CHECK_FLAG_SET = "(Lnet/minecraft/world/World;DDDLcom/sk89q/worldguard/protection/flags/SetFlag;Ljava/lang/Object;)Z";
    private static final String GET_STATES = "(Lnet/minecraft/world/World;DDDLcom/sk89q/worldguard/protection/flags/SetFlag;)Ljava/util/Set;";

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        if (basicClass == null) {
            return null;
        }

        if (!TARGET.equals(transformedName)) {
            return basicClass;
        }

        ClassNode node = new ClassNode();
        new ClassReader(basicClass).accept(node, 0);

        boolean patched = false;
        for (MethodNode method : node.methods) {
            if (method.name.equals("checkFlag") && method.desc.equals(CHECK_FLAG_STATE)) {
                method.instructions.clear();
                // Handlers point at labels in the list that was just cleared, so keeping them
                // would leave the class referring to code that no longer exists.
                method.tryCatchBlocks.clear();

                // Return the boolean default argument (local slot 8)
                InsnList insn = new InsnList();
                // Slot 8 holds only for a static method. World takes slot 0, the three doubles
                // take two slots each (1 to 6), and the StateFlag takes 7, which leaves the
                // boolean at 8. An instance method would shift it to 9.
                insn.add(new VarInsnNode(Opcodes.ILOAD, 8));
                insn.add(new InsnNode(Opcodes.IRETURN));
                method.instructions.add(insn);
                patched = true;
                continue;
            }

            if (method.name.equals("checkFlag") && method.desc.equals(CHECK_FLAG_SET)) {
                method.instructions.clear();
                method.tryCatchBlocks.clear();

                InsnList insn = new InsnList();
                // The stub ignores every argument and reports the check as passed for any world,
                // position, flag or value.
                insn.add(new InsnNode(Opcodes.ICONST_1));
                insn.add(new InsnNode(Opcodes.IRETURN));
                method.instructions.add(insn);
                patched = true;
                continue;
            }

            if (method.name.equals("getStates") && method.desc.equals(GET_STATES)) {
                method.instructions.clear();
                method.tryCatchBlocks.clear();

                InsnList insn = new InsnList();
                // Callers of this overload receive null instead of a Set.
                insn.add(new InsnNode(Opcodes.ACONST_NULL));
                insn.add(new InsnNode(Opcodes.ARETURN));
                method.instructions.add(insn);
                patched = true;
            }
        }

        if (!patched) {
            return basicClass;
        }

        System.out.println("[Fspatches] WorldGuardUtils flag checks disabled");

        // COMPUTE_MAXS shrinks the stack limit to fit the one-value stubs, and COMPUTE_FRAMES
        // rebuilds frames for the new branch-free bodies.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}

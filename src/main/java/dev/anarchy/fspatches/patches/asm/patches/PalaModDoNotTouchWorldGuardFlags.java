/*
 * Rewrites the bytecode of a fixed set of PalaMod classes so that none of their methods reads a
 * static field declared on WorldGuard's DefaultFlag class. Each matching class is parsed into a
 * tree, and every GETSTATIC with that owner is swapped in place for ACONST_NULL. The class is
 * re-emitted only when at least one swap happened, and every other class passes through byte for
 * byte.
 */
package dev.anarchy.fspatches.patches.asm.patches;

import dev.anarchy.fspatches.patches.asm.BasePatch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class PalaModDoNotTouchWorldGuardFlags extends BasePatch {

    private static final String FLAG_OWNER = "com/sk89q/worldguard/protection/flags/DefaultFlag";

    /**
     * These are matched against the dotted transformedName, not the slash-separated internal form,
     * and a class missing from this set is returned unchanged.
     */
    private static final Set<String> TARGETS = new HashSet<>(Arrays.asList(
        "fr.paladium.palamod.modules.paladium.common.events.PlayerHandler",
        "fr.paladium.palamod.modules.hunter.items.ItemCaptureStone",
        "fr.paladium.palamod.modules.hunter.events.EventsManagerServer",
        "fr.paladium.palamod.modules.luckyblock.blocks.BlockBlazeAndSteelFire",
        "fr.paladium.palamod.modules.luckyblock.events.EventsManager",
        "fr.paladium.palamod.modules.back2future.ModEnchantments"
    ));

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        if (basicClass == null) {
            return null;
        }

        if (!TARGETS.contains(transformedName)) {
            return basicClass;
        }

        ClassNode node = new ClassNode();
        new ClassReader(basicClass).accept(node, 0);

        boolean patched = false;

        for (MethodNode method : node.methods) {
            // toArray() takes a snapshot of the list, so replacing the current node with set()
            // does not disturb the iteration.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn.getOpcode() != Opcodes.GETSTATIC || !(insn instanceof FieldInsnNode)) {
                    continue;
                }

                FieldInsnNode field = (FieldInsnNode) insn;
                // Only the owner is compared, so a read of any field name or type on DefaultFlag
                // matches. GETSTATIC of a reference and ACONST_NULL each push one reference, so
                // the stack depth after the swap is unchanged.
                if (!FLAG_OWNER.equals(field.owner)) {
                    continue;
                }

                // Every static read of a DefaultFlag field becomes a null reference
                method.instructions.set(insn, new InsnNode(Opcodes.ACONST_NULL));
                patched = true;
            }
        }

        if (!patched) {
            return basicClass;
        }

        System.out.println("[Fspatches] Removed WorldGuard DefaultFlag access in " + transformedName);

        // COMPUTE_FRAMES rebuilds the stack map frames, because slots that used to receive a
        // flag-typed value now receive null.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}

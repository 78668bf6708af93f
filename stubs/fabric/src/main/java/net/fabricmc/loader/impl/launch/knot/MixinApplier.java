// Stand-in for the Fabric loader's mixin support: merges a mixin class into its target with ASM. Handles
// what server mods use: @Shadow members (left to the target), @Unique and plain fields and methods (copied),
// and @Inject handlers at HEAD or RETURN (copied and called with the target's arguments and a CallbackInfo).
package net.fabricmc.loader.impl.launch.knot;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class MixinApplier implements Opcodes {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    private MixinApplier() {}

    static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** The internal names of the classes a mixin's @Mixin names. */
    static List<String> targets(ClassNode mixin) {
        AnnotationNode m = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        if (m == null) throw new IllegalArgumentException(mixin.name + " has no @Mixin");
        List<String> out = new ArrayList<>();
        for (Object v : values(m, "value")) out.add(((Type) v).getInternalName());
        for (Object v : values(m, "targets")) out.add(((String) v).replace('.', '/'));
        return out;
    }

    /** The target class with the mixins merged in. */
    static byte[] apply(byte[] target, List<ClassNode> mixins) {
        ClassNode t = read(target);
        for (ClassNode m : mixins) merge(t, m);
        // Inserted code is straight-line on an unchanged stack, so the existing stack map frames stay valid.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        t.accept(w);
        return w.toByteArray();
    }

    private static void merge(ClassNode t, ClassNode m) {
        SimpleRemapper remap = new SimpleRemapper(m.name, t.name);
        for (FieldNode f : m.fields) {
            if (annotation(f.visibleAnnotations, f.invisibleAnnotations, SHADOW) == null) {
                t.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
            }
        }
        for (MethodNode h : m.methods) {
            // Constructors and static initializers of the mixin are skipped, so a mixin field
            // keeps only a constant value from its declaration. Mixin itself merges the mixin's
            // field initializers into the target's constructors.
            if (h.name.startsWith("<") || annotation(h.visibleAnnotations, h.invisibleAnnotations, SHADOW) != null) {
                continue;
            }
            MethodNode copy = new MethodNode(h.access, h.name, h.desc, h.signature, h.exceptions.toArray(new String[0]));
            h.accept(new MethodRemapper(copy, remap));
            t.methods.add(copy);
            AnnotationNode inject = annotation(h.visibleAnnotations, h.invisibleAnnotations, INJECT);
            if (inject == null) continue;
            for (Object method : values(inject, "method")) {
                for (Object at : values(inject, "at")) {
                    String where = (String) values((AnnotationNode) at, "value").get(0);
                    inject(t, target(t, (String) method), copy, where);
                }
            }
        }
    }

    private static MethodNode target(ClassNode t, String spec) {
        for (MethodNode mn : t.methods) {
            if (spec.equals(mn.name) || spec.equals(mn.name + mn.desc)) return mn;
        }
        throw new IllegalArgumentException("No method " + spec + " in " + t.name);
    }

    private static void inject(ClassNode t, MethodNode target, MethodNode handler, String at) {
        if (at.equals("HEAD")) {
            target.instructions.insert(call(t, target, handler, false));
        } else if (at.equals("RETURN")) {
            for (AbstractInsnNode insn : target.instructions.toArray()) {
                if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                    target.instructions.insertBefore(insn, call(t, target, handler, true));
                }
            }
        } else {
            // Only HEAD and RETURN are handled here. Mixin also accepts other points, such as TAIL
            // and INVOKE, which make this method throw.
            throw new IllegalArgumentException("Unsupported injection point " + at + " in " + handler.name);
        }
    }

    /**
     * Code that makes the callback info and calls the handler. At a return the returned value is on the
     * stack; it is kept there and handed to the CallbackInfoReturnable.
     */
    private static InsnList call(ClassNode t, MethodNode target, MethodNode handler, boolean atReturn) {
        boolean isStatic = (target.access & ACC_STATIC) != 0;
        Type[] args = Type.getArgumentTypes(target.desc);
        Type ret = Type.getReturnType(target.desc);
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        String info = handlerArgs[handlerArgs.length - 1].getInternalName();
        int slot = target.maxLocals;
        InsnList l = new InsnList();
        l.add(new TypeInsnNode(NEW, info));
        l.add(new InsnNode(DUP));
        l.add(new LdcInsnNode(target.name));
        // The callback info is always made with cancellable false, and nothing checks it after the
        // handler returns, so a handler can never end the target method early. Mixin passes the
        // @Inject cancellable flag and returns from the target when a cancellable callback is
        // cancelled.
        l.add(new InsnNode(ICONST_0));
        if (atReturn && ret.getSort() != Type.VOID && info.equals(CIR)) {
            // value, ci, ci -> ci, ci, value (the value stays below for the return)
            int value = slot;
            slot += ret.getSize();
            l.insert(new VarInsnNode(ret.getOpcode(ISTORE), value));
            l.insert(new InsnNode(ret.getSize() == 2 ? DUP2 : DUP));
            l.add(new VarInsnNode(ret.getOpcode(ILOAD), value));
            boolean primitive = ret.getSort() < Type.ARRAY;
            l.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>",
                    "(Ljava/lang/String;Z" + (primitive ? ret.getDescriptor() : "Ljava/lang/Object;") + ")V"));
        } else {
            l.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V"));
        }
        int ci = slot;
        l.add(new VarInsnNode(ASTORE, ci));
        if ((handler.access & ACC_STATIC) == 0) l.add(new VarInsnNode(ALOAD, 0));
        if (handlerArgs.length > 1) {
            int local = isStatic ? 0 : 1;
            for (Type a : args) {
                l.add(new VarInsnNode(a.getOpcode(ILOAD), local));
                local += a.getSize();
            }
        }
        l.add(new VarInsnNode(ALOAD, ci));
        int op = (handler.access & ACC_STATIC) != 0 ? INVOKESTATIC : (handler.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        l.add(new MethodInsnNode(op, t.name, handler.name, handler.desc));
        target.maxLocals = slot + 1;
        return l;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    /** An annotation value as a list (a single value becomes a list of one); empty when absent. */
    private static List<Object> values(AnnotationNode a, String name) {
        if (a.values == null) return List.of();
        for (int i = 0; i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(name)) {
                Object v = a.values.get(i + 1);
                return v instanceof List<?> list ? new ArrayList<>(list) : List.of(v);
            }
        }
        return List.of();
    }
}

/*
 * Copies a jar entry by entry into a new jar; the input and output paths are the first and second
 * program arguments. Each .class entry passes through ASM: a ClassRemapper moves the shaded
 * com/intellij names to their plain package. A method visitor then swaps every call named
 * reportRemovedError for a POP2, and a ClassWriter produces the new bytes. Every other entry is
 * copied byte for byte under the same name.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Build tool: makes kotlin-android-extensions 1.9.22 loadable by the unshaded compiler that kotlin-maven-plugin runs.
 * Maps org/jetbrains/kotlin/com/intellij/X to com/intellij/X and drops the "plug-in removed" error call, so that
 * registerProjectComponents goes on to register the synthetic view extensions. Usage: java PatchPlugin in.jar out.jar
 */
public class PatchPlugin {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // The prefix "org/jetbrains/kotlin/" is 21 characters long, so
                // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement. Every other name comes back unchanged.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring(21) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // With flags 0 the writer computes neither max stack nor frames, so the values
                    // read from the class are kept as they are.
                    ClassWriter writer = new ClassWriter(0);
                    ClassVisitor patcher = new ClassVisitor(Opcodes.ASM9, writer) {
                        @Override
                        public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                            return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, ex)) {
                                @Override
                                public void visitMethodInsn(int op, String owner, String method, String d, boolean itf) {
                                    // The match is on the name alone, for any owner or descriptor.
                                    // POP2 drops two stack slots where the call stood, so the
                                    // stack ends as the call would leave it only when the call
                                    // takes two slots and returns nothing.
                                    if (method.equals("reportRemovedError")) {
                                        super.visitInsn(Opcodes.POP2);
                                    } else {
                                        super.visitMethodInsn(op, owner, method, d, itf);
                                    }
                                }
                            };
                        }
                    };
                    // The remapper wraps the patcher, so names are already mapped when the patcher
                    // and the writer see them.
                    new ClassReader(bytes).accept(new ClassRemapper(patcher, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // The fresh entry carries only the name, so its size and CRC come from the
                // rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}

/*
 * Uses ASM's ClassWriter to emit two classes. startClass sets the version, the access flags and
 * the inner-class record that links Adapter and ViewHolder, each method is written as raw
 * instructions, and endMethod lets COMPUTE_MAXS fill in the stack and local sizes. The adapter's
 * onCreateViewHolder constructs ViewHolder by name, so both classes must be loadable together.
 */
package mono.android;

import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACC_SUPER;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.BIPUSH;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.ICONST_0;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.V1_6;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

/**
 * The class bytes of the layout renderer's RecyclerView adapter and of its view holder. They are
 * built at run time because they extend the RecyclerView classes of the project's own jars. The
 * adapter shows the item layout that the renderer gives it (setLayoutId) ITEM_COUNT times.
 */
public class RecyclerViewHelper {
	/**
	 * These are internal names written with slashes, as class files use them; the $ marks
	 * ViewHolder as nested in Adapter.
	 */
	static final String ADAPTER = "com/android/layoutlib/bridge/android/support/Adapter";
	static final String VIEW_HOLDER = ADAPTER + "$ViewHolder";
	static final String RECYCLER_ADAPTER = "android/support/v7/widget/RecyclerView$Adapter";
	static final String RECYCLER_VIEW_HOLDER = "android/support/v7/widget/RecyclerView$ViewHolder";
	/**
	 * It is pushed with BIPUSH, so it must stay within a signed byte, -128 to 127.
	 */
	static final int ITEM_COUNT = 10;

	static ClassWriter startClass (String name, String superName) {
		// COMPUTE_MAXS makes ASM work out max stack and locals, which is why endMethod passes
		// zeros; stack map frames are not computed, and version 1.6 class files do not require
		// them.
		ClassWriter writer = new ClassWriter (ClassWriter.COMPUTE_MAXS);
		writer.visit (V1_6, ACC_PUBLIC | ACC_SUPER, name, null, superName, null);
		// Both classes carry the same InnerClasses entry, so the nesting reads the same from
		// either side.
		writer.visitInnerClass (VIEW_HOLDER, ADAPTER, "ViewHolder", ACC_PUBLIC | ACC_STATIC);
		return writer;
	}

	static void endMethod (MethodVisitor method) {
		method.visitMaxs (0, 0);
		method.visitEnd ();
	}

	/**
	 * public class Adapter extends RecyclerView.Adapter {
	 *     private int mLayoutId;
	 *     public void setLayoutId (int id) { mLayoutId = id; }
	 *     public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
	 *         return new ViewHolder (LayoutInflater.from (parent.getContext ()).inflate (mLayoutId, parent, false));
	 *     }
	 *     public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) { }
	 *     public int getItemCount () { return ITEM_COUNT; }
	 * }
	 */
	public static byte[] getAdapterClass () {
		ClassWriter writer = startClass (ADAPTER, RECYCLER_ADAPTER);
		// The field has no initial value, so it is 0 until setLayoutId runs.
		writer.visitField (ACC_PRIVATE, "mLayoutId", "I", null, null).visitEnd ();

		MethodVisitor method = writer.visitMethod (ACC_PUBLIC, "<init>", "()V", null, null);
		// The constructor loads this and calls the superclass's no-argument constructor.
		method.visitVarInsn (ALOAD, 0);
		method.visitMethodInsn (INVOKESPECIAL, RECYCLER_ADAPTER, "<init>", "()V", false);
		method.visitInsn (RETURN);
		endMethod (method);

		method = writer.visitMethod (ACC_PUBLIC, "setLayoutId", "(I)V", null, null);
		// Local 0 is this and local 1 is the int argument, which is stored into mLayoutId.
		method.visitVarInsn (ALOAD, 0);
		method.visitVarInsn (ILOAD, 1);
		method.visitFieldInsn (PUTFIELD, ADAPTER, "mLayoutId", "I");
		method.visitInsn (RETURN);
		endMethod (method);

		method = writer.visitMethod (ACC_PUBLIC, "onCreateViewHolder", "(Landroid/view/ViewGroup;I)L" + RECYCLER_VIEW_HOLDER + ";", null, null);
		// NEW and DUP leave two references: the ViewHolder constructor consumes one and the other
		// is returned.
		method.visitTypeInsn (NEW, VIEW_HOLDER);
		method.visitInsn (DUP);
		method.visitVarInsn (ALOAD, 1);
		// The stack is built in the order of inflate's arguments: the LayoutInflater from the
		// parent's context, then mLayoutId, the parent, and 0 for false so the view is not
		// attached to the parent.
		method.visitMethodInsn (INVOKEVIRTUAL, "android/view/ViewGroup", "getContext", "()Landroid/content/Context;", false);
		method.visitMethodInsn (INVOKESTATIC, "android/view/LayoutInflater", "from", "(Landroid/content/Context;)Landroid/view/LayoutInflater;", false);
		method.visitVarInsn (ALOAD, 0);
		method.visitFieldInsn (GETFIELD, ADAPTER, "mLayoutId", "I");
		method.visitVarInsn (ALOAD, 1);
		method.visitInsn (ICONST_0);
		method.visitMethodInsn (INVOKEVIRTUAL, "android/view/LayoutInflater", "inflate", "(ILandroid/view/ViewGroup;Z)Landroid/view/View;", false);
		method.visitMethodInsn (INVOKESPECIAL, VIEW_HOLDER, "<init>", "(Landroid/view/View;)V", false);
		method.visitInsn (ARETURN);
		endMethod (method);

		// The empty bind leaves every item exactly as it was inflated.
		method = writer.visitMethod (ACC_PUBLIC, "onBindViewHolder", "(L" + RECYCLER_VIEW_HOLDER + ";I)V", null, null);
		method.visitInsn (RETURN);
		endMethod (method);

		method = writer.visitMethod (ACC_PUBLIC, "getItemCount", "()I", null, null);
		// The count is a constant and is not tied to any data.
		method.visitIntInsn (BIPUSH, ITEM_COUNT);
		method.visitInsn (IRETURN);
		endMethod (method);

		writer.visitEnd ();
		return writer.toByteArray ();
	}

	/**
	 * public static class ViewHolder extends RecyclerView.ViewHolder {
	 *     public ViewHolder (View view) { super (view); }
	 * }
	 */
	public static byte[] getViewHolder () {
		ClassWriter writer = startClass (VIEW_HOLDER, RECYCLER_VIEW_HOLDER);
		// The constructor only passes the view on to the (View) constructor of
		// RecyclerView.ViewHolder; local 0 is this and local 1 is the view.
		MethodVisitor method = writer.visitMethod (ACC_PUBLIC, "<init>", "(Landroid/view/View;)V", null, null);
		method.visitVarInsn (ALOAD, 0);
		method.visitVarInsn (ALOAD, 1);
		method.visitMethodInsn (INVOKESPECIAL, RECYCLER_VIEW_HOLDER, "<init>", "(Landroid/view/View;)V", false);
		method.visitInsn (RETURN);
		endMethod (method);
		writer.visitEnd ();
		return writer.toByteArray ();
	}
}

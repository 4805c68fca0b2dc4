package is.leap.android.core.data.model;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewNode {

	public final List<ViewNode> children;

	/**
	 * Held weakly so the node does not keep a detached view alive.
	 */
	public final WeakReference<View> viewRef;
	/**
	 * Bounds are left null by the constructors and filled in later.
	 */
	public Rect bounds;
	public Rect globalBounds;

	public ViewNode(View view, List<ViewNode> children){
		this.viewRef = new WeakReference<>(view);
		this.children = children;
	}

	public ViewNode(View view){
		this.viewRef = new WeakReference<>(view);
		this.children = null;
	}


	/**
	 * Important: Use this method immediately and don't share reference.
	 * The view is weakly held and may have been garbage collected, so this can return null.
	 */
	public View getView(){
		return viewRef.get();
	}
}

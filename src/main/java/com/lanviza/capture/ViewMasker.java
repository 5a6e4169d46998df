/*
 * Draws a set of root views onto one canvas at their screen positions after temporarily changing
 * the live hierarchy so the drawing hides sensitive content and includes content a plain View.draw
 * leaves out. For each root, drawView moves the canvas to the view's screen location and
 * collectMasks applies each change while recording a Restorer for it. The changes include stub
 * layers for surface, texture and web views inserted after the originals, transparent text for
 * password or edit fields and zero alpha for hidden ids. The view is then drawn and every recorded
 * change is undone. draw can run this inside a CanvasLayer and appends the ads found in each root
 * to the shared adInfos list.
 */
package com.lanviza.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.capture.CanvasLayer;
import com.lanviza.screen.capture.layers.GlLayer;
import com.lanviza.screen.capture.layers.RestoreLayer;
import com.lanviza.screen.capture.layers.Restorer;
import com.lanviza.screen.capture.layers.SurfaceLayer;
import com.lanviza.screen.capture.layers.TextMask;
import com.lanviza.screen.capture.layers.TextureLayer;
import com.lanviza.screen.capture.layers.ViewHider;
import com.lanviza.screen.capture.layers.WebViewLayer;
import com.lanviza.util.StringTable;
import com.lanviza.util.ViewMask;
import com.lanviza.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewMasker {

	/**
	 * A fully transparent colour; masked text is drawn in it so the characters leave no pixels.
	 */
	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);
	/**
	 * Both bits are required by the masked-text check. Text class 0x1 plus password variation 0x80
	 * gives 0x81, and a visible-password field with type 0x91 also matches because 0x91 & 0x81 is
	 * 0x81.
	 */
	private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	private final Canvas canvas;
	private final List<View> views;
	private final List<ViewMask> adInfos;
	private final HiddenViewRegistry viewFilter;
	private final CaptureOptions settings;

	public ViewMasker(final Canvas canvas, List<View> views, List<ViewMask> adInfos, HiddenViewRegistry viewFilter, CaptureOptions settings) {
		this.canvas = canvas;
		this.views = views;
		this.adInfos = adInfos;
		this.viewFilter = viewFilter;
		this.settings = settings;
	}

	private void drawView(Canvas canvas, HiddenViewRegistry hidden, View view) {
		// A root whose own id is hidden is skipped entirely; hidden views nested inside a drawn
		// root are handled in collectMasks.
		if (hidden.isIdHidden(view)) {
			return;
		}

		int[] location = new int[2];
		// setMatrix replaces the whole matrix, so each root is offset only by its own screen
		// location and offsets from earlier roots do not add up.
		final Matrix m = new Matrix();
		view.getLocationOnScreen(location);
		m.setTranslate(location[0], location[1]);
		canvas.setMatrix(m);
		final MaskRestore actions = collectMasks(view, hidden, null);

		// The finally block undoes the masks even if drawing throws, so the live UI is never left
		// with stubs, transparent text or hidden views.
		try {
			view.draw(canvas);
		} finally {
			restoreMasks(actions);
		}
	}

	/**
	 * Restorers run in the order they were recorded.
	 */
	private void restoreMasks(MaskRestore actions) {
		for (Restorer a : actions.actions) {
			a.restore();
		}
	}

	/**
	 * Every change to the hierarchy is made here and recorded in the returned MaskRestore; the
	 * callback parameter is not read.
	 */
	private MaskRestore collectMasks(View view, HiddenViewRegistry hidden, CaptureCallback callback) {
		MaskRestore actions = new MaskRestore();

		// retrieve surfaceviews
		List<SurfaceView> surfaceViews = ViewUtils.findViewsByClass(view, SurfaceView.class);
		for (SurfaceView sv : surfaceViews) {

			if (hidden.isIdHidden(sv)) {
				continue;
			}


			// A surface view that normally skips drawing is switched to draw, and SurfaceLayer
			// records it so the original flag can be reinstated afterwards.
			if (sv.willNotDraw()) {
				sv.setWillNotDraw(false);
				SurfaceLayer action = new SurfaceLayer(sv);
				actions.actions.add(action);
			}

			ViewGroup parent = (ViewGroup) sv.getParent();
			if (sv instanceof GLSurfaceView) {
				int position = ViewUtils.indexInParent(sv);
				GLSurfaceView glStub = new GlLayer(sv.getContext(), (GLSurfaceView) sv);
				glStub.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				glStub.invalidate();
				glStub.setWillNotDraw(false);
				// Inserted at position + 1 so the stub is drawn right after the original and
				// covers it with the rendered content.
				parent.addView(glStub, position + 1);
				RestoreLayer action = new RestoreLayer(glStub);
				actions.actions.add(action);
			}

			if (sv.getClass().getName().equals(StringTable.GL_VIEW_CLASS_NAME)) {
				int index = ViewUtils.indexInParent(sv);
				final GlLayer stub = new GlLayer(sv.getContext());
				// This stub is given no source view, unlike the GLSurfaceView stub above.
				stub.setSource(null);
				stub.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				parent.addView(stub, index + 1);
				stub.invalidate();
				RestoreLayer action = new RestoreLayer(stub);
				actions.actions.add(action);
			}
		}

		// retrieve texture views, API >= 14 only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<TextureView> textureViews = ViewUtils.findViewsByClass(view, TextureView.class);

			for (TextureView tv : textureViews) {

				if (hidden.isIdHidden(tv)) {
					continue;
				}

				ViewGroup parent = (ViewGroup) tv.getParent();
				int position = ViewUtils.indexInParent(tv);
				TextureLayer textureStub = new TextureLayer(tv.getContext());
				textureStub.setSource(tv);
				textureStub.layout(tv.getLeft(), tv.getTop(), tv.getRight(), tv.getBottom());
				parent.addView(textureStub, position + 1);
				textureStub.invalidate();

				RestoreLayer action = new RestoreLayer(textureStub);
				actions.actions.add(action);
			}
		}

		// retrieve webviews
		List<WebView> webViews = ViewUtils.findViewsByClass(view, WebView.class);
		for (WebView wv : webViews) {
			if (hidden.isIdHidden(wv)) {
				continue;
			}

			ViewGroup parent = (ViewGroup) wv.getParent();
			int position = ViewUtils.indexInParent(wv);
			WebViewLayer webViewStub = new WebViewLayer(wv.getContext());
			webViewStub.setSource(wv);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// The scroll offsets are copied so the stub shows the same scrolled region as the
				// real WebView.
				webViewStub.setScrollX(wv.getScrollX());
				webViewStub.setScrollY(wv.getScrollY());
			}

			webViewStub.layout(wv.getLeft(), wv.getTop(), wv.getRight(), wv.getBottom());
			parent.addView(webViewStub, position + 1);
			webViewStub.invalidate();

			RestoreLayer action = new RestoreLayer(webViewStub);
			actions.actions.add(action);
		}

		// switch AppBarLayout views to a hardware layer and back
		List<LinearLayout> linearViews = null;

		// Switching an AppBarLayout to a hardware layer and straight back needs no Restorer, since
		// the original layer type is set again at once. compareTo == 0 means an exact class-name
		// match, so subclasses are not affected.
		if (settings.fixAppBarLayout){

			linearViews = ViewUtils.findViewsByClass(view, LinearLayout.class);

			for(LinearLayout v : linearViews) {
				if (v.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
					int savedLayerType = v.getLayerType();

					v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					v.setLayerType(savedLayerType,null);
				}

			}
		}

		// The two text rules exclude each other. Without maskAllEditTexts, only visible
		// password-type TextViews are blanked; with it, every visible EditText is blanked, but a
		// password TextView that is not an EditText is not.
		if (!settings.maskAllEditTexts) {
			List<TextView> textViews = ViewUtils.findViewsByClass(view, TextView.class);

			for (TextView tv : textViews) {
				if ((tv.getInputType() & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE && tv.getVisibility() == View.VISIBLE) {
					TextMask action = new TextMask(tv);
					// The TextMask is built before setTextColor, so it is created while the view
					// still has its original colour.
					tv.setTextColor(TRANSPARENT);
					actions.actions.add(action);
				}
			}
		}


		if (settings.maskAllEditTexts) {
			List<EditText> editTexts = ViewUtils.findViewsByClass(view, EditText.class);

			for (EditText et : editTexts) {

				if (et.getVisibility() == View.VISIBLE) {
					TextMask action = new TextMask(et);
					et.setTextColor(TRANSPARENT);
					actions.actions.add(action);
				}
			}
		}

		// Only marks each group background as needing a redraw; nothing is changed that would need
		// restoring.
		if (settings.invalidateBackgrounds) {
			List<ViewGroup> viewGroups = ViewUtils.findViewsByClass(view, ViewGroup.class);
			for (ViewGroup group : viewGroups) {
				final Drawable background = group.getBackground();
				if (background != null) {
					background.invalidateSelf();
				}
			}
		}

		if (settings.invalidateNativeScriptViews) {
			List<View> allViews = ViewUtils.findViewsByClass(view, View.class);
			for (View v : allViews) {
				// Any view whose class sits in the NativeScript widgets package is invalidated so
				// it redraws for this capture.
				if (v.getClass().getName().startsWith("org.nativescript.widgets.")) {
					v.invalidate();
				}
			}
		}

		// hide the views whose ids are registered as hidden
		for (Iterator<Integer> it = hidden.getHiddenIds().iterator(); it.hasNext(); ) {
			// Every view with a hidden id under the root is matched, at any depth. Alpha 0 keeps
			// its layout space, so the views around it do not move in the captured frame.
			List<View> foundViews = ViewUtils.findViewsById(view, it.next());
			for (View tv : foundViews) {
				ViewHider action = new ViewHider(tv);
				tv.setAlpha(0.0f);
				actions.actions.add(action);
			}
		}

		return actions;
	}

	/**
	 * adInfos is never cleared here, so each call appends the ads of every root drawn. With a
	 * layer, the roots are drawn inside the layer's callback after any inner layer it passes in.
	 */
	public void draw(CanvasLayer layer) {
		if (layer != null) {
			layer.draw(canvas, new CanvasLayer() {
				@Override
				public void draw(Canvas canvas, CanvasLayer inner) {
					if (inner != null) {
						inner.draw(canvas, null);
					}
					for (View view : views) {
						drawView(canvas, viewFilter, view);
						adInfos.addAll(ViewUtils.findAds(view));
					}
				}
			});
		} else {
			for (View view : views) {
				drawView(canvas, viewFilter, view);
				adInfos.addAll(ViewUtils.findAds(view));
			}
		}
	}

	public SurfaceHolder wrapHolder(SurfaceHolder parent) {
		return null;
	}

	/**
	 * Holds the restorers in the order the changes were applied.
	 */
	private static class MaskRestore {
		public List<Restorer> actions = new ArrayList<Restorer>();
	}

}

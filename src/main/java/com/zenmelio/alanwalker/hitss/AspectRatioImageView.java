/*
 * Measures an ImageView so its drawable keeps its aspect ratio inside the space the parent offers,
 * optionally narrowed further by an ancestor view scaled by ratios. The constructor reads all
 * settings once from XML attributes into final fields. onMeasure first turns the measure specs
 * into content-area limits, then tightens them from the matching ancestor. It then uses the adjust
 * bits to choose between fill-both, width-driven and height-driven sizing, or plain default
 * measuring. The chosen size is passed to the superclass as EXACTLY specs with padding added back.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  /**
   * Resource id of the ancestor whose size bounds this view; -1 means no ancestor is consulted.
   */
  private final int referenceViewId;
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit set: 1 selects width-driven sizing, 2 selects height-driven
    // sizing, and 3 sets both flags, which selects fill-both sizing in onMeasure.
    adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1; // bit 0
    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2; // bit 1
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1); // default == no referenceViewId
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f); // default == width of referenceViewId
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f); // default == height of referenceViewId

    // Every attribute must be read before recycling, since the TypedArray may not be used
    // afterwards and the fields are final.
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    // Padding is subtracted from every limit and added back to each final spec, so the ratio
    // applies to the drawable area rather than the whole view.
    final int horizValues = getPaddingLeft() + getPaddingRight();
    final int vertValues = getPaddingTop() + getPaddingBottom();

    // assume current view knows about limits we must adhere to
    // 'AT MOST' automatically restricts view
    // 'UNSPECIFIED' == unrestricted
    double localWidthLimit = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
        : MeasureSpec.getSize(widthMeasureSpec) - horizValues;
    double localHeightLimit = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
        : MeasureSpec.getSize(heightMeasureSpec) - vertValues;

    // The ancestor is searched only when an id is set and at least one ratio differs from 1; with
    // both ratios at their default of 1 the ancestor is ignored.
    if (referenceViewId != -1) {
      if (widthRatio != 1f || heightRatio != 1f) {
        // walk up the parents to find the reference view
        View targetRefView = null;
        // The search starts at the parent, so this view's own id never matches, and it stops at
        // the first ancestor carrying the id.
        View iterator = (View) getParent();
        while (iterator != null) {
          if (iterator.getId() == referenceViewId) {
            targetRefView = iterator;
            break;
          }
          iterator = (View) iterator.getParent();
        }

        if (targetRefView != null) {
          ViewGroup.LayoutParams lp = targetRefView.getLayoutParams();
          if (lp != null) {
            // A positive layout size is used directly; MATCH_PARENT or WRAP_CONTENT fall back to
            // the ancestor's last measured size. Example: width 400, widthRatio 0.5 and padding 20
            // give a limit of 180.
            double widthLimit = (lp.width > 0 ? lp.width : targetRefView.getMeasuredWidth()) * widthRatio - horizValues;
            double heightLimit = (lp.height > 0 ? lp.height : targetRefView.getMeasuredHeight()) * heightRatio - vertValues;

            // Ancestor limits can only shrink the local limits, never enlarge them, and a
            // non-positive result is ignored.
            if (widthLimit > 0 && localWidthLimit > widthLimit) localWidthLimit = widthLimit;
            if (heightLimit > 0 && localHeightLimit > heightLimit) localHeightLimit = heightLimit;
          }
        }
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      // Apply current AspectRatio settings
      if (adjustWidth && adjustHeight) {
        // Fill the available width and height; keeping AspectRatio intact
        final double realImageResX = d.getIntrinsicWidth();
        final double realImageResY = d.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, and both sides unrestricted leave nothing to
        // fill; either falls through to default measuring.
        if ((realImageResX > 0) && (realImageResY > 0)
            && Math.min(localWidthLimit, localHeightLimit) < Double.POSITIVE_INFINITY) {
          // Example: a 200x100 drawable with limits 300x300 gives scale factors 1.5 and 3, so the
          // smaller 1.5 yields 300x150 plus padding. An infinite limit gives an infinite factor,
          // so the finite side decides.
          double scaleFactorX = (localWidthLimit / realImageResX);
          double scaleFactorY = (localHeightLimit / realImageResY);
          double scaleFactor = Math.min(Math.abs(scaleFactorX), Math.abs(scaleFactorY));

          // EXACTLY specs force ImageView to take the computed size; adding 0.5 before the int
          // cast rounds to the nearest pixel.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) ((realImageResX * scaleFactor) + 0.5) + horizValues, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) ((realImageResY * scaleFactor) + 0.5) + vertValues, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        // height follows the available width; keeping AspectRatio intact
        final double realImageResX = d.getIntrinsicWidth();
        if (realImageResX > 0 && localWidthLimit < Double.POSITIVE_INFINITY) {
          // The intrinsic width cancels out, so height = width limit × intrinsic height /
          // intrinsic width. Example: a 200x100 drawable with a 300 width limit gets height 150
          // plus vertical padding, while the width spec passes through unchanged.
          double adjustedYRes = realImageResX * d.getIntrinsicHeight() / realImageResX;
          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int) (localWidthLimit * adjustedYRes / realImageResX + 0.5) + vertValues, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        // width follows the available height; keeping AspectRatio intact
        final double realImageResY = d.getIntrinsicHeight();
        if (realImageResY > 0 && localHeightLimit < Double.POSITIVE_INFINITY) {
          // Mirrors the width-driven case: width = height limit × intrinsic width / intrinsic
          // height, and the height spec is kept as given.
          double adjustedXRes = realImageResY * d.getIntrinsicWidth() / realImageResY;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (localHeightLimit * adjustedXRes / realImageResY + 0.5) + horizValues, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // pass the calls as is... no alteration.
        // This is the default view behaviour, and prevents any altered AspectRatio
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // Without a drawable there is no ratio to keep, so default measuring applies.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}

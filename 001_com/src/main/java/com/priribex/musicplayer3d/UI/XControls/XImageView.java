/*
 * Image view whose look is set from XML attributes: square sizing, images and backgrounds loaded
 * through Glide, shape backgrounds built by DrawableFactory, a colour tint, bitmaps decoded from
 * assets, and optional placement on a circle around a point. The constructor reads the attributes
 * and starts the Glide loads. Work that needs real sizes, namely the circle placement and the
 * asset decoding, waits for a one-shot layout listener. Shape parameters are kept in fields so
 * setBackgroundType can rebuild the background later. The ThroughGlide setters apply their results
 * in Glide callbacks, and several of them can add a circle crop when useCenterCrop is set.
 */
package com.priribex.musicplayer3d.UI.XControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.StyleableIds;
import com.priribex.musicplayer3d.UI.DrawableFactory;

public class XImageView
    extends AppCompatImageView
{
    /**
     * When true, onMeasure forces equal width and height.
     */
    boolean squareEnabled = false;
    /// null=auto, any non null value means width (true) or height.
    Boolean squareBasis = null;
    /**
     * When true, the drawable, resource, URL and bitmap image setters and
     * setBackgroundResourceThroughGlide add Glide's circle-crop transform.
     */
    public boolean useCenterCrop;
    /**
     * Border width in pixels, taken from the shape attributes; null when the attribute is absent.
     */
    public Integer borderWidth;
    private int shapeColor;
    /**
     * Corner radii in pixels, null when not given; only shapes 1 and 3 read them.
     */
    private Integer cornerRadius;
    private Integer cornerRadiusBottom;
    private int shapeStrokeColor;
    /**
     * Asset paths decoded after the first layout, once the view's size is known; null means there
     * is nothing to load.
     */
    String imageAssetPath=null, backgroundAssetPath=null;
    public XImageView(Context context, AttributeSet attrs)
    {
        // The application context is passed to the superclass, while the attributes are read from
        // the context given here.
        super(context.getApplicationContext(), attrs);
        // Starts false, so an early return below leaves circle placement off.
        radialLayout = false;
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.sliderAttrs);

        squareEnabled = a.getBoolean(18, false);
        // Read with a default of true, so after construction squareBasis is never null, and a
        // square takes its size from the width unless the attribute says false.
        squareBasis = a.getBoolean(0, true);
        useCenterCrop = a.getBoolean(14, false);
        if (a.hasValue(19)) imageAssetPath = a.getString(19);
        if (a.hasValue(7)) backgroundAssetPath = a.getString(7);

        // An unresolvable reference gives -1: the view turns red and the constructor returns, so
        // no later attribute, circle placement or asset load is applied.
        if (a.hasValue(16))
        {
            int backgroundId = a.getResourceId(16, -1);
            if (backgroundId == -1)
            {
                setBackgroundColor(Color.RED);
                a.recycle();
                return;
            }
            else if (isInEditMode()) setBackgroundResource(backgroundId);
            else setBackgroundResourceThroughGlide(backgroundId);
        }
        if (a.hasValue(17))
        {
            int imageId = a.getResourceId(17, -1);
            // Same rule as for the background: a red view and nothing further set up.
            if (imageId == -1)
            {
                setBackgroundColor(Color.RED);
                a.recycle();
                return;
            }
            else if (isInEditMode()) setImageResource(imageId);
            else setImageResourceThroughGlide(imageId);
        }
        // Attribute 13 chooses the shape code, 0 to 3, and any other value sets no background; the
        // fill colour defaults to red.
        if (a.hasValue(13))
        {
            shapeColor = a.getColor(8, Color.RED);
            int shape = a.getInt(13, 0);

            if (shape==0)
            {
                // Shape 0 is an oval in the fill colour and takes no size parameters.
                setBackgroundDrawableThroughGlide(DrawableFactory.ovalStateDrawable(shapeColor, true));
            }
            else if (shape==1)
            {
                // -1 marks a missing dimension and becomes null, so DrawableFactory receives null
                // instead of a size.
                Float result = a.getDimension(12, -1);
                cornerRadius = result == -1 ? null : result.intValue();
                result = a.getDimension(11, -1);
                cornerRadiusBottom = result == -1 ? null : result.intValue();
                // The stroke colour defaults to the fill colour.
                shapeStrokeColor = a.getColor(10, shapeColor);
                setBackgroundDrawableThroughGlide(DrawableFactory.ovalBorderedStateDrawable(shapeColor, cornerRadius, cornerRadiusBottom, shapeStrokeColor, true));
            }
            else if (shape==2)
            {
                // Shape 2 reads only the border width.
                Float result = a.getDimension(9, -1);
                borderWidth = result == -1 ? null : result.intValue();
                setBackgroundDrawableThroughGlide(DrawableFactory.roundRectStateDrawable(shapeColor, borderWidth, true));
            }
            else if (shape==3)
            {
                // Shape 3 combines the border width of shape 2 with the radii and stroke colour of
                // shape 1.
                Float result = a.getDimension(9, -1);
                borderWidth = result == -1 ? null : result.intValue();

                result = a.getDimension(12, -1);
                cornerRadius = result == -1 ? null : result.intValue();
                result = a.getDimension(11, -1);
                cornerRadiusBottom = result == -1 ? null : result.intValue();
                shapeStrokeColor = a.getColor(10, shapeColor);
                setBackgroundDrawableThroughGlide(DrawableFactory.roundRectBorderedStateDrawable(shapeColor, borderWidth, cornerRadius, cornerRadiusBottom, shapeStrokeColor, true));
            }
        }

        if (a.hasValue(15))
        {
            // SRC_ATOP paints the colour over the image's opaque pixels and keeps their alpha, so
            // the image shows as a single-colour silhouette.
            setColorReplaceWith(a.getColor(15, Color.BLACK));
        }

        // The presence of attribute 4 alone turns circle placement on; the angle comes from
        // attribute 1 and the radius defaults to 100 pixels.
        radialLayout = a.hasValue(4);
        if (radialLayout)
        {
            centerX = a.getDimension(2, 0);
            centerY = a.getDimension(3, 0);
            radius = a.getDimension(5, 100);
            radiusOffset = a.getDimension(6, 0);
            angleInDegree = a.getInt(1, 0);
        }

        a.recycle();

        // Placement and asset decoding wait for the first layout, when both the parent and this
        // view have real sizes.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange (View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The listener removes itself on its first call, so later layouts keep the
                // position set here and the assets are decoded only once.
                removeOnLayoutChangeListener(this);
                if (radialLayout)
                {

                    View parentView = (View) XImageView.this.getParent();
                    AndroidUtils.Size parentSize = new AndroidUtils.Size(parentView.getWidth(), parentView.getHeight());
                    // Marker dimension values stand for sizes taken from the parent.
                    if (centerX == getResources().getDimension(R.dimen.ximageview_parent_center))
                        XImageView.this.centerX = parentSize.width / 2;
                    else  if (centerX == getResources().getDimension(R.dimen.ximageview_parent_end)) XImageView.this.centerX = parentSize.width;
                    if (centerY == getResources().getDimension(R.dimen.ximageview_parent_center)) XImageView.this.centerY = parentSize.height / 2;
                    else if (centerY == getResources().getDimension(R.dimen.ximageview_parent_end)) XImageView.this.centerY = parentSize.height;
                    // Radius markers select the parent's width, its height, or half of either;
                    // radius_half_parent_width in a 600-pixel-wide parent gives 300.
                    if (radius == getResources().getDimension(R.dimen.ximageview_radius_parent_width)) XImageView.this.radius = parentSize.width;
                    else if (radius == getResources().getDimension(R.dimen.ximageview_radius_parent_height)) XImageView.this.radius = parentSize.height;
                    else if (radius == getResources().getDimension(R.dimen.ximageview_radius_half_parent_width)) XImageView.this.radius = parentSize.width / 2;
                    else if (radius == getResources().getDimension(R.dimen.ximageview_radius_half_parent_height)) XImageView.this.radius = parentSize.height / 2;
                    // The offset is added after the markers are resolved, so a half-width radius
                    // of 300 with an offset of -20 gives 280.
                    XImageView.this.radius+= radiusOffset;
                    // Centre and radius are truncated to ints at this point.
                    placeOnCircle((int)centerX, (int)centerY, (int)radius, angleInDegree);
                }
                try
                {
                    // A missing or unreadable image asset turns the view red, and the background
                    // asset below is still tried on its own.
                    XImageView.this.setImageBitmapFromAsset(XImageView.this.imageAssetPath);
                }
                catch (Exception e)
                {
                    CommonUtils.logException(e);
                    setBackgroundColor(Color.RED);
                }
                try
                {
                    XImageView.this.setBackgroundBitmapFromAsset(XImageView.this.backgroundAssetPath);
                }
                catch (Exception e)
                {
                    CommonUtils.logException(e);
                    setBackgroundColor(Color.RED);
                }
            }
        });
    }

    int colorReplaceWith;
    /**
     * The colour is stored so getColorReplaceWith can report it.
     */
    public void setColorReplaceWith(int color)
    {
        this.colorReplaceWith = color;
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    public int getColorReplaceWith()
    {
        return colorReplaceWith;
    }

    /**
     * Stores the given parameters, so the getters and later calls see them, then moves the view so
     * that its centre sits on the circle.
     */
    public void placeOnCircle (int centerX, int centerY, int radius, int angleInDegree)
    {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.angleInDegree = angleInDegree;

        float angleInRadians = CommonUtils.toRadians(angleInDegree);

        // Angle 0 points right, and angles grow clockwise because screen y grows downward. With
        // centre (100,100), radius 50 and 90 degrees this gives x=100, y=150, and a 40x20 view
        // then gets left 80 and top 140. width/2 is integer division, so a width of 41 gives 20.
        int x = (int)Math.round(centerX + radius * Math.cos(angleInRadians)),
       y = (int)Math.round(centerY + radius * Math.sin(angleInRadians)),
                width = this.getWidth(),
                height = this.getHeight(),
                left = x-Math.round(width/2),
                top = y-Math.round(height/2);

        // In the layout editor the frame bounds are moved as well as the X and Y position.
        if (isInEditMode())
        {
            setLeft(left);
            setRight(left+width);
            setTop(top);
            setBottom(top+height);
        }
        // setX and setY place the view through its translation, so a later layout pass of the
        // parent does not undo the placement.
        setX(left);
        setY(top);
    }

    public void clearBackground()
    {
        setBackground(null);
    }

    public void clearImage()
    {
        // Both calls leave the view with no image, but a Glide load still in progress can set one
        // when its callback runs.
        setImageDrawable(null);
        setImageBitmap(null);
    }

    public int getCenterX()
    {
        // Each of these getters truncates the stored float, so 150.7 gives 150.
        return (int)centerX;
    }

    public int getCenterY()
    {
        return (int)centerY;
    }

    public int getRadius()
    {
        return (int)radius;
    }

    public int getAngleInDegree()
    {
        return angleInDegree;
    }

    /**
     * Set from the attributes in the constructor, resolved against the parent in the layout
     * listener, and overwritten by placeOnCircle.
     */
    int angleInDegree;
    float centerX, centerY, radius, radiusOffset;

    boolean radialLayout;

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A measured size of 200x120 becomes 200x200 with a width basis, 120x120 with a height
        // basis, and 120x120 with a null basis.
        if (squareEnabled)
        {
            int size;
            if (squareBasis == null) size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            else if (squareBasis) size = getMeasuredWidth();
            else size = getMeasuredHeight();
            setMeasuredDimension(size, size);
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
    }

    /**
     * The two branches differ only in the extra RequestOptions.circleCropTransform() option and in
     * passing the result through identityDrawable. The drawable is set from Glide's callback.
     */
    public void setImageDrawableThroughGlide(Drawable drawable)
    {
        if (useCenterCrop)
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(drawable)
                    .apply((BaseRequestOptions) RequestOptions.circleCropTransform()))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(identityDrawable(resource));
                        }
                    });
        }
        else
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(drawable))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * Loads an image by resource id, circle-cropped when useCenterCrop is set; the new drawable
     * appears only when Glide's callback runs, so the previous image stays until then.
     */
    public void setImageResourceThroughGlide(int imageId)
    {
        if (useCenterCrop)
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(imageId)
                    .apply((BaseRequestOptions) RequestOptions.circleCropTransform()))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(identityDrawable(resource));
                        }
                    });
        }
        else
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(imageId))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * The Spotify result rows use this for remote cover URLs; the image is set once Glide has
     * fetched it.
     */
    public void setImageUrlThroughGlide(Uri url)
    {
        if (useCenterCrop)
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(url)
                    .apply((BaseRequestOptions) RequestOptions.circleCropTransform()))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(identityDrawable(resource));
                        }
                    });
        }
        else
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(url))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * Returns its argument unchanged.
     */
    public static Drawable identityDrawable(Drawable d)
    {
        return d;
    }

    /**
     * Same pattern as the other image setters, for a bitmap already in memory.
     */
    public void setImageBitmapThroughGlide(Bitmap bitmap)
    {
        if (useCenterCrop)
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(bitmap)
                    .apply((BaseRequestOptions) RequestOptions.circleCropTransform()))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(identityDrawable(resource));
                        }
                    });
        }
        else
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(bitmap))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * When useCenterCrop is set, backgrounds loaded by resource id are circle-cropped too.
     */
    public void setBackgroundResourceThroughGlide(int imageId)
    {
        if (useCenterCrop)
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(imageId)
                    .apply((BaseRequestOptions) RequestOptions.circleCropTransform()))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setBackground(resource);
                        }
                    });
        }
        else
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(imageId))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setBackground(resource);
                        }
                    });
        }
    }

    /**
     * A null or empty path does nothing. The asset is decoded scaled to the view's current size
     * and scale type, so it needs a laid-out view, which is why the constructor calls it from the
     * layout listener. Errors from opening or decoding the asset reach the caller.
     */
    public void setBackgroundBitmapFromAsset(String assetPath)
            throws Exception
    {
        if (assetPath==null || assetPath.length()==0) return;
        Bitmap bitmap = CommonUtils.decodeScaledStream(getContext().getAssets().open(assetPath), new AndroidUtils.Size(getWidth(), getHeight()), getScaleType());
        setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    public void setImageBitmapFromAsset(String assetPath)
            throws Exception
    {
        // Same rules as for the background asset, with the bitmap set as the image instead.
        if (assetPath==null || assetPath.length()==0) return;
        Bitmap bitmap = CommonUtils.decodeScaledStream(getContext().getAssets().open(assetPath), new AndroidUtils.Size(getWidth(), getHeight()), getScaleType());
        setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    public void setBackgroundDrawableThroughGlide(Drawable drawable)
    {
        // In the layout editor the drawable is set directly; otherwise it goes through Glide and
        // appears in the callback, with no circle crop in either case.
        if (isInEditMode()) setBackground(drawable);
        else
        {
            ((RequestBuilder) GlideUtils.getRequestsByContext(getContext())
                    .load(drawable))
                    .into(new SimpleTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            setBackground(resource);
                        }
                    });
        }
    }

    /**
     * Rebuilds a shape background from the fields saved by the constructor, using the same codes 0
     * to 3. Fields that were never set are 0 for colours and null for sizes, and any other code
     * does nothing.
     */
    public void setBackgroundType(int shape)
    {
        if (shape==0)
        {
            setBackgroundDrawableThroughGlide(DrawableFactory.ovalStateDrawable(shapeColor, true));
        }
        else if (shape==1)
        {
            setBackgroundDrawableThroughGlide(DrawableFactory.ovalBorderedStateDrawable(shapeColor, cornerRadius, cornerRadiusBottom, shapeStrokeColor, true));
        }
        else if (shape==2)
        {
            setBackgroundDrawableThroughGlide(DrawableFactory.roundRectStateDrawable(shapeColor, borderWidth, true));
        }
        else if (shape==3)
        {
            setBackgroundDrawableThroughGlide(DrawableFactory.roundRectBorderedStateDrawable(shapeColor, borderWidth, cornerRadius, cornerRadiusBottom, shapeStrokeColor, true));
        }
    }
}
